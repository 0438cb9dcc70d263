// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

// The stand-in selects one date per tap; Single is its only mode.
public enum CalendarSelectionMode {
    Single
}
