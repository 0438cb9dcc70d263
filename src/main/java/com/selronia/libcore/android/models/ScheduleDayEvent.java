/*
 * Calendar event for one schedule day item, spanning a whole day so the widget draws it as a
 * full-day entry.
 */
package com.selronia.libcore.android.models;

import com.telerik.widget.calendar.events.Event;

public class ScheduleDayEvent extends Event {
    public CalendarDay day;
    public CalendarDay.Item item;
    
    public ScheduleDayEvent(CalendarDay day, CalendarDay.Item item) {
        // Starts at the day's date and ends at the next day's date, both in epoch milliseconds,
        // with an empty title.
        super("", day.date.toNativeDate().getTime(), day.date.addDays(1).toNativeDate().getTime());
        this.day = day;
        this.item = item;
    }
    
    @Override
    public String toString() {
        return String.format("%s, (item type = %s)", super.toString(), item.type);
    }
}
