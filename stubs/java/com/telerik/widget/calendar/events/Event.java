// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar.events;

/**
 * An event from startDate (inclusive) to endDate (exclusive), in ms since 1970. The stand-in
 * draws no titles, so the title is not kept.
 */
public class Event {
    final long startDate;
    final long endDate;

    public Event(String title, long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
