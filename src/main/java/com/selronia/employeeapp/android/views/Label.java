/*
 * A TextView that starts in the light brand font at size 16 in the theme's main font colour, or in
 * Color.TEXT when no white-label content is loaded. It remembers a Font applied through setFont.
 * Any direct call to setTypeface or setTextSize forgets it, so getFont never reports a font the
 * label no longer shows.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

public class Label extends AppCompatTextView {
	
	/* Variables
	 *****************************/
	private Font _font;
	
	/* Constructor
	 *****************************/
	public Label(Context context) {
		super(context);
		Font font = Font.lightBrandFont(16);
		setTypeface(font.getTypeface());
		setTextSize(font.getSize());
		if (AppData.getWhiteLabelContent() != null) {
			setTextColor(AppData.getWhiteLabelContent().mainFontColor);
		} else {
			setTextColor(Color.TEXT);
		}
	}
	
	/* Getters/Setters
	 *****************************/
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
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
	
	public void setFont(Font font) {
		// The order matters: both setters clear _font, so it has to be assigned after them.
		setTypeface(font.getTypeface());
		setTextSize(font.getSize());
		_font = font;
	}
}
