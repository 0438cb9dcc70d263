// Stands in for SlideDateTimePicker's listener (com.github.jjobes.slidedatetimepicker), which no registry serves.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    // called when the dialog is cancelled; nothing by default
    public void onDateTimeCancel() {
    }
}
