/*
 * Builds the schedule legend panel as a vertical stack. It holds a tinted arrow pointer, a header
 * bar with a "Key" title and a close icon, and a bordered list of fifteen day status icons with
 * their meanings. The list rows come from a fixed switch in the inner adapter, not from data.
 * Callers reach the arrow through getArrowImageView.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.libcore.android.models.AppData;

import net.velbeza.android.utilities.Device;

public class ScheduleKeyView extends LinearLayout
{
	private ImageView _arrowImageView;

	public ScheduleKeyView(Context context)
	{
		super(context);
		
		this.setOrientation(LinearLayout.VERTICAL);

		// Clipping is off so the arrow, which a negative margin pulls above the top edge, still
		// draws outside this view's bounds.
		this.setClipChildren(false);
		this.setClipToPadding(false);
		
		_arrowImageView = new ImageView(context);
		
		Drawable arrow = ContextCompat.getDrawable(this.getContext(), R.drawable.schedule_key_arrow);
		// SRC_IN keeps the drawable's shape and alpha but replaces its colour with mainColor,
		// matching the header bar below.
		arrow.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
		_arrowImageView.setImageDrawable(arrow);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		// A negative top margin equal to the arrow's intrinsic height places the arrow entirely
		// above the panel, so the header starts at the view's top edge.
		params.setMargins(0, -_arrowImageView.getDrawable().getIntrinsicHeight(), 0, 0);
		this.addView(_arrowImageView, params);

		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
		this.addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
		
		Label label = new Label(context);
		label.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
		label.setTextSize(32);
		label.setText("Key");
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setPadding(Device.toPixels(10), 0, 0, 0);
		// Width 0 with weight 1 lets the title take whatever header width the close icon leaves.
		headerLayout.addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.schedule_key_close);
		headerLayout.addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
		
		FrameLayout innerContentLayout = new FrameLayout(context);
		innerContentLayout.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
		// The keyline-coloured frame with 1 px padding on each side shows as a one-pixel border
		// around the list. Height 0 with weight 1 gives it all remaining height below the header.
		innerContentLayout.setPadding(1, 1, 1, 1);
		this.addView(innerContentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		
		ListView listView = new ListView(context);
		listView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
		listView.setAdapter(new Adapter(context));
		innerContentLayout.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public ImageView getArrowImageView()
	{
		return _arrowImageView;
	}

	class Adapter extends ArrayAdapter
	{
		public Adapter(Context context)
		{
			// The backing array is empty, and the row count comes from getCount instead.
			super(context, 0, new Object[0]);
		}

		@Override
		public int getCount()
		{
			// Must match the cases in getView, where positions 0 to 14 each have a legend entry.
			// Adding an entry means raising this count and adding a case.
			return 15;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is built on every call, and convertView is not used.
			ListViewItem view = new ListViewItem(getContext());
			view.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
			
			view.getImageView().setPadding(Device.toPixels(10), Device.toPixels(10), Device.toPixels(10), Device.toPixels(10));
			
			// Each position maps to one status drawable and its caption. A position with no case
			// would return a row with only its padding set.
			switch (position)
			{
				case 0:
					view.getImageView().setImageResource(R.drawable.day_status_shift_booked);
					view.getTextLabel().setText("You have a shift booked");
					break;
			
				case 1:
					view.getImageView().setImageResource(R.drawable.day_status_shift_booked_unconfirmed);
					view.getTextLabel().setText("A shift has been offered");
					break;
					
				case 2:
					view.getImageView().setImageResource(R.drawable.day_status_shift_split);
					view.getTextLabel().setText("You have a split shift booked");
					break;
					
				case 3:
					view.getImageView().setImageResource(R.drawable.day_status_swap_available);
					view.getTextLabel().setText("Shift swap available");
					break;
					
				case 4:
					view.getImageView().setImageResource(R.drawable.day_status_swap_requested);
					view.getTextLabel().setText("Shift swap requested by you");
					break;
					
				case 5:
					view.getImageView().setImageResource(R.drawable.day_status_training);
					view.getTextLabel().setText("Training");
					break;
					
				case 6:
					view.getImageView().setImageResource(R.drawable.day_status_leave_applied);
					view.getTextLabel().setText("Leave requested");
					break;
					
				case 7:
					view.getImageView().setImageResource(R.drawable.day_status_leave_approved);
					view.getTextLabel().setText("Leave approved");
					break;
					
				case 8:
					view.getImageView().setImageResource(R.drawable.day_status_leave_denied);
					view.getTextLabel().setText("Leave request denied");
					break;
					
				case 9:
					view.getImageView().setImageResource(R.drawable.day_status_unavailable);
					view.getTextLabel().setText("You are unavailable");
					break;
					
				case 10:
					view.getImageView().setImageResource(R.drawable.day_status_available);
					view.getTextLabel().setText("You are available");
					break;
						
				case 11:
					view.getImageView().setImageResource(R.drawable.day_status_partially_unavailable);
					view.getTextLabel().setText("You are partially unavailable");
					break;
					
				case 12:
					view.getImageView().setImageResource(R.drawable.day_status_partially_available);
					view.getTextLabel().setText("You are partially available");
					break;
					
				case 13:
					view.getImageView().setImageResource(R.drawable.day_status_mixed_availability);
					view.getTextLabel().setText("You have mixed availability");
					break;
					
				case 14:
					view.getImageView().setImageResource(R.drawable.day_status_more_info);
					view.getTextLabel().setText("Additional Information");
					break;
			}
			
			return view;
		}
	}
}
