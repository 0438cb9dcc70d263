// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the lines between the date cells; the view calls drawLine for each one.
 */
public class GridLinesLayer {
    private final Paint paint = new Paint();

    public GridLinesLayer() {
        paint.setColor(Color.LTGRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    // pass 0 draws the horizontal lines (the top of each row), pass 1 the vertical ones.
    public void drawLine(float p1X, float p1Y, float p2X, float p2Y, Canvas canvas, int pass) {
        canvas.drawLine(p1X, p1Y, p2X, p2Y, paint);
    }
}
