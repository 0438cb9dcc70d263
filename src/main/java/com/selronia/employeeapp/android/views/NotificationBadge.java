/*
 * A pill-shaped count badge: a FrameLayout with a rounded background and a centered white label
 * filling it. When the height changes, the text size and corner radius are recomputed from it, so
 * the badge stays fully rounded at any size. setValue and setHidesWhenNoValue both end in
 * setHiddenState, which sets visibility from the hide flag and the current label text.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Utils;

import net.velbeza.android.utilities.Device;

public class NotificationBadge extends FrameLayout {

    //region Fields
    private Label _label;
    private boolean _hidesWhenNoValue;
    //endregion

    //region Constructors
    public NotificationBadge(Context context) {
        super(context);

        setBackgroundDrawable(new RoundRectDrawable(
                0,
                Color.parseColor("#FF6A5C"),
                Color.parseColor("#FF6A5C")
        ));

        _label = new Label(context);
        _label.setTextColor(android.graphics.Color.WHITE);
        _label.setGravity(Gravity.CENTER);
        addView(
                _label,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
    }
    //endregion

    //region Overrides
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The text size is the height divided by Device.SCREEN_DENSITY, minus 5. A radius of half
        // the height turns the short ends into semicircles.
        _label.setTextSize((h / Device.SCREEN_DENSITY) - 5);
        ((RoundRectDrawable)getBackground()).setRadius(
                ((float) h)/2
        );
    }
    //endregion

    //region Private
    private void setHiddenState() {
        if (
                !_hidesWhenNoValue ||
                Utils.StringUtils.clean(_label.getText().toString()) != null
                ) {
            setVisibility(VISIBLE);
        }
        else {
            setVisibility(GONE);
        }
    }
    //endregion

    //region Setters
    public void setValue(String value) {
        // With hiding on, "0" counts as no value, so the badge disappears instead of showing zero.
        // With hiding off, "0" is shown as it is.
        if (value != null && value.equals("0") && _hidesWhenNoValue) {
            value = null;
        }
        _label.setText(value);
        setHiddenState();
    }

    public void setHidesWhenNoValue(boolean hidesWhenNoValue) {
        _hidesWhenNoValue = hidesWhenNoValue;
        setHiddenState();
    }
    //endregion
}
