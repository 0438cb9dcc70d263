/*
 * A text input drawn as an underline, with an optional view on its right. A background-less
 * EditText is weighted to fill the row, and a FrameLayout beside it hosts the right view. When the
 * field gains or loses focus, this container is marked selected or not and the focusChanged
 * callback is told. onDraw reads that selection state to draw the bottom line in the tint colour
 * while editing and in white otherwise.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Font;

import net.velbeza.android.utilities.Device;

public class InputTextField extends LinearLayout {
	@FunctionalInterface
	public static interface TextFocusChanged {
		public void FocusChanged(boolean editing);
	}

	/* Variables
	 *****************************/
	private EditText        _field;
	private FrameLayout     _rightViewHolder;
	private Paint           _linePaint;
	private Paint           _selectedLinePaint;
	/**
	 * Optional; when it is null, focus changes only update the selection state.
	 */
	public  TextFocusChanged focusChanged;

	/* Constructors
	 *****************************/
	public InputTextField(Context context, boolean multiline) {
		super(context);
		// LinearLayout skips onDraw by default, and without this call the underline would never be
		// drawn.
		setWillNotDraw(false);
		setPadding(0, Device.toPixels(10), 0, Device.toPixels(7));
		
		_linePaint = new Paint();
		_linePaint.setStyle(Paint.Style.STROKE);
		_linePaint.setStrokeWidth(1);
		_linePaint.setColor(0xFFFFFFFF);
		
		// Built as a copy so the stroke style and width match exactly and only the colour differs.
		_selectedLinePaint = new Paint(_linePaint);
		_selectedLinePaint.setColor(Color.TINT);
		
		// EditText
		_field = new EditText(context);
		_field.setPadding(0, 0, 0, 0);
		_field.setBackgroundColor(0x00000000);
		_field.setSingleLine(!multiline);
		Font font = Font.lightBrandFont(14);
		_field.setTypeface(font.getTypeface());
		_field.setTextSize(font.getSize());
		_field.setTextColor(0xFFFFFFFF);
		_field.setFocusableInTouchMode(true);
		_field.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The selection is set on this container rather than on the field because onDraw
				// reads the container's own state.
				InputTextField.this.setSelected(hasFocus);
				if (focusChanged != null){
					focusChanged.FocusChanged(hasFocus);
				}
			}
		});
		// Width 0 with weight 1 gives the field all the width the right holder does not take.
		addView(_field, new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1
		));
		
		_rightViewHolder = new FrameLayout(context);
		// Weight 0 with WRAP_CONTENT makes the holder exactly as wide as its view, and zero wide
		// while empty.
		addView(_rightViewHolder, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				0
		));
	}
	
	/* Getters/Setters
	 *****************************/
	public void setInputType(int type) {
		_field.setInputType(type);
	}
	
	public String getPlaceholder() {
		// Requires a placeholder to have been set, because toString is called on the hint
		// directly.
		return _field.getHint().toString();
	}
	
	public void setPlaceholder(String placeholder) {
		_field.setHint(placeholder);
	}
	
	public String getText() {
		return _field.getText().toString();
	}
	
	public void setText(String text) {
		_field.setText(text);
	}
	
	public void setRightView(View view) {
		// Any earlier right view is removed first; passing null just leaves the holder empty.
		_rightViewHolder.removeAllViews();
		if (view != null) {
			_rightViewHolder.addView(view);
		}
	}
	
	/* Events
	 *****************************/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// From Lollipop on, the correction is 0 and the side strokes shrink to half a pixel,
		// leaving only the bottom line. On older versions the strokes rise from the line as ticks
		// at both ends: if 4 dp is 8 px in a 50 px view, each tick runs from y 42 to 49.5.
		int yCorrection = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			yCorrection = Device.toPixels(4);
		}
		
		// Inset by half the stroke so it is not clipped. With width 1, inset = 0.5, the line runs at
		// height - 0.5 and the right edge sits at width - 1.
		float inset = _linePaint.getStrokeWidth()/2;
		
		Path path = new Path();
		path.moveTo(inset, canvas.getHeight() - yCorrection);
		path.lineTo(inset, canvas.getHeight() - inset);
		path.lineTo(canvas.getWidth() - inset*2, canvas.getHeight() - inset);
		path.lineTo(canvas.getWidth() - inset*2, canvas.getHeight() - yCorrection);
		canvas.drawPath(
			path,
			isSelected() ? _selectedLinePaint : _linePaint
		);
	}
}
