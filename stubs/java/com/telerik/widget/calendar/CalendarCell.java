// Stands in for Telerik's calendar (com.telerik.widget.calendar), which can't be had.
package com.telerik.widget.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;

/**
 * One cell of the calendar: its bounds in the view, its text and the style the adapter gave it.
 */
public class CalendarCell {
    protected CalendarCellType cellType;
    String text = "";
    long date;
    int left, top, right, bottom;

    int backgroundColor;
    int textColor;
    Typeface typeface;
    float textSize;
    int textPosition;
    int paddingHorizontal, paddingVertical;
    int borderColor;
    float borderWidth;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CalendarCell() {
    }

    public CalendarCellType getCellType() {
        return cellType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    // The day, at its start, in ms since 1970 (date cells only).
    public long getDate() {
        return date;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    /**
     * Background, border, then the text placed by textPosition (a Gravity) inside the padding. A
     * day name keeps to the top row of the header (padding, text, padding), however tall the
     * header is.
     */
    public void render(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(left, top, right, bottom, paint);

        if (borderWidth > 0) {
            float inset = borderWidth / 2;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawRect(left + inset, top + inset, right - inset, bottom - inset, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textWidth = (int) Math.ceil(paint.measureText(text));
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);

        Rect box = new Rect(left + paddingHorizontal, top + paddingVertical, right - paddingHorizontal, bottom - paddingVertical);
        if (cellType == CalendarCellType.DayName) box.bottom = Math.min(box.bottom, box.top + textHeight);
        Rect textBounds = new Rect();
        Gravity.apply(textPosition, textWidth, textHeight, box, textBounds);
        canvas.drawText(text, textBounds.left, textBounds.top - metrics.ascent, paint);
    }
}
