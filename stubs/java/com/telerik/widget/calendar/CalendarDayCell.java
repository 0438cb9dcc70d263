// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import android.graphics.Canvas;

import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventRenderer;

import java.util.List;

/**
 * The cell the adapter generates for day names and dates; a date cell also draws its events with
 * the owner's event renderer.
 */
public class CalendarDayCell extends CalendarCell {
    private final RadCalendarView owner;
    List<Event> events;

    public CalendarDayCell(RadCalendarView owner) {
        this.owner = owner;
    }

    // The events of the cell's day, taken at the last updateFragments; null on day-name cells.
    public List<Event> getEvents() {
        return events;
    }

    @Override
    public void render(Canvas canvas) {
        super.render(canvas);

        EventRenderer renderer = owner.getEventAdapter().getRenderer();
        if (cellType == CalendarCellType.Date && renderer != null) renderer.renderEvents(canvas, this);
    }
}
