// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar.events;

import android.content.Context;
import android.graphics.Canvas;

import com.telerik.widget.calendar.CalendarDayCell;

/**
 * Draws a date cell's events, after the cell itself, in the view's coordinates.
 */
public abstract class EventRenderer {
    public EventRenderer(Context context) {
    }

    public abstract void renderEvents(Canvas canvas, CalendarDayCell dayCell);
}
