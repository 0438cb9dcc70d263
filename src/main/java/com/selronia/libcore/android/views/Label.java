/*
 * A text view that starts with the light brand font at size 16 and the white-label main font
 * colour, falling back to Color.TEXT when no white-label content is set. It remembers a Font only
 * when given through setFont(); any direct typeface or size change clears it.
 */
package com.selronia.libcore.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

public class Label extends AppCompatTextView {

    private Font _font;

    public Label(Context context) {
        super(context);

        // Applied through the overridden setters, so getFont() returns null until setFont() is
        // called.
        Font font = Font.lightBrandFont(16.0f);
        this.setTypeface(font.getTypeface());
        this.setTextSize(font.getSize());
        if (AppData.getWhiteLabelContent() != null) {
            this.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
        } else {
            this.setTextColor(Color.TEXT);
        }
    }

    // Setting the typeface or the size directly clears the stored font.

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        _font = null;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        _font = null;
    }

    public Font getFont() {
        return _font;
    }

    /**
     * _font is assigned last because both setters called here clear it.
     */
    public void setFont(Font font) {
        this.setTypeface(font.getTypeface());
        this.setTextSize(font.getSize());
        _font = font;
    }

}// END OF CLASS
