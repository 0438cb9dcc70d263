// Stands in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker), which no registry serves.
package com.github.jjobes.slidedatetimepicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.Date;

public class SlideDateTimePicker {
    public enum Mode {
        DATE, TIME, DATE_TIME
    }

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Mode mode = Mode.DATE_TIME;
    private Date initialDate;
    private Date minDate;
    // 0 leaves the theme's colour
    private int indicatorColor;
    private int backgroundColor;
    private int fontColorLight;
    private int fontColorDark;
    private int fontColorButton;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    // Shows the dialog and returns its fragment. With no initial date it opens on now.
    public DialogFragment show() {
        // Here show makes no listener check: a picker built without setListener still opens, and
        // the null listener only fails once OK or Cancel reaches it. The library's show throws
        // NullPointerException at once instead.
        Bundle args = new Bundle();
        args.putSerializable(SlideDateTimeDialogFragment.ARG_MODE, mode);
        args.putLong(SlideDateTimeDialogFragment.ARG_INITIAL_DATE,
                (initialDate != null ? initialDate : new Date()).getTime());
        if (minDate != null) {
            args.putLong(SlideDateTimeDialogFragment.ARG_MIN_DATE, minDate.getTime());
        }
        args.putInt(SlideDateTimeDialogFragment.ARG_INDICATOR_COLOR, indicatorColor);
        args.putInt(SlideDateTimeDialogFragment.ARG_BACKGROUND_COLOR, backgroundColor);
        args.putInt(SlideDateTimeDialogFragment.ARG_FONT_COLOR_LIGHT, fontColorLight);
        args.putInt(SlideDateTimeDialogFragment.ARG_FONT_COLOR_DARK, fontColorDark);
        args.putInt(SlideDateTimeDialogFragment.ARG_FONT_COLOR_BUTTON, fontColorButton);

        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        fragment.setArguments(args);
        SlideDateTimeDialogFragment.listener = listener;
        fragment.show(fragmentManager, SlideDateTimeDialogFragment.TAG);
        return fragment;
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setMode(Mode mode) {
            picker.mode = mode;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            picker.minDate = minDate;
            return this;
        }

        public Builder setIndicatorColor(int indicatorColor) {
            picker.indicatorColor = indicatorColor;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            picker.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setFontColorLight(int fontColorLight) {
            picker.fontColorLight = fontColorLight;
            return this;
        }

        public Builder setFontColorDark(int fontColorDark) {
            picker.fontColorDark = fontColorDark;
            return this;
        }

        public Builder setFontColorButton(int fontColorButton) {
            picker.fontColorButton = fontColorButton;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }
}
