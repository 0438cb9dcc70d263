/*
 * Two tinted toolbar icons in a horizontal row: a notification bell with a count badge, and a
 * clock for attendance. Both drawables get a SRC_IN color filter with the white-label contrast
 * color, so each icon keeps its alpha shape but takes that single color. Taps go to the menu
 * controller of the AppController context. The badge is exposed so callers can set its count.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.libcore.android.models.AppData;

import net.velbeza.android.utilities.Device;

public class RightToolbarButtons extends LinearLayout {

    //region Fields
    NotificationBadge _notificationBadge;
    //endregion

    //region Constructors
    public RightToolbarButtons(Context context) {
        super(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(params);

        setPadding(0, 0, Device.toPixels(7), 0);

        // The bell sits in a FrameLayout so the badge can overlap the icon.
        FrameLayout notificationButton = new FrameLayout(context);
        addView(notificationButton, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT
        ));

        ImageView notificationIcon = new ImageView(context);
        notificationIcon.setScaleType(ImageView.ScaleType.CENTER);
        // With CENTER scaling, the 10 dp of side padding widens the tap area without scaling the
        // icon.
        notificationIcon.setPadding(Device.toPixels(10), 0, Device.toPixels(10), 0);

        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.notifications_icon);
        icon.setColorFilter(
                new PorterDuffColorFilter(
                        AppData.getWhiteLabelContent().mainFontContrast,
                        PorterDuff.Mode.SRC_IN
                )
        );
        notificationIcon.setImageDrawable(icon);
        // The click handler casts the context to AppController, so a tap only works when these
        // buttons live in that activity.
        notificationIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppController)getContext()).getMenuController().notificationsTapped();
            }
        });
        notificationButton.addView(notificationIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        _notificationBadge = new NotificationBadge(context);
        // Hiding is switched on here, so a count of "0" hides the badge instead of showing zero.
        _notificationBadge.setHidesWhenNoValue(true);

        // The width wraps the count text while the height is fixed at 16 dp. NotificationBadge
        // derives its text size and corner radius from that height.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Device.toPixels(16),
                Gravity.RIGHT
        );
        // The 9 dp top margin and 2 dp right margin, with right gravity, put the badge over the
        // bell's upper right corner.
        badgeParams.setMargins(
                0,
                Device.toPixels(9),
                Device.toPixels(2),
                0
        );

        notificationButton.addView(_notificationBadge, badgeParams);

        ImageView attendanceIcon = new ImageView(context);
        attendanceIcon.setScaleType(ImageView.ScaleType.CENTER);
        attendanceIcon.setPadding(Device.toPixels(10), 0, Device.toPixels(10), 0);

        icon = ContextCompat.getDrawable(getContext(), R.drawable.clock_icon);
        icon.setColorFilter(
                new PorterDuffColorFilter(
                        AppData.getWhiteLabelContent().mainFontContrast,
                        PorterDuff.Mode.SRC_IN
                )
        );
        attendanceIcon.setImageDrawable(icon);
        attendanceIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppController)getContext()).getMenuController().clockTapped();
            }
        });
        // It is added after the bell's frame, so in this horizontal row the clock appears to the
        // right of the bell.
        addView(attendanceIcon, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT
        ));
    }
    //endregion

    //region Getters & Setters
    public NotificationBadge getNotificationBadge() {
        return _notificationBadge;
    }
    //endregion
}
