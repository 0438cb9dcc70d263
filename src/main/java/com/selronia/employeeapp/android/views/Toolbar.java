/*
 * Builds a support-library toolbar that fills with the tint color, takes its height from the
 * theme's action bar size, and draws titles in a light brand font at size 24. A nested label class
 * styles text buttons for the right side of the bar.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

import net.velbeza.android.utilities.Device;

public class Toolbar extends android.support.v7.widget.Toolbar {

    /**
     * Pixels: the theme's action bar height, or 56 dp when the theme does not define one.
     */
    private int _height;

    public Toolbar(Context context) {
        super(context);

        this.setBackgroundColor(Color.TINT);
        TypedValue tv = new TypedValue();

        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            _height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            // The minimum height is set only when the theme value resolves; the fallback is only
            // reported by getFixedHeight.
            this.setMinimumHeight(_height);
        } else {
            _height = Device.toPixels(56);
        }
    }

    /**
     * Returns the height worked out in the constructor, not the measured height.
     */
    public int getFixedHeight() {
        return _height;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {

            SpannableString spannableTitle = new SpannableString(title);
            // The span covers the whole title, and its exclusive flags keep it from stretching
            // over inserted text.
            spannableTitle.setSpan(new Font.Span(Font.lightBrandFont(24)), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            super.setTitle(spannableTitle);
        } else {
            super.setTitle(null);
        }
    }

    /**
     * Pads 15 dp on each side and fills the toolbar's height, with text centered vertically.
     */
    static public class RightButton extends Label {

        public RightButton(Context context) {
            super(context);

            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
            this.setFont(Font.boldBrandFont(18));
            this.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);

            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
