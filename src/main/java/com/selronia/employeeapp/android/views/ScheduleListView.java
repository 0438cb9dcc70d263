/*
 * Shows schedule days as a list with sticky headers, each row an Item bound to a ScheduleDayEvent.
 * A row shows the day's icon, its weekday and date, shift hours for shift items, and a coloured
 * corner triangle when the day has additional text. reloadData tells the adapter its data changed.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.BaseAdapter;

import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.ScheduleDayEvent;

import java.text.SimpleDateFormat;

import net.velbeza.android.utilities.Device;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleListView extends StickyListHeadersListView
{
	/**
	 * "EEE" gives the short weekday name in the default locale, e.g. "Mon".
	 */
	private static final SimpleDateFormat LIST_FORMATTER = new SimpleDateFormat("EEE");

	public ScheduleListView(Context context)
	{
		super(context);

		this.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
		this.setVerticalScrollBarEnabled(true);
	}

	public void reloadData()
	{
		// Does nothing until an adapter is set, and the adapter must be a BaseAdapter for the cast
		// to succeed.
		if (getAdapter() != null) ((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}

	public static class Item extends ListViewItem
	{
		private Paint _additionalInfoPaint;
		private ScheduleDayEvent _event;

		public Item(Context context)
		{
			super(context, Style.VALUE_1);

			this.setPadding(Device.toPixels(10), Device.toPixels(11), Device.toPixels(15), Device.toPixels(11));

			this.getTextLabel().setFont(Font.lightBrandFont(16));
			this.getTextLabel().setPadding(Device.toPixels(8), 0, Device.toPixels(15), 0);
			this.getDetailTextLabel().setFont(Font.lightBrandFont(14));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The triangle is drawn after the row content so it sits on top, with legs of
			// Device.toPixels(16) starting Device.toPixels(2) from the left edge.
			super.onDraw(canvas);

			if (_additionalInfoPaint != null)
			{
				int left = Device.toPixels(2);
				int top = 0;
				int size = Device.toPixels(16);

				Path path = new Path();

				// Draw triangle
				path.moveTo(left, top);
				path.lineTo(left + size, top);
				path.lineTo(left, top + size);
				path.lineTo(left, top);
				path.close();

				canvas.drawPath(path, _additionalInfoPaint);
			}
		}

		public ScheduleDayEvent getEvent()
		{
			return _event;
		}

		public void setEvent(ScheduleDayEvent value)
		{
			_event = value;

			// Every part is cleared first, so nothing from a previous event remains when the new
			// one lacks that part.
			this.getImageView().setImageBitmap(null);
			this.getTextLabel().setText(null);
			this.getDetailTextLabel().setText(null);
			_additionalInfoPaint = null;

			this.getImageView().setImageBitmap(value.day.getIconImage());

			// The title is the short weekday followed by monthDayWithOrdinal's text, e.g. "Mon "
			// plus that text.
			this.getTextLabel().setText(String.format("%s %s", LIST_FORMATTER.format(value.day.date.toNativeDate()), value.day.date.monthDayWithOrdinal()));

			if (value.item != null && (value.item.type == CalendarDay.ItemType.SHIFT || value.item.type == CalendarDay.ItemType.SPLIT_SHIFT))
			{
				// Only shift and split shift items get detail text, with "Working " removed, e.g.
				// "Working 09:00-17:00" becomes "09:00-17:00".
				this.getDetailTextLabel().setText(value.item.description.replace("Working ", ""));
			}

			if (value.day.additionalText != null && !value.day.additionalText.isEmpty())
			{
				_additionalInfoPaint = new Paint();
				try
				{
					// If setting the day's colour throws, the triangle falls back to mainColor.
					_additionalInfoPaint.setColor(value.day.additionalTextColor);
				}
				catch (Exception e)
				{
					_additionalInfoPaint.setColor(AppData.getWhiteLabelContent().mainColor);
				}
			}
		}
	}
}
