// Stands in for Telerik's RadCalendarView (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telerik.android.common.Procedure;
import com.telerik.widget.calendar.events.EventAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A month page: a header of day names over six weeks of date cells, the first column being
 * CalendarTools' first day of week. The cells come from the adapter and draw their events with
 * the event adapter's renderer. A tap selects one date within minDate..maxDate; a sideways swipe
 * moves a month, as far as a month that overlaps minDate..maxDate. Days are those of getCalendar()
 * (its time zone). Settings show from the next updateFragments or notifyDataChanged.
 */
public class RadCalendarView extends View {
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    public interface OnDisplayDateChangedListener {
        void onDisplayDateChanged(long oldDate, long newDate);
    }

    public interface OnSelectedDatesChangedListener {
        void onSelectedDatesChanged(SelectionContext selectionContext);
    }

    public static class SelectionContext {
        private final List<Long> newSelection;

        SelectionContext(List<Long> newSelection) {
            this.newSelection = newSelection;
        }

        public List<Long> newSelection() {
            return newSelection;
        }
    }

    /**
     * The stand-in has only the month page and single taps, so these gestures do not exist and the
     * switches change nothing.
     */
    public static class GestureManager {
        public void setPinchCloseToChangeDisplayMode(boolean value) {
        }

        public void setPinchOpenToChangeDisplayMode(boolean value) {
        }

        public void setDoubleTapToChangeDisplayMode(boolean value) {
        }

        public void setSwipeDownToChangeDisplayMode(boolean value) {
        }

        public void setSwipeUpToChangeDisplayMode(boolean value) {
        }

        public void setTapToChangeDisplayMode(boolean value) {
        }

        public void setUsingDragToMakeRangeSelection(boolean value) {
        }
    }

    private Calendar calendar = new GregorianCalendar();
    private CalendarAdapter adapter;
    private EventAdapter eventAdapter;
    private GridLinesLayer gridLinesLayer = new GridLinesLayer();
    private final GestureManager gestureManager = new GestureManager();
    private final GestureDetector gestureDetector;
    private Procedure<CalendarCell> customizationRule;
    private OnDisplayDateChangedListener onDisplayDateChangedListener;
    private OnSelectedDatesChangedListener onSelectedDatesChangedListener;

    private long displayDate = System.currentTimeMillis();
    // ms since 1970. The app also writes these by reflection, so the names and types stay.
    private long minDate = Long.MIN_VALUE;
    private long maxDate = Long.MAX_VALUE;
    private List<Long> selectedDates = new ArrayList<>();
    private int dayNamesHeight;
    // The 7 day names, then the 42 dates row by row.
    private List<CalendarCell> cells = new ArrayList<>();

    public RadCalendarView(Context context) {
        super(context);
        adapter = new CalendarAdapter(this);
        eventAdapter = new EventAdapter(this);
        dayNamesHeight = Math.round(24 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                moveMonth(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public CalendarAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
    }

    public EventAdapter getEventAdapter() {
        return eventAdapter;
    }

    public void setEventAdapter(EventAdapter eventAdapter) {
        this.eventAdapter = eventAdapter;
    }

    public GridLinesLayer getGridLinesLayer() {
        return gridLinesLayer;
    }

    public void setGridLinesLayer(GridLinesLayer gridLinesLayer) {
        this.gridLinesLayer = gridLinesLayer;
    }

    public GestureManager getGestureManager() {
        return gestureManager;
    }

    // Runs on every cell after the adapter has styled it.
    public void setCustomizationRule(Procedure<CalendarCell> customizationRule) {
        this.customizationRule = customizationRule;
    }

    // The stand-in always pages sideways, shows no title or decorations and selects single
    // dates: these take the only values the app uses.
    public void setHorizontalScroll(boolean horizontalScroll) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setShowCellDecorations(boolean showCellDecorations) {
    }

    public void setSelectionMode(CalendarSelectionMode selectionMode) {
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    // Height in pixels of the day-names header.
    public void setDayNamesHeight(int dayNamesHeight) {
        this.dayNamesHeight = dayNamesHeight;
    }

    public void setOnDisplayDateChangedListener(OnDisplayDateChangedListener listener) {
        onDisplayDateChangedListener = listener;
    }

    public OnSelectedDatesChangedListener getOnSelectedDatesChangedListener() {
        return onSelectedDatesChangedListener;
    }

    public void setOnSelectedDatesChangedListener(OnSelectedDatesChangedListener listener) {
        onSelectedDatesChangedListener = listener;
    }

    // Marks these dates (starts of days) as selected, without telling the listener.
    public void setSelectedDates(List<Long> dates) {
        selectedDates = dates;
        updateFragments();
        invalidate();
    }

    /**
     * Shows the month of date, kept within minDate..maxDate. A change is reported before the page
     * is rebuilt, so events the listener hands the event adapter are on it.
     */
    public void setDisplayDate(long date) {
        long oldDate = displayDate;
        displayDate = Math.max(minDate, Math.min(maxDate, date));
        if (displayDate != oldDate && onDisplayDateChangedListener != null) {
            onDisplayDateChangedListener.onDisplayDateChanged(oldDate, displayDate);
        }
        updateFragments();
        invalidate();
    }

    public void notifyDataChanged() {
        updateFragments();
        invalidate();
    }

    /**
     * Rebuilds the cells of the shown month: new cells from the adapter, styled, with their
     * events, then passed to the customization rule.
     */
    public void updateFragments() {
        List<CalendarCell> cells = new ArrayList<>();
        int firstDayOfWeek = CalendarTools.firstDayOfWeek();

        for (int column = 0; column < COLUMNS; column++) {
            CalendarDayCell cell = adapter.generateCalendarDayCell();
            cell.cellType = CalendarCellType.DayName;
            place(cell, column, 0, dayNamesHeight);
            adapter.updateDayNameCell(cell, (firstDayOfWeek - 1 + column) % COLUMNS + 1);
            cells.add(cell);
        }

        long today = startOfDay(System.currentTimeMillis()).getTimeInMillis();
        Calendar day = startOfDay(displayDate);
        day.set(Calendar.DAY_OF_MONTH, 1);
        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + COLUMNS) % COLUMNS));

        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                long date = day.getTimeInMillis();
                CalendarDayCell cell = adapter.generateCalendarDayCell();
                cell.cellType = CalendarCellType.Date;
                cell.date = date;
                cell.text = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
                cell.events = eventAdapter.getEventsForDate(date);
                place(cell, column, rowTop(row), rowTop(row + 1));
                adapter.updateDateCell(cell, day.get(Calendar.MONTH) == month && inRange(date), date == today, selectedDates.contains(date));
                cells.add(cell);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        if (customizationRule != null) {
            for (CalendarCell cell : cells) customizationRule.apply(cell);
        }
        this.cells = cells;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateFragments();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (CalendarCell cell : cells) {
            canvas.save();
            canvas.clipRect(cell.left, cell.top, cell.right, cell.bottom);
            cell.render(canvas);
            canvas.restore();
        }
        for (int row = 0; row < ROWS; row++) {
            float y = rowTop(row);
            gridLinesLayer.drawLine(0, y, getWidth(), y, canvas, 0);
        }
        for (int column = 1; column < COLUMNS; column++) {
            float x = column * getWidth() / COLUMNS;
            gridLinesLayer.drawLine(x, dayNamesHeight, x, getHeight(), canvas, 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        for (CalendarCell cell : cells) {
            if (cell.cellType == CalendarCellType.Date && x >= cell.left && x < cell.right && y >= cell.top && y < cell.bottom) {
                if (!inRange(cell.date)) return;
                List<Long> selection = Collections.singletonList(cell.date);
                selectedDates = new ArrayList<>(selection);
                updateFragments();
                invalidate();
                if (onSelectedDatesChangedListener != null) {
                    onSelectedDatesChangedListener.onSelectedDatesChanged(new SelectionContext(selection));
                }
                return;
            }
        }
    }

    private void moveMonth(int months) {
        Calendar month = startOfDay(displayDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, months);
        long first = month.getTimeInMillis();
        month.add(Calendar.MONTH, 1);
        if (month.getTimeInMillis() > minDate && first <= maxDate) setDisplayDate(first);
    }

    // Whether the day starting at date overlaps minDate..maxDate.
    private boolean inRange(long date) {
        Calendar next = startOfDay(date);
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis() > minDate && date <= maxDate;
    }

    private Calendar startOfDay(long date) {
        Calendar day = (Calendar) calendar.clone();
        day.setTimeInMillis(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private int rowTop(int row) {
        return dayNamesHeight + row * (getHeight() - dayNamesHeight) / ROWS;
    }

    private void place(CalendarCell cell, int column, int top, int bottom) {
        cell.left = column * getWidth() / COLUMNS;
        cell.right = (column + 1) * getWidth() / COLUMNS;
        cell.top = top;
        cell.bottom = bottom;
    }
}
