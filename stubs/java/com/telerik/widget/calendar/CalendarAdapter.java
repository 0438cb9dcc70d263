// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.text.DateFormatSymbols;

/**
 * Generates the cells of its owner and styles them. Sizes and paddings are in pixels, positions
 * are Gravity values. Changes show from the owner's next updateFragments or notifyDataChanged.
 */
public class CalendarAdapter {
    protected final RadCalendarView owner;

    private int dayNameBackgroundColor = Color.WHITE;
    private int dayNamePaddingHorizontal, dayNamePaddingVertical;
    private int dayNameTextPosition = Gravity.CENTER;
    private int dayNameTextColor = Color.BLACK;
    private Typeface dayNameTypeFace = Typeface.DEFAULT;
    private float dayNameTextSize;

    // "Enabled" dates are those of the shown month within the owner's range; the rest are
    // "disabled".
    private int dateCellBackgroundColorEnabled = Color.WHITE, dateCellBackgroundColorDisabled = Color.WHITE;
    private int dateCellPaddingVertical;
    private int dateTextPosition = Gravity.CENTER;
    private Typeface dateTypeFace = Typeface.DEFAULT;
    private float dateTextSize;
    private int dateTextColorEnabled = Color.BLACK, dateTextColorDisabled = Color.GRAY;

    private int todayCellTextColor = Color.BLACK;
    private Typeface todayCellTypeFace = Typeface.DEFAULT_BOLD;
    private int todayCellBackgroundColor = Color.LTGRAY;
    private int todayCellBorderColor = Color.GRAY;
    private float todayCellBorderWidth;

    private final float density;

    public CalendarAdapter(RadCalendarView owner) {
        this.owner = owner;
        density = owner.getResources().getDisplayMetrics().density;
        dayNameTextSize = 12 * density;
        dateTextSize = 16 * density;
    }

    protected CalendarDayCell generateCalendarDayCell() {
        return new CalendarDayCell(owner);
    }

    // dayOfWeek is a Calendar.DAY_OF_WEEK value; the text is its short name, e.g. "Mon".
    public void updateDayNameCell(CalendarCell cell, int dayOfWeek) {
        cell.text = DateFormatSymbols.getInstance().getShortWeekdays()[dayOfWeek];
        cell.backgroundColor = dayNameBackgroundColor;
        cell.textColor = dayNameTextColor;
        cell.typeface = dayNameTypeFace;
        cell.textSize = dayNameTextSize;
        cell.textPosition = dayNameTextPosition;
        cell.paddingHorizontal = dayNamePaddingHorizontal;
        cell.paddingVertical = dayNamePaddingVertical;
    }

    // A selected date gets a 2dp border in the enabled text colour.
    void updateDateCell(CalendarDayCell cell, boolean enabled, boolean today, boolean selected) {
        cell.backgroundColor = enabled ? dateCellBackgroundColorEnabled : dateCellBackgroundColorDisabled;
        cell.textColor = enabled ? dateTextColorEnabled : dateTextColorDisabled;
        cell.typeface = dateTypeFace;
        cell.textSize = dateTextSize;
        cell.textPosition = dateTextPosition;
        cell.paddingVertical = dateCellPaddingVertical;
        if (today) {
            cell.backgroundColor = todayCellBackgroundColor;
            cell.textColor = todayCellTextColor;
            cell.typeface = todayCellTypeFace;
            cell.borderColor = todayCellBorderColor;
            cell.borderWidth = todayCellBorderWidth;
        }
        if (selected) {
            cell.borderColor = dateTextColorEnabled;
            cell.borderWidth = 2 * density;
        }
    }

    public void setDayNameBackgroundColor(int color) {
        dayNameBackgroundColor = color;
    }

    public void setDayNamePadding(int horizontal, int vertical) {
        dayNamePaddingHorizontal = horizontal;
        dayNamePaddingVertical = vertical;
    }

    public void setDayNameTextPosition(int position) {
        dayNameTextPosition = position;
    }

    public void setDayNameTextColor(int color) {
        dayNameTextColor = color;
    }

    public void setDayNameTypeFace(Typeface typeface) {
        dayNameTypeFace = typeface;
    }

    public void setDayNameTextSize(float size) {
        dayNameTextSize = size;
    }

    public void setDateCellBackgroundColor(int enabled, int disabled) {
        dateCellBackgroundColorEnabled = enabled;
        dateCellBackgroundColorDisabled = disabled;
    }

    public void setDateCellPaddingVertical(int padding) {
        dateCellPaddingVertical = padding;
    }

    public void setDateTextPosition(int position) {
        dateTextPosition = position;
    }

    public void setDateTypeFace(Typeface typeface) {
        dateTypeFace = typeface;
    }

    public void setDateTextSize(float size) {
        dateTextSize = size;
    }

    public void setDateTextColor(int enabled, int disabled) {
        dateTextColorEnabled = enabled;
        dateTextColorDisabled = disabled;
    }

    public int getDateTextColorEnabled() {
        return dateTextColorEnabled;
    }

    public void setTodayCellTextColor(int color) {
        todayCellTextColor = color;
    }

    public void setTodayCellTypeFace(Typeface typeface) {
        todayCellTypeFace = typeface;
    }

    public void setTodayCellBackgroundColor(int color) {
        todayCellBackgroundColor = color;
    }

    public int getTodayCellBackgroundColor() {
        return todayCellBackgroundColor;
    }

    public void setTodayCellBorderColor(int color) {
        todayCellBorderColor = color;
    }

    public void setTodayCellBorderWidth(float width) {
        todayCellBorderWidth = width;
    }
}
