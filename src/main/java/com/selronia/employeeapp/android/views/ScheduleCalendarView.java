/*
 * Builds the schedule's month calendar on the RadCalendarView widget. The constructor sets the
 * week start, date range, gestures, grid lines and cell styling, and installs an adapter, an event
 * adapter and an event renderer. For each day cell, the renderer reads the cell's first event, a
 * ScheduleDayEvent, and from it draws a grey overlay in rapid availability mode, a scaled status
 * icon near the cell bottom, and a corner triangle when the day has additional text. The public
 * fields rapidAvailabilityMode and currentMonthFirstDay are read on every draw, so callers set
 * them and then call reloadData to repaint.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;

import com.telerik.android.common.Procedure;
import com.telerik.widget.calendar.CalendarAdapter;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.CalendarCellType;
import com.telerik.widget.calendar.CalendarDayCell;
import com.telerik.widget.calendar.CalendarSelectionMode;
import com.telerik.widget.calendar.GridLinesLayer;
import com.telerik.widget.calendar.RadCalendarView;
import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventAdapter;
import com.telerik.widget.calendar.events.EventRenderer;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.ScheduleDayEvent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.velbeza.android.utilities.Device;

import org.joda.time.DateTimeZone;

public class ScheduleCalendarView extends RadCalendarView {

	/**
	 * Read by the event renderer on each draw. When true, days whose enableRapidAvailability is
	 * false get a translucent dark grey overlay.
	 */
	public boolean rapidAvailabilityMode = false;
	/**
	 * Cells whose date falls outside this month are drawn faded. It must be set before a cell with
	 * an icon item renders, since the renderer dereferences it.
	 */
	public Date currentMonthFirstDay;
	/**
	 * Both paints are created on first use by the renderer and then reused for every later cell.
	 */
	private Paint alphaPaintCached = null;
	private Paint rapidBackgroundPaint = null;

	/**
	 * Set through the setters below and read by CustomCalendarCell when it fills day-name cells.
	 */
	private int dayNamesLabelHeight;
	private int dayNamesFillColor;

	public ScheduleCalendarView(Context context)
	{
		super(context);

		// Refreshed before it is read on the next lines, so the calendar's first weekday follows
		// the current app setting.
		AppData.getInstance().updateFirstDayOfWeek();

		final GregorianCalendar calendar = new GregorianCalendar(DateTimeZone.getDefault().toTimeZone());
		calendar.setFirstDayOfWeek(AppData.getInstance().getFirstDayOfWeek());
		this.setCalendar(calendar);

		Adapter adapter = new Adapter(this);
		this.setAdapter(adapter);

		EventAdapter eventAdapter = new CalendarEventAdapter(this);
		this.setEventAdapter(eventAdapter);

		this.setHorizontalScroll(true);
		this.setShowTitle(false);
		this.setShowCellDecorations(false);
		this.setSelectionMode(CalendarSelectionMode.Single);

		// When the schedule data gives no bounds, addDays on a new Date supplies a fallback of
		// -100 and +200 days. Both ends are then widened to whole months.
		Date minDate = CalendarDay.minDate();
		if (minDate == null) minDate = new Date().addDays(-100);
		Date maxDate = CalendarDay.maxDate();
		if (maxDate == null) maxDate = new Date().addDays(200);
		this.setMinDate(minDate.firstDayOfMonth().millisecondsSince1970());
		this.setMaxDate(maxDate.lastDayOfMonth().millisecondsSince1970());

		// Every gesture that would change the display mode is turned off, as is drag range
		// selection, so the calendar stays in this view with single-day selection.
		this.getGestureManager().setPinchCloseToChangeDisplayMode(false);
		this.getGestureManager().setPinchOpenToChangeDisplayMode(false);
		this.getGestureManager().setDoubleTapToChangeDisplayMode(false);
		this.getGestureManager().setSwipeDownToChangeDisplayMode(false);
		this.getGestureManager().setSwipeUpToChangeDisplayMode(false);
		this.getGestureManager().setTapToChangeDisplayMode(false);
		this.getGestureManager().setUsingDragToMakeRangeSelection(false);

		// Only draw horizontal grid lines
		final GridLinesLayer gridLayer = new GridLinesLayer() {
			@Override
			public void drawLine(float p1X, float p1Y, float p2X, float p2Y, Canvas canvas, int pass)
			{
				// Horizontal lines have equal end y values. Vertical ones are dropped by not
				// calling super.
				if (p1Y == p2Y) super.drawLine(p1X, p1Y, p2X, p2Y, canvas, pass);
			}
		};
		this.setGridLinesLayer(gridLayer);
		this.getGridLinesLayer().setColor(AppData.getWhiteLabelContent().colorKeyline);

		Font font = Font.lightBrandFont(12);
		this.getAdapter().setDayNameBackgroundColor(AppData.getWhiteLabelContent().mainColorLight);
		this.getAdapter().setDayNamePadding(0, Device.toPixels(7));
		this.getAdapter().setDayNameTextPosition(Gravity.CENTER);
		this.getAdapter().setDayNameTextColor(AppData.getWhiteLabelContent().mainFontContrast);
		this.getAdapter().setDayNameTypeFace(font.getTypeface());
		this.getAdapter().setDayNameTextSize(Device.toPixels((int) font.getSize()));

		EventRenderer eventRenderer = new EventRenderer(context) {
			@Override
			public void renderEvents(Canvas canvas, CalendarDayCell dayCell)
			{
				List<Event> events = dayCell.getEvents();

				if (events != null && events.size() > 0)
				{
					// Only a cell's first event is used, and it is cast to ScheduleDayEvent, so
					// the event adapter must supply that type.
					ScheduleDayEvent dayEvent = (ScheduleDayEvent) events.get(0);

					if (dayEvent.day != null)
					{
						// The overlay is drawn before the item checks below, so a day with no item
						// still shows it.
						if (rapidAvailabilityMode && !dayEvent.day.enableRapidAvailability)
						{
							if (rapidBackgroundPaint == null)
							{
								rapidBackgroundPaint = new Paint();
								rapidBackgroundPaint.setColor(Color.DKGRAY);
								// Alpha 64 of 255 is about one quarter opacity.
								rapidBackgroundPaint.setAlpha(64);
							}

							canvas.drawRect(dayCell.getLeft(), dayCell.getTop(), dayCell.getRight(), dayCell.getBottom(), rapidBackgroundPaint);
						}
					}

					if (dayEvent.item == null) return;

					// Items without an icon are not drawn
					if (dayEvent.item.type == CalendarDay.ItemType.NONE || dayEvent.item.type == CalendarDay.ItemType.TEXT || dayEvent.item.type == CalendarDay.ItemType.DOUBLE_TEXT) return;

					// Alpha paint
					Paint alphaPaint = null;
					// Days outside the month of currentMonthFirstDay use the shared faded paint.
					// In-month days pass a null paint, so their bitmap draws at full opacity.
					if (!currentMonthFirstDay.isSameMonth(new Date(dayCell.getDate())))
					{
						if (alphaPaintCached == null)
						{
							alphaPaintCached = new Paint();
							alphaPaintCached.setAlpha(64);
						}
						alphaPaint = alphaPaintCached;
					}

					Bitmap icon = dayEvent.day.getIconImage();
					if (icon != null)
					{
						Matrix matrix = new Matrix();
						// The icon is drawn at two thirds size, centred horizontally and lifted
						// Device.toPixels(10) above the cell bottom. For example, a 90 px cell at
						// left 0 with a 60 px icon gives a 40 px drawn width and x = 0 + 45 - 20 =
						// 25.
						float scale = 0.6666667f;
						matrix.postScale(scale, scale);
						matrix.postTranslate(dayCell.getLeft() + dayCell.getWidth() / 2 - icon.getWidth() * scale / 2,
								dayCell.getTop() + dayCell.getHeight() - (icon.getHeight() * scale + Device.toPixels(10)));

						canvas.drawBitmap(icon, matrix, alphaPaint);
					}

					if (dayEvent.day.additionalText != null && !dayEvent.day.additionalText.isEmpty())
					{
						Paint paint = new Paint();
						paint.setColor(dayEvent.day.additionalTextColor);

						if (alphaPaint != null) paint.setAlpha(64);			// Same alpha value

						int left = dayCell.getLeft();
						int top = dayCell.getTop();
						// The marker is a right triangle in the cell's top-left corner whose legs
						// are one third of the cell width, e.g. 30 px legs for a 90 px cell.
						int size = dayCell.getWidth() / 3;

						Path path = new Path();

						// Draw triangle
						path.moveTo(left, top);
						path.lineTo(left + size, top);
						path.lineTo(left, top + size);
						path.lineTo(left, top);
						path.close();

						canvas.drawPath(path, paint);
					}
				}
			}
		};
		this.getEventAdapter().setRenderer(eventRenderer);

		// Date cells

		Font fontNormal = Font.lightBrandFont(20);
		this.getAdapter().setDateCellBackgroundColor(AppData.getWhiteLabelContent().backgroundColor, AppData.getWhiteLabelContent().backgroundColor);
		this.getAdapter().setDateCellPaddingVertical(Device.toPixels(20));
		this.getAdapter().setDateTextPosition(Gravity.CENTER);
		this.getAdapter().setDateTypeFace(fontNormal.getTypeface());
		this.getAdapter().setDateTextSize(Device.toPixels((int) fontNormal.getSize()));
		this.getAdapter().setDateTextColor(AppData.getWhiteLabelContent().fontColorDark, AppData.getWhiteLabelContent().fontColorLight);

		// Today

		this.getAdapter().setTodayCellTextColor(this.getAdapter().getDateTextColorEnabled());
		this.getAdapter().setTodayCellTypeFace(fontNormal.getTypeface());
		this.getAdapter().setTodayCellBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
		this.getAdapter().setTodayCellBorderColor(this.getAdapter().getTodayCellBackgroundColor());
		this.getAdapter().setTodayCellBorderWidth(0);

		final Calendar calendarFinal = (Calendar) this.getCalendar().clone();

		this.setCustomizationRule(new Procedure<CalendarCell>() {
			@Override
			public void apply(CalendarCell cell)
			{
				if (cell.getCellType() == CalendarCellType.DayName)
				{
					// Day names are cut to their first letter, e.g. "Mon" becomes "M".
					cell.setText(cell.getText().substring(0, 1));
				}
				else if (cell.getCellType() == CalendarCellType.Date)
				{
					calendarFinal.setTimeInMillis(cell.getDate());
				}
			}
		});
	}

	public void reloadData()
	{
		// Calls the widget's updateFragments and then invalidate, so changed events and fields
		// show on the next draw.
		this.updateFragments();
		this.invalidate();
	}

	public void setDayNamesLabelHeight(int dayNamesLabelHeight)
	{
		this.dayNamesLabelHeight = dayNamesLabelHeight;
	}

	public void setDayNamesFillColor(int dayNamesFillColor)
	{
		this.dayNamesFillColor = dayNamesFillColor;
	}

	private class Adapter extends CalendarAdapter
	{
		public Adapter(RadCalendarView owner)
		{
			super(owner);
			ScheduleCalendarView.this.setCalendar(owner.getCalendar());
		}

		@Override
		protected CalendarDayCell generateCalendarDayCell()
		{
			return new CustomCalendarCell(owner);
		}

		@Override
		public void updateDayNameCell(CalendarCell cell, int dayOfWeek)
		{
			super.updateDayNameCell(cell, dayOfWeek);
		}
	}

	class CustomCalendarCell extends CalendarDayCell
	{
		private final Paint fillPaint = new Paint();

		public CustomCalendarCell(RadCalendarView owner)
		{
			super(owner);
		}

		@Override
		public void render(Canvas canvas)
		{
			super.render(canvas);

			// Day-name cells get an extra rectangle in dayNamesFillColor drawn over the default
			// rendering, starting at the dayNamesLabelHeight offset.
			if (cellType == CalendarCellType.DayName)
			{
				fillPaint.setColor(dayNamesFillColor);
				canvas.drawRect(0, dayNamesLabelHeight, 50000, 500, fillPaint);
			}
		}
	}

	private class CalendarEventAdapter extends EventAdapter  {
		public CalendarEventAdapter(RadCalendarView owner) {
			super(owner);
			ScheduleCalendarView.this.setCalendar(owner.getCalendar());
		}
	}
}
