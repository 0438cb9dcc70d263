/*
 * A Label styled as a tappable tile, with an opaque white fill, a one-pixel border in the theme
 * keyline colour and centred text at size 20.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import com.selronia.libcore.android.models.AppData;

public class BigWhiteButton extends Label {
	
	/* Constructors
	 *****************************/
	public BigWhiteButton(Context context) {
		super(context);
		
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFFFFF);
		background.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
		this.setBackgroundDrawable(background);
		
		this.setGravity(Gravity.CENTER);
		this.setTextSize(20);
	}
}
