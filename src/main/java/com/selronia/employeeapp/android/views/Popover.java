/*
 * A dimmed full-size overlay that holds one content view and fades in and out over 250 ms. present
 * adds it to the AppController's layout and fades alpha to 1. dismiss, which a tap on the backdrop
 * also triggers, fades alpha to 0 and then removes the overlay. An optional listener gets the
 * will-callbacks at once, with the duration, and the did-callbacks from a Handler post delayed by
 * the same 250 ms.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selronia.employeeapp.android.controllers.AppController;

import net.velbeza.android.utilities.Device;

public class Popover extends FrameLayout {


    public static abstract class Listener {
        public void willPresent(long duration) {}
        public void didPresent() {}
        public void willDismiss(long duration) {}
        public void didDismiss() {}
    }

    //region Fields
    private Listener _listener;
    //endregion

    //region Constructors
    public Popover(Context context) {
        super(context);

        setClipToPadding(false);
        setClipChildren(false);
        setBackgroundColor(Color.parseColor("#22000000"));
        // It starts transparent so the fade to alpha 1 in present shows from the first frame.
        setAlpha(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    //endregion

    //region Getters and setters
    public void setListener(Listener listener) { _listener = listener; }

    public void setContentView(View contentView) {
        removeAllViews();
        addView(contentView);

        // Elevation is only set from Lollipop on, and there the content also gets an opaque black
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setBackgroundColor(Color.BLACK);
            contentView.setElevation(Device.toPixels(15));
        }
    }
    //endregion

    //region Public
    public void present() {
        ((AppController)getContext()).getLayout().addView(this);

        if (_listener != null) {
            _listener.willPresent(250);
        }

        animate()
                .setDuration(250)
                .alpha(1);

        // didPresent is timed by a separate delay equal to the animation duration, not by the
        // animator, so the two stay in step only while both use 250.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.didPresent();
                }
            }
        }, 250);
    }

    public void dismiss() {
        if (_listener != null) {
            _listener.willDismiss(250);
        }

        animate()
                .setDuration(250)
                .alpha(0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.didDismiss();
                }

                // A repeated dismiss may run after the popover was already removed
                ViewGroup parent = (ViewGroup)getParent();
                if (parent != null) {
                    parent.removeView(Popover.this);
                }
            }
        }, 250);
    }
    //endregion
}
