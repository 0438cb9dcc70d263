/*
 * A two-state rounded-rectangle background. One ShapeDrawable in the pressed color serves the
 * pressed state, and one in the normal color serves every other state. setRadius puts a new shape
 * into both drawables and setPadding writes to both, so the two states keep the same shape and
 * padding.
 */
package com.selronia.employeeapp.android.views;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;

import net.velbeza.android.utilities.Device;

public class RoundRectDrawable extends StateListDrawable {

    //region Fields
    private ShapeDrawable pressedDrawable;
    private ShapeDrawable defaultDrawable;
    //endregion

    //region Constructors
    public RoundRectDrawable(float cornerRadius, int normalColor, int pressedColor) {
        RoundRectShape rect = new RoundRectShape(
                new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius },
                null,
                null
        );
        pressedDrawable = new ShapeDrawable(rect);
        pressedDrawable.setPadding(Device.toPixels(5), 0, Device.toPixels(5), 0);
        pressedDrawable.getPaint().setColor(pressedColor);
        // StateListDrawable uses the first state set that matches, so the pressed entry must come
        // before the wildcard, which matches every state.
        addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

        defaultDrawable = new ShapeDrawable(rect);
        defaultDrawable.getPaint().setColor(normalColor);
        defaultDrawable.setPadding(Device.toPixels(5), 0, Device.toPixels(5), 0);
        addState(StateSet.WILD_CARD, defaultDrawable);
    }
    //endregion

    //region Public Methods
    public void setRadius(float cornerRadius) {
        RoundRectShape rect = new RoundRectShape(
                new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius },
                null,
                null
        );

        pressedDrawable.setShape(rect);
        defaultDrawable.setShape(rect);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        pressedDrawable.setPadding(left, top, right, bottom);
        defaultDrawable.setPadding(left, top, right, bottom);
    }
    //endregion
}
