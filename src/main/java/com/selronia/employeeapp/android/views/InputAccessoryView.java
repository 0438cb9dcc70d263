/*
 * A strip holding one check-icon button pinned to the right edge, 44 dp wide and as tall as the
 * strip. The button sits inside a frame that fills the strip, so it can be right-aligned by
 * gravity. The view sets no click listener itself: callers reach the button through getCloseButton
 * and attach their own. Its background is light grey while pressed and transparent otherwise.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.libcore.android.Color;

import net.velbeza.android.utilities.Device;

public class InputAccessoryView extends LinearLayout {
	/* Variables
	 *****************************/
	private ImageView _closeButton;
	
	/* Constructors
	 *****************************/
	public InputAccessoryView(Context context) {
		super(context);
		// A LinearLayout cannot align one child to the right edge, so the full-size frame is there
		// to hold the button with right gravity.
		FrameLayout fl = new FrameLayout(context);
		addView(fl, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		
		_closeButton = new ImageView(context);
		_closeButton.setBackgroundDrawable(new BackgroundDrawable());
		_closeButton.setScaleType(ImageView.ScaleType.CENTER);
		_closeButton.setImageResource(R.drawable.ic_check_white_24dp);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Device.toPixels(44),
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT
		);
		fl.addView(_closeButton, params);
	}
	
	/* Getters/Setters
	 *****************************/
	public View getCloseButton() {
		return _closeButton;
	}
	
	/* BackgroundDrawable
	 *****************************/
	public class BackgroundDrawable extends StateListDrawable {
		public BackgroundDrawable() {
			super();
			addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#ebedef")));
			addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
		}
	}
}
