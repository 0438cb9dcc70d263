/*
 * Subclasses the support-library toolbar, painting it with the app tint and recording a fixed
 * pixel height. The height comes from the theme's action bar size attribute, or from
 * Device.toPixels(56) when the theme does not define one. Each non-null title is wrapped in a span
 * using the light brand font at size 24. The nested RightButton is a label styled for the
 * toolbar's right side: bold brand font, horizontal padding, contrast text color, wrap-content
 * width and parent-matching height.
 */
package com.selronia.libcore.android.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

import net.velbeza.android.utilities.Device;

public class Toolbar extends android.support.v7.widget.Toolbar
{
    public Toolbar(Context context)
    {
        super(context);
        setBackgroundColor(Color.TINT);

        TypedValue actionBarSizeTypedValue = new TypedValue();
        // With resolveRefs set to true, theme references are followed, so data holds a complex
        // dimension that complexToDimensionPixelSize turns into pixels using the display metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSizeTypedValue, true))
        {
            _height = TypedValue.complexToDimensionPixelSize(actionBarSizeTypedValue.data, getResources().getDisplayMetrics());
            // The minimum height is set only when the theme supplies the size; the fallback branch
            // stores a height for getFixedHeight without constraining the view.
            setMinimumHeight(_height);
        }
        else
            _height = Device.toPixels(56);
    }

    public int getFixedHeight()
    {
        return _height;
    }

    /**
     * Pixel height reported by getFixedHeight, assigned once in the constructor.
     */
    private int _height;

    // override to use brand font
    @Override
    public void setTitle(CharSequence text)
    {
        // A null title goes to the superclass unwrapped, so clearing the title still works.
        if (text != null)
        {
            SpannableString spannable = new SpannableString(text);
            // The span covers the whole text, from 0 to its length, and EXCLUSIVE_EXCLUSIVE keeps
            // it from spreading over text inserted at either end.
            spannable.setSpan(new Font.Span(Font.lightBrandFont(24)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(spannable);
        }
        else
            super.setTitle(null);
    }

    // handy thing for toolbar right button
    public static class RightButton extends Label
    {
        public RightButton(Context context)
        {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
            setFont(Font.boldBrandFont(18));
            setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
