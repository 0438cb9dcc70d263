// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar.events;

import com.telerik.widget.calendar.RadCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the events and the renderer of a calendar view. Cells take their events when the view
 * updates its fragments.
 */
public class EventAdapter {
    private final RadCalendarView owner;
    private List<Event> events = new ArrayList<>();
    private EventRenderer renderer;

    public EventAdapter(RadCalendarView owner) {
        this.owner = owner;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setRenderer(EventRenderer renderer) {
        this.renderer = renderer;
    }

    public EventRenderer getRenderer() {
        return renderer;
    }

    /**
     * The events that overlap the day of date in the owner's calendar, in list order; empty when
     * none do.
     */
    public List<Event> getEventsForDate(long date) {
        Calendar day = (Calendar) owner.getCalendar().clone();
        day.setTimeInMillis(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long end = day.getTimeInMillis();

        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event.startDate < end && event.endDate > start) {
                result.add(event);
            }
        }
        return result;
    }
}
