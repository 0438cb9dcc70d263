/*
 * Shows a dialog where the user picks a start and an end time of day in quarter-hour steps, and
 * hands both to a listener as seconds since midnight when the apply button is pressed. The
 * factories store the initial times, limits, header and button text in the arguments bundle.
 * onCreateView builds the views, reads those arguments back, applies default times clamped to the
 * limits, and then applies the passed times. The fragment is the picker's data source and
 * delegate, so wheel rows map to times through getStartTime, getEndTime and setTime, and each
 * wheel turn is corrected in pickerViewDidSelectRow.
 */
package com.selronia.employeeapp.android.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AppData;

import java.util.Calendar;

import net.velbeza.android.utilities.Device;

public class TimeSpanPicker extends DialogFragment implements PickerView.DataSource, PickerView.Delegate {

    /**
     * Both values are seconds since midnight, read from the wheels at the moment apply is pressed.
     */
    public interface Listener {
        void onTimeSpanSelected(double startTime, double endTime);
    }

    private PickerView picker;
    private LinearLayout layout;
    private View headerView;
    /**
     * Set by the caller after creation; cancel never calls it.
     */
    public Listener listener;

    /**
     * Seconds since midnight; the start wheel is clamped up to minimumTime and the end wheel down
     * to maximumTime.
     */
    private double minimumTime;
    private double maximumTime;
    /**
     * These hold the values passed in the arguments, not the live selection, which is read from
     * the picker.
     */
    private double startTime;
    private double endTime;
    private String headerText;

    /**
     * Double.MIN_VALUE and Double.MAX_VALUE act as "not set" markers, so the 09:00–17:30 defaults
     * stay selected.
     */
    public static TimeSpanPicker newInstance() {
        return newInstance(Double.MIN_VALUE, Double.MAX_VALUE);
    }

    /**
     * Limits of 0 and 0 allow the full day, because onCreateView turns a maximum of 0 into 86400.
     */
    public static TimeSpanPicker newInstance(double startTime, double endTime) {
        return TimeSpanPicker.newInstance(startTime, endTime, 0, 0, null);
    }

    public static TimeSpanPicker newInstance(double startTime, double endTime, double minimumTime, double maximumTime, String headerText) {
        return TimeSpanPicker.newInstance(startTime, endTime, minimumTime, maximumTime, headerText, null);
    }

    /**
     * Null strings are left out of the bundle, so the getString defaults in onCreateView apply: no
     * header label, and "Done" on the button.
     */
    public static TimeSpanPicker newInstance(double startTime, double endTime, double minimumTime, double maximumTime, String headerText, String applyButtonText) {
        TimeSpanPicker fragment = new TimeSpanPicker();
        Bundle args = new Bundle();
        args.putDouble("startTime", startTime);
        args.putDouble("endTime", endTime);
        args.putDouble("minimumTime", minimumTime);
        args.putDouble("maximumTime", maximumTime);

        if (headerText != null) {
            args.putString("headerText", headerText);
        }

        if (applyButtonText != null) {
            args.putString("applyButtonText", applyButtonText);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        headerText = getArguments().getString("headerText", null);

        if (headerView != null) {
            layout.addView(headerView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        }

        if (headerText != null) {
            Label headerLabel = new Label(getContext());
            headerLabel.setText(headerText);
            headerLabel.setTextSize(18);
            headerLabel.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
            headerLabel.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
            headerLabel.setPadding(Device.toPixels(8), Device.toPixels(8), 0, Device.toPixels(8));
            // Inserting at index 0 after the header view places the label above it.
            layout.addView(headerLabel, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        }

        FrameLayout pickerContainer = new FrameLayout(getActivity());

        layout.addView(pickerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        picker = new PickerView(getActivity());
        picker.setDataSource(this);
        picker.setDelegate(this);
        picker.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        pickerContainer.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setTime((int) startTime, 0);
        setTime((int) endTime, 1);

        LinearLayout buttonContainer = new LinearLayout(getActivity());
        layout.addView(buttonContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        Button cancelButton = new Button(getActivity());
        cancelButton.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
        cancelButton.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSpanPicker.this.dismiss();
            }
        });
        Button applyButton = new Button(getActivity());
        applyButton.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
        applyButton.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        applyButton.setText(getArguments().getString("applyButtonText", "Done"));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeSpanSelected(TimeSpanPicker.this.getStartTime(), TimeSpanPicker.this.getEndTime());
                }

                TimeSpanPicker.this.dismiss();
            }
        });

        // Each button gets weight 1 and zero width, so apply on the left and cancel on the right
        // split the row evenly.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttonContainer.addView(applyButton, buttonLayoutParams);

        buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttonLayoutParams.gravity = Gravity.RIGHT;
        buttonContainer.addView(cancelButton, buttonLayoutParams);

        minimumTime = getArguments().getDouble("minimumTime");
        maximumTime = getArguments().getDouble("maximumTime");

        // The shorter factories pass 0 for the maximum, so 0 means no upper limit; a minimum of 0
        // already means midnight.
        if (maximumTime == 0) {
            // seconds in a day
            maximumTime = 86400.0;
        }

        // The defaults are applied first, so a sentinel start or end keeps its default value.
        reset();

        startTime = getArguments().getDouble("startTime");
        endTime = getArguments().getDouble("endTime");

        // Double.MIN_VALUE is the smallest positive double, so a real start of 0 (midnight) is
        // still applied.
        if (startTime != Double.MIN_VALUE) {
            this.setStartTime(startTime);
        }

        if (endTime != Double.MAX_VALUE) {
            this.setEndTime(endTime);
        }

        return layout;
    }

    /**
     * If the view is not built yet, the header is only stored, and onCreateView inserts it later.
     * Otherwise the old header is detached and the new one placed at the top.
     */
    public void setHeaderView(View view) {
        if (headerView != null) {
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
        }

        if (view != null && layout != null) {
            layout.addView(view, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        }

        headerView = view;
    }

    private void reset() {
        // 09:00 and 17:30 in seconds
        double default_start_time = 32400.0;
        double default_end_time = 63000.0;

        // Only the side facing each limit is clamped. For example, with minimumTime 36000 the
        // default start becomes 10:00.
        default_start_time = Math.max(default_start_time, minimumTime);
        default_end_time = Math.min(default_end_time, maximumTime);

        setStartTime(default_start_time);
        setEndTime(default_end_time);
    }

    /**
     * Start row r means r quarter hours, so row 36 gives 36 × 900 = 32400, which is 09:00.
     */
    public double getStartTime() {
        return picker.getSelectedRow(0) * 15 * 60;
    }

    public void setStartTime(double time) {
        setTime((int) time, 0);
    }

    /**
     * End rows are shifted by one quarter, so row 69 gives (69 × 15 + 15) × 60 = 63000, which is
     * 17:30, and the last row, 95, is 24:00.
     */
    public double getEndTime() {
        return (picker.getSelectedRow(2) * 15 + 15) * 60;
    }

    public void setEndTime(double time) {
        setTime((int) time, 2);
    }

    private void setTime(int timeInSeconds, int component) {

        if (component == 0) {
            if (timeInSeconds < minimumTime) {
                timeInSeconds = (int) minimumTime;
            }
        }

        if (component == 2) {
            if (timeInSeconds > maximumTime) {
                timeInSeconds = (int) maximumTime;
            }
        }

        // Integer division drops any leftover seconds within the minute.
        int hour = timeInSeconds / 60 / 60;
        int minutes = timeInSeconds - (hour * 60 * 60);
        minutes = minutes / 60;

        // Rounds to the nearest quarter: 7 minutes gives 0, 8 gives 1, and 53 gives 4, which lands
        // on the next hour's first row.
        minutes = Math.round(minutes / 15.0f);

        // The end wheel subtracts one row for its one-quarter offset. For example, 63000 gives
        // hour 17 and quarter 2, so row 70 on the start wheel or row 69 on the end wheel.
        picker.selectRow(hour * 4 + minutes - (component == 2 ? 1 : 0), component);
    }

    @Override
    public int numberOfComponents(PickerView pickerView) {
        return 3;
    }

    @Override
    public int numberOfRowsInComponent(PickerView pickerView, int component) {
        // 96 quarter-hour rows for the start and end wheels; the middle wheel is a single
        // separator row.
        return (component != 1) ? 24 * 4 : 1;
    }

    @Override
    public String titleForRowInComponent(PickerView pickerView, int row, int component) {
        if (component == 1) {
            return "-";
        } else {
            // The end wheel adds 900 seconds, so its row 0 reads 00:15.
            return stringForTime(row * 15.0 * 60.0 + (component == 2 ? (15.0 * 60.0) : 0.0));
        }
    }

    /**
     * Keeps start at least one quarter hour before end and within the limits, comparing the
     * wheels as they stand after the turn.
     */
    @Override
    public void pickerViewDidSelectRow(PickerView pickerView, int row, int component) {
        if (component == 0) {
            // The minimum is enforced before the ordering check, so if the two conflict, staying
            // before the end wins.
            if (getStartTime() < minimumTime) {
                setStartTime(minimumTime);
            }

            if (getStartTime() >= getEndTime()) {
                // For example, with the end at 10:00 and the start turned to 10:00 or later, the
                // start moves back to 09:45.
                setStartTime(getEndTime() - 15 * 60);
            }
        }

        if (component == 2) {
            if (getEndTime() <= getStartTime()) {
                setEndTime(getStartTime() + 15 * 60);
            }

            // The maximum is checked last, so it wins over the quarter-hour gap after start.
            if (getEndTime() > maximumTime) {
                setEndTime(maximumTime);
            }
        }
    }

    /**
     * Formats seconds since midnight as today's time, using the date library's medium time format.
     */
    static public String stringForTime(Double time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date().dateAtStartOfDay().toNativeDate());
        // Calendar is lenient by default, so a seconds value above 59 rolls over into minutes and
        // hours; 63000 becomes 17:30 and 86400 the next midnight.
        calendar.set(Calendar.SECOND, time.intValue());

        return new Date(calendar.getTime()).mediumTimeString();
    }
}
