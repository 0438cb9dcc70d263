// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

public enum CalendarCellType {
    DayName,
    Date
}
