// Stands in for SlideDateTimePicker's dialog (com.github.jjobes.slidedatetimepicker), which no registry serves.
package com.github.jjobes.slidedatetimepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * The picker's dialog: a tab row (date and time modes together), a DatePicker and/or a TimePicker,
 * a divider and the Cancel / OK buttons. The view is a vertical LinearLayout whose last two
 * children are the divider and the buttons; the TimePicker carries the app's R.id.timePicker.
 */
public class SlideDateTimeDialogFragment extends DialogFragment {
    static final String TAG = "slideDateTimeDialogFragment";
    static final String ARG_MODE = "mode";
    static final String ARG_INITIAL_DATE = "initialDate";
    static final String ARG_MIN_DATE = "minDate";
    static final String ARG_INDICATOR_COLOR = "indicatorColor";
    static final String ARG_BACKGROUND_COLOR = "backgroundColor";
    static final String ARG_FONT_COLOR_LIGHT = "fontColorLight";
    static final String ARG_FONT_COLOR_DARK = "fontColorDark";
    static final String ARG_FONT_COLOR_BUTTON = "fontColorButton";
    private static final String STATE_DATE = "date";

    // static, as in the original, so it survives the fragment being recreated
    static SlideDateTimeListener listener;

    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView dateTab;
    private TextView timeTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        SlideDateTimePicker.Mode mode = (SlideDateTimePicker.Mode) args.getSerializable(ARG_MODE);
        int backgroundColor = args.getInt(ARG_BACKGROUND_COLOR);
        int fontColorLight = args.getInt(ARG_FONT_COLOR_LIGHT);
        int fontColorButton = args.getInt(ARG_FONT_COLOR_BUTTON);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(savedInstanceState != null
                ? savedInstanceState.getLong(STATE_DATE) : args.getLong(ARG_INITIAL_DATE));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (backgroundColor != 0) {
            root.setBackgroundColor(backgroundColor);
        }

        if (mode == SlideDateTimePicker.Mode.DATE_TIME) {
            LinearLayout tabs = new LinearLayout(context);
            dateTab = addTab(tabs, true);
            timeTab = addTab(tabs, false);
            root.addView(tabs, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The date and time pages sit in a plain FrameLayout and change only when a tab is tapped
        // in showPage; the library's dialog puts them in a ViewPager that also slides between them
        // on a swipe.
        FrameLayout pages = new FrameLayout(context);
        root.addView(pages, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mode != SlideDateTimePicker.Mode.TIME) {
            datePicker = new DatePicker(context);
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), (view, year, month, day) -> updateTabs());
            // after init, so a start before the minimum is moved up to it
            if (args.containsKey(ARG_MIN_DATE)) {
                datePicker.setMinDate(args.getLong(ARG_MIN_DATE));
            }
            pages.addView(datePicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        if (mode != SlideDateTimePicker.Mode.DATE) {
            timePicker = new TimePicker(context);
            timePicker.setId(context.getResources().getIdentifier("timePicker", "id", context.getPackageName()));
            timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener((view, hour, minute) -> updateTabs());
            pages.addView(timePicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        if (dateTab != null) {
            showPage(true);
        }

        View divider = new View(context);
        divider.setBackgroundColor(fontColorLight != 0 ? fontColorLight : Color.LTGRAY);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = addButton(buttons, "Cancel", fontColorButton);
        Button okButton = addButton(buttons, "OK", fontColorButton);
        cancelButton.setOnClickListener(v -> getDialog().cancel());
        okButton.setOnClickListener(v -> {
            Date date = pickedDate();
            dismiss();
            listener.onDateTimeSet(date);
        });
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendar != null) {
            outState.putLong(STATE_DATE, pickedDate().getTime());
        }
    }

    // Cancel button, back key and taps outside
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDateTimeCancel();
    }

    // The initial date with the pickers' fields put in; seconds stay as they were.
    private Date pickedDate() {
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        return calendar.getTime();
    }

    private TextView addTab(LinearLayout tabs, final boolean date) {
        TextView tab = new TextView(getActivity());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(16);
        tab.setPadding(0, dp(12), 0, dp(12));
        tab.setOnClickListener(v -> showPage(date));
        tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return tab;
    }

    private Button addButton(LinearLayout buttons, String text, int color) {
        Button button = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (color != 0) {
            button.setTextColor(color);
        }
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    // DATE_TIME only: one picker at a time, its tab underlined and in the dark font colour
    private void showPage(boolean date) {
        Bundle args = getArguments();
        int fontColorLight = args.getInt(ARG_FONT_COLOR_LIGHT);
        int fontColorDark = args.getInt(ARG_FONT_COLOR_DARK);

        datePicker.setVisibility(date ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(date ? View.GONE : View.VISIBLE);
        dateTab.setBackground(date ? indicator(args.getInt(ARG_INDICATOR_COLOR)) : null);
        timeTab.setBackground(date ? null : indicator(args.getInt(ARG_INDICATOR_COLOR)));
        if (fontColorLight != 0 && fontColorDark != 0) {
            dateTab.setTextColor(date ? fontColorDark : fontColorLight);
            timeTab.setTextColor(date ? fontColorLight : fontColorDark);
        }
        updateTabs();
    }

    private void updateTabs() {
        if (dateTab == null) {
            return;
        }
        Date date = pickedDate();
        dateTab.setText(DateFormat.format("EEE, MMM d", date));
        timeTab.setText(DateFormat.getTimeFormat(getActivity()).format(date));
    }

    // a line along the bottom edge: a stroked rectangle with its other three sides pushed outside
    private Drawable indicator(int color) {
        int width = dp(3);
        GradientDrawable line = new GradientDrawable();
        line.setStroke(width, color);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{line});
        drawable.setLayerInset(0, -width, -width, -width, 0);
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
