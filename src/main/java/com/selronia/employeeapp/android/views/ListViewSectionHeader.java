/*
 * A list section header built on Label: vertically centered light brand text at size 24 with 15 dp
 * of side padding, and a one-pixel keyline along the bottom edge. The keyline paint is created
 * once in the constructor from the white-label keyline color and reused on every draw.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;

import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

import net.velbeza.android.utilities.Device;

public class ListViewSectionHeader extends Label {

    //region Fields
    private Paint _separatorPaint;
    //endregion

    //region Constructors
    public ListViewSectionHeader(Context context) {
        super(context);

        setGravity(Gravity.CENTER_VERTICAL);
        setFont(Font.lightBrandFont(24));
        setPadding(
                Device.toPixels(15),
                Device.toPixels(0),
                Device.toPixels(15),
                Device.toPixels(0)
        );

        _separatorPaint = new Paint();
        _separatorPaint.setColor(AppData.getWhiteLabelContent().colorKeyline);
    }
    //endregion

    //region Overrides
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle runs from height minus 1 to height, so the line is exactly one device
        // pixel tall at any density and stays inside the view's bounds.
        canvas.drawRect(
                0,
                canvas.getHeight() - 1,
                canvas.getWidth(),
                canvas.getHeight(),
                _separatorPaint
        );
    }
    //endregion
}
