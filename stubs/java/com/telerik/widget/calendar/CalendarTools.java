// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarTools {
    // Its first day of week decides the first column of the month grid. The app sets it by
    // reflection, so the name and type stay.
    private static Calendar workCalendar = new GregorianCalendar();

    private CalendarTools() {
    }

    static int firstDayOfWeek() {
        return workCalendar.getFirstDayOfWeek();
    }
}
