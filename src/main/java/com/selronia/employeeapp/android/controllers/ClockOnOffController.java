/*
 * Shows a screen that clocks the employee on or off for the attendance record passed in the
 * fragment arguments, then finishes the hosting activity. viewDidLoad reads the attendance and
 * builds a vertical layout of a description, an elapsed-time label and a round clock button.
 * Depending on the location-tracking mode, it also adds a location switch or a prompt to enable
 * Location Services. A tap goes from buttonTapped, which picks the location to send, to
 * executeClock, which calls the Attendance API, and then to clockOnOffCompleted, which offers a
 * retry or logs the event and closes. A Timer that runs between onResume and onPause refreshes the
 * elapsed time every 100 ms on the main thread.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.LocationManager;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Attendance;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.views.AlertView;

import java.util.Timer;
import java.util.TimerTask;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.Device;

public class ClockOnOffController extends ViewController
{
    /**
     * Null until viewDidLoad reads it from the arguments. updateTimerLabel checks for null, but
     * the other methods assume it is already set.
     */
    private Attendance attendance;
    private FrameLayout buttonBackground;
    private Label button;
    private Label description;
    private Label timerLabel;
    /**
     * Created in onResume and cancelled in onPause, or when updateTimerLabel finds no positive
     * elapsed time. It is null before the first onResume.
     */
    private Timer timer;

    /**
     * Stores the attendance under the "attendance" key, which viewDidLoad reads back, so
     * Attendance has to be Serializable for putSerializable to accept it. The method builds a new
     * controller and leaves the instance it is called on untouched.
     */
    public ClockOnOffController newInstance(Attendance attendance)
    {
        ClockOnOffController controller = new ClockOnOffController();
        Bundle bundle = new Bundle();
        bundle.putSerializable("attendance", attendance);
        controller.setArguments(bundle);
        return controller;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes any items already in the menu, so the toolbar shows only the DONE
        // button.
        menu.clear();

        Toolbar.RightButton rightButton = new Toolbar.RightButton(getActivity());
        rightButton.setText("DONE");
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close();
            }
        });

        // The item takes the button's text as its title and the button as its action view, so a
        // tap is handled by the button's own click listener, which calls close.
        MenuItem mi = menu.add(rightButton.getText());
        mi.setActionView(rightButton);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    protected void viewDidLoad()
    {
        super.viewDidLoad();

        attendance = (Attendance) getArguments().getSerializable("attendance");

        // The title names the action the button will perform: an attendance that is already
        // clocked on gets "Clock off".
        setTitleTextAndColor(attendance.isClockedOn ? "Clock off" : "Clock on", AppData.getWhiteLabelContent().mainFontContrast);

        LinearLayout main = new LinearLayout(getActivity());
        main.setOrientation(LinearLayout.VERTICAL);
        getViewGroup().addView(main);

        description = new Label(getActivity());
        description.setPadding(Device.toPixels(50), 0, Device.toPixels(50), 0);
        description.setGravity(Gravity.CENTER);
        description.setTextSize(19);
        // With no scheduled shift and ad-hoc clocking allowed, the attendance's statusMessage is
        // shown, or a fixed hint if it is null. Otherwise the text depends on the scheduled
        // shift's status.
        if (attendance.scheduleShift == null && attendance.allowAdhoc)
        {
            description.setText(attendance.statusMessage != null ? attendance.statusMessage : "You can currently ad-hoc clock, or try closer to your shift time.");
        }
        else
        {
            if (attendance.scheduleShift.status() == Shift.Status.PRE)
            {
                // Integer division truncates to whole minutes, so 150000 ms becomes 150 s and then
                // 2 minutes. The format adds "s" for every value except 1.
                int diff = (int) (attendance.scheduleShift.startTime.millisecondsSinceDate(new Date()) / 1000 / 60);
                description.setText(String.format("Your shift for %s %s starts in %s minute%s.", attendance.scheduleShift.startTime.mediumDateString(), attendance.scheduleShift.startTime.shortTimeString(), diff, diff == 1 ? "" : "s"));
            }
            else
            {
                // Any status other than PRE uses the "has started" wording.
                description.setText(String.format("Your shift for %s %s has started.", attendance.scheduleShift.startTime.mediumDateString(), attendance.scheduleShift.startTime.shortTimeString()));
            }
        }

        // A fixed height with weight 0 keeps the description row the same size whatever its text
        // length.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(120), 0);
        main.addView(description, layoutParams);

        timerLabel = new Label(getActivity());
        timerLabel.setPadding(Device.toPixels(20), 0, Device.toPixels(20), 0);
        timerLabel.setGravity(Gravity.CENTER);
        timerLabel.setTextSize(72);
        // Filled once here so the label shows a value before the first timer tick after onResume.
        updateTimerLabel();

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(90), 0);
        main.addView(timerLabel, layoutParams);

        buttonBackground = new FrameLayout(getActivity());
        buttonBackground.setBackgroundColor(Color.LIGHT_TINT);
        // Height 0 with weight 1 lets this area take all the height the fixed-height rows leave
        // over.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        layoutParams.setMargins(0, Device.toPixels(25), 0, 0);
        main.addView(buttonBackground, layoutParams);

        button = new Label(getActivity());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(20);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                buttonTapped();
            }
        });

        // The button is a square of Device.toPixels(91) on each side. setButtonState reads this
        // height to round the corners into a circle, so it must run after addView has attached
        // these params.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(Device.toPixels(91), Device.toPixels(91), Gravity.CENTER_HORIZONTAL);
        frameLayoutParams.topMargin = Device.toPixels(48);
        buttonBackground.addView(button, frameLayoutParams);

        setButtonState();

        // The preference defaults to true, so in the user-choice mode a user who never touched the
        // switch sends their location.
        boolean sendLocation = App.getSharedPreferences().getBoolean("UserSendLocation", true);
        // Location is used when tracking is forced, or when it is the user's choice and the
        // preference is on. In any other mode, updates are not started here.
        boolean useLocation = attendance.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_FORCED ||
                (attendance.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_USER_CHOICE && sendLocation);

        if (useLocation) LocationManager.getInstance().startUpdatingLocation();

        boolean locationAvailable = LocationManager.getInstance().locationServicesAvailable();

        // The switch appears only in the user-choice mode and only when location services are
        // available. Turning it on saves the preference and starts updates, while turning it off
        // only saves the preference.
        if (locationAvailable && attendance.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_USER_CHOICE)
        {
            FrameLayout check = new FrameLayout(getActivity());
            check.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);
            check.setPadding(Device.toPixels(16), 0, Device.toPixels(16), 0);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(45), 0);
            main.addView(check, layoutParams);

            SwitchCompat compat = new SwitchCompat(getActivity());
            compat.setFocusable(false);
            compat.setFocusableInTouchMode(false);
            compat.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
            compat.setChecked(sendLocation);
            compat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // commit writes synchronously, so the next buttonTapped, which re-reads this
                    // key, sees the new value.
                    App.getSharedPreferences().edit().putBoolean("UserSendLocation", isChecked).commit();
                    if (isChecked) LocationManager.getInstance().startUpdatingLocation();
                }
            });
            compat.setText("Send current location");
            compat.setGravity(Gravity.CENTER_VERTICAL);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(45), 0);
            check.addView(compat, layoutParams);
        }

        // The prompt row needs services to be unavailable and the switch row needs them to be
        // available, so the two never appear together.
        if (useLocation && !locationAvailable)
        {
            FrameLayout check = new FrameLayout(getActivity());
            check.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);
            check.setPadding(Device.toPixels(16), 0, Device.toPixels(16), 0);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(45), 0);
            main.addView(check, layoutParams);

            Label label = new Label(getActivity());
            label.setGravity(Gravity.CENTER);
            label.setText("Please enable Location Services");
            label.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);

            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(45), 0);
            check.addView(label, layoutParams);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cancelling the earlier timer keeps a single timer ticking. A cancelled Timer cannot be
        // scheduled again, so a new one is created each time.
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();
        // The task runs immediately and then every 100 ms on the Timer's own thread, and
        // timerTicked moves the work to the main thread.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                timerTicked();
            }
        }, 0, 100);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // No label updates happen while the screen is paused, and onResume starts a fresh timer.
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * When clocked on, the button is a white circle with a main-color ring and highlight text
     * reading "Clock off". Otherwise it is a filled main-color circle with contrast text reading
     * "Clock on". Both states give the background area the same darkest background color.
     */
    private void setButtonState()
    {
        if (attendance.isClockedOn)
        {
            buttonBackground.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(button.getLayoutParams().height / 2);
            drawable.setColor(android.graphics.Color.WHITE);
            drawable.setStroke(Device.toPixels(2), AppData.getWhiteLabelContent().mainColor);
            button.setBackgroundDrawable(drawable);
            button.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
            button.setText("Clock off");
        }
        else
        {
            buttonBackground.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(button.getLayoutParams().height / 2);
            drawable.setColor(AppData.getWhiteLabelContent().mainColor);
            drawable.setStroke(Device.toPixels(2), AppData.getWhiteLabelContent().mainColor);
            button.setBackgroundDrawable(drawable);
            button.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
            button.setText("Clock on");
        }
    }

    /**
     * Shows a loading alert and calls the matching Attendance API with the given location, which
     * may be null. Clock off passes the whole attendance, while clock on passes only
     * scheduleShift, which is null in the ad-hoc case. The flag given to clockOnOffCompleted is
     * true for clock on and false for clock off.
     */
    private void executeClock(Location coordinate)
    {
        if (attendance.isClockedOn)
        {
            AlertView.show(getActivity(), "Clocking off…", AlertView.Mode.LOADING);

            Attendance.clockOff(coordinate, attendance, new EmptyResultHandler()
            {
                @Override
                public void onResult(Exception error)
                {
                    clockOnOffCompleted(false, error);
                }
            });
        }
        else
        {
            AlertView.show(getActivity(), "Clocking on…", AlertView.Mode.LOADING);
            Attendance.clockOn(coordinate, attendance.scheduleShift, new EmptyResultHandler()
            {
                @Override
                public void onResult(Exception error)
                {
                    clockOnOffCompleted(true, error);
                }
            });
        }
    }

    /**
     * Forced tracking always sends the current location, and any mode other than forced or user
     * choice sends none. In the user-choice mode the preference is re-read at tap time, so a
     * switch change made since viewDidLoad takes effect.
     */
    private void buttonTapped()
    {
        if (attendance.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_FORCED)
        {
            executeClock(LocationManager.getInstance().currentLocation());
        }
        else if (attendance.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_USER_CHOICE)
        {
            boolean sendLocation = App.getSharedPreferences().getBoolean("UserSendLocation", true);
            executeClock(sendLocation ? LocationManager.getInstance().currentLocation() : null);
        }
        else
        {
            executeClock(null);
        }
    }

    /**
     * clockOn is true for clock on and false for clock off. It only picks the wording and the
     * analytics event name.
     */
    private void clockOnOffCompleted(final boolean clockOn, Exception error)
    {
        // On error the alert offers OK and "Try again". Index 1 calls buttonTapped, which repeats
        // both the location choice and the API call.
        if (error != null)
        {
            AlertView.show(getActivity(), "An error occurred.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Try again"}, new AlertView.OnButtonTappedListener()
            {
                @Override
                public void onButtonTapped(int index)
                {
                    if (index == 1)
                    {
                        buttonTapped();
                    }
                }
            });
        }
        else
        {
            // The analytics event is named "Clock on" or "Clock off" and carries the timestamp
            // properties from Utils.
            Amplitude.getInstance("Production App").logEvent(String.format("Clock %s", clockOn ? "on" : "off"), Utils.AnalyticsUtils.GetTimestampEventProperties());

            AlertView.show(getActivity(), String.format("Successfully clocked %s.", clockOn ? "on" : "off"), AlertView.Mode.SUCCESS);
            // The success alert is hidden after 1800 ms and the activity is closed after 2000 ms,
            // so the alert goes away before the screen finishes.
            AlertView.hide(getActivity(), 1800);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    close();
                }
            }, 2000);
        }
    }

    /**
     * Called on the Timer thread, so it only forwards the update to the main thread, where views
     * may be changed.
     */
    private void timerTicked()
    {
        Async.doOnMainThread(new Async.Task()
        {
            @Override
            public void execute(Context context)
            {
                updateTimerLabel();
            }
        });
    }

    /**
     * While clocked on, shows the time elapsed since clockedOn as H:MM:SS, and otherwise shows
     * "00:00:00". When the elapsed whole seconds are zero or less, it writes the clock-on time
     * into the description, blanks the label and cancels the timer, so updates stop until the next
     * onResume.
     */
    private void updateTimerLabel()
    {
        if (attendance != null && attendance.isClockedOn)
        {
            // The casts truncate to whole seconds, so 3725999 ms gives 3725.
            int diff = (int) (new Date().millisecondsSinceDate(attendance.clockedOn) / 1000);

            if (diff > 0)
            {
                // secsPastHour holds the seconds left after full hours. For example, 3725 s leaves 125,
                // giving 1 h, 2 min and 5 s, shown as "1:02:05".
                int secsPastHour = diff % 3600;
                // Hours do not wrap at 24, so 90000 s shows as 25:00:00.
                int hours = diff / 3600;
                int mins = secsPastHour / 60;
                int secs = secsPastHour % 60;

                timerLabel.setText(String.format("%d:%02d:%02d", hours, mins, secs));
            }
            else
            {
                // Formats the clock-on time from its hour, minute and second fields, for example
                // 9:05:00.
                description.setText(String.format("You clocked on at %d:%02d:%02d", attendance.clockedOn.getHours(), attendance.clockedOn.getMinutes(), attendance.clockedOn.getSeconds()));
                timerLabel.setText("");

                if (timer != null)
                {
                    timer.cancel();
                    timer.purge();
                }
            }
        }
        else
        {
            timerLabel.setText("00:00:00");
        }
    }

    /**
     * getActivity returns null once the fragment is detached, for example when the delayed close
     * runs after the user has left, and in that case nothing is finished.
     */
    private void close()
    {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
    }
}
