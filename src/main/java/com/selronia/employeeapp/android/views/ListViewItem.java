/*
 * A table-style row laid out left to right: an image, a vertical text area, an optional
 * right-aligned detail label and an optional accessory view at the end. The Style fixed at
 * construction decides where the detail label goes. It sits under the title for SUBTITLE, in its
 * own right-aligned column for VALUE_1, and for DEFAULT it is created but never added.
 * setSelectionStyle replaces the background with a state list coloured from the theme. onDraw
 * paints a one-pixel keyline along the bottom as the row separator.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.libcore.android.models.AppData;

public class ListViewItem extends LinearLayout {
	
	/* Enums
	 *****************************/
	public enum Style {
		DEFAULT, SUBTITLE, VALUE_1
	}
	
	/**
	 * NONE leaves only the transparent fallback state, so the row never shows a highlight.
	 */
	public enum SelectionStyle {
		NONE, GRAY, BLUE
	}
	
	/* Variables
	 *****************************/
	private ImageView      _imageView;
	private Label          _textLabel;
	private Label          _detailTextLabel;
	private View           _accessoryView;
	private SelectionStyle _selectionStyle;
	private Paint          _separatorPaint;
	private Style          _style;
	
	/* Constructors
	 *****************************/
	public ListViewItem(Context context) {
		this(context, Style.DEFAULT);
	}
	
	public ListViewItem(Context context, Style style) {
		super(context);
		
		// A LinearLayout skips onDraw otherwise, and the bottom separator would not be drawn.
		this.setWillNotDraw(false);
		
		this._style = style;
		
		// GRAY is the default and can be replaced later through setSelectionStyle.
		this.setSelectionStyle(SelectionStyle.GRAY);
		
		LayoutParams params;
		
		_imageView = new ImageView(context);
		// The image keeps its own size with weight 0, while the text area takes the remaining
		// width with weight 1.
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		params.gravity = Gravity.CENTER;
		_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.addView(_imageView, params);
		
		LinearLayout textArea = new LinearLayout(context);
		textArea.setOrientation(VERTICAL);
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER_VERTICAL;
		this.addView(textArea, params);
		
		_textLabel = new Label(context);
		_textLabel.setTextSize(18);
		_textLabel.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER_VERTICAL;
		textArea.addView(_textLabel, params);
		
		_detailTextLabel = new Label(context);
		_detailTextLabel.setTextSize(14);
		_detailTextLabel.setTextColor(AppData.getWhiteLabelContent().fontColorLight);
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER_VERTICAL;
		// With DEFAULT the detail label is never added, so text set on the label returned by
		// getDetailTextLabel does not appear. With VALUE_1 the text area and the detail label both
		// have weight 1, so they split the leftover width equally.
		if (style == Style.VALUE_1) {
			_detailTextLabel.setGravity(Gravity.RIGHT);
			this.addView(_detailTextLabel, params);
		} else if (style == Style.SUBTITLE) {
			textArea.addView(_detailTextLabel, params);
		}
		
		_separatorPaint = new Paint();
		_separatorPaint.setColor(AppData.getWhiteLabelContent().colorKeyline);
	}
	
	/* Getters/Setters
	 *****************************/
	public ImageView getImageView() {
		return _imageView;
	}
	
	public Label getTextLabel() {
		return _textLabel;
	}
	
	public Label getDetailTextLabel() {
		return _detailTextLabel;
	}
	
	public View getAccessoryView() {
		return _accessoryView;
	}
	
	public void setAccessoryView(View accessoryView) {
		this.setAccessoryView(accessoryView, Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * Null removes the current accessory from its parent but keeps the reference, so
	 * getAccessoryView still returns it. Each non-null call appends the view at the end of the
	 * row, and a view that already has a parent makes addView throw.
	 */
	public void setAccessoryView(View accessoryView, int gravity) {
		if (accessoryView == null) {
			if (_accessoryView != null && _accessoryView.getParent() != null) {
				ViewGroup parent = (ViewGroup) _accessoryView.getParent();
				parent.removeView(_accessoryView);
			}
		} else {
			_accessoryView = accessoryView;
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			params.gravity = gravity;
			this.addView(accessoryView, params);
		}
	}
	
	public SelectionStyle getSelectionStyle() {
		return _selectionStyle;
	}
	
	/**
	 * The background is rebuilt on every call. GRAY and BLUE use one colour for selected, pressed,
	 * checked and activated. The wildcard entry is added last, because a state list uses the first
	 * entry that matches and the wildcard matches every state.
	 */
	public void setSelectionStyle(SelectionStyle selectionStyle) {
		_selectionStyle = selectionStyle;
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		
		if (selectionStyle == SelectionStyle.GRAY) {
			stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(AppData.getWhiteLabelContent().colorKeyline));
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed},  new ColorDrawable(AppData.getWhiteLabelContent().colorKeyline));
			stateListDrawable.addState(new int[]{android.R.attr.state_checked},  new ColorDrawable(AppData.getWhiteLabelContent().colorKeyline));
			stateListDrawable.addState(new int[]{android.R.attr.state_activated},new ColorDrawable(AppData.getWhiteLabelContent().colorKeyline));
		} else if (selectionStyle == SelectionStyle.BLUE) {
			stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(AppData.getWhiteLabelContent().mainColorDark));
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed},  new ColorDrawable(AppData.getWhiteLabelContent().mainColorDark));
			stateListDrawable.addState(new int[]{android.R.attr.state_checked},  new ColorDrawable(AppData.getWhiteLabelContent().mainColorDark));
			stateListDrawable.addState(new int[]{android.R.attr.state_activated},new ColorDrawable(AppData.getWhiteLabelContent().mainColorDark));
		}
		stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
		
		this.setBackgroundDrawable(stateListDrawable);
	}
	
	/* Events
	 *****************************/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Fills the bottom pixel row across the full width: in a 48 px tall row the rectangle runs
		// from y 47 to 48.
		canvas.drawRect(0, canvas.getHeight() - 1, canvas.getWidth(), canvas.getHeight(), _separatorPaint);
	}
}
