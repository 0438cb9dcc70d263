package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Taps.*;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.libcore.android.models.UserLeave;

import java.util.Calendar;

import org.junit.Test;

public class LeaveTest extends ServerTest
{
    /** Sets the open date-time picker to day (and hour, unless all day) and taps OK. */
    static void pickDate(Calendar day, boolean allDay, int hour)
    {
        View dialog = dialog("All day");
        ((DatePicker) find(dialog, DatePicker.class)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        if (!allDay)
        {
            ((CheckBox) find(dialog, CheckBox.class)).performClick();
            Views.find(dialog, v -> v.hasOnClickListeners() && !(v instanceof Button) && findContaining(v, ":") == v).performClick();
            TimePicker time = (TimePicker) find(dialog, TimePicker.class);
            time.setHour(hour);
            time.setMinute(0);
        }
        press(dialog, "OK");
    }

    static Calendar day(AppController app, int fromToday)
    {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(today(app));
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return day;
    }

    @Test
    public void requestedLeaveShowsOnTheCalendar() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Leave");
        View form = add(app);
        row(form, "20 Days Accrued");
        Calendar tomorrow = day(app, 1);
        click(rowAt(form, 1));
        pickDate(tomorrow, true, 0);
        click(rowAt(form, 3));
        pickDate(tomorrow, false, 17);
        click(rowAt(form, 5));
        View types = dialog("Select type\u2026");
        assertNull(findByText(types, "Unpaid Leave"));
        System.gc(); // the picker keeps its listener
        click(row(find(types, android.widget.ListView.class), v -> findByText(v, "Personal Leave") != null));
        press(rowAt(form, 6), "Add note...");
        run(500);
        ((EditText) find(top(app), EditText.class)).setText("Dentist");
        back(app);
        press(rowAt(form, 6), "Send request");
        dialog("Leave request created.");
        run(1500);
        Calendar until = (Calendar) tomorrow.clone();
        until.set(Calendar.HOUR_OF_DAY, 17);
        assertTrue(UserLeave.all().stream().anyMatch(l -> l.to.toNativeDate().getTime() == until.getTimeInMillis() && "Dentist".equals(l.comments)));
        row(find(top(app), AdapterView.class), v -> findByText(v, "Personal Leave") != null && findByText(v, "Pending") != null);

        menu(app, "Schedule");
        tapDay(app, tomorrow.getTimeInMillis());
        assertNotNull(findContaining(top(app), "Leave requested: Personal Leave"));
    }

    @Test
    public void checksShowTheirAlertsAndReopenTheirPickers()
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Leave");
        View form = add(app);
        press(rowAt(form, 6), "Send request");
        press(dialog("Please select a leave finish date."), "OK");
        pickDate(day(app, -1), true, 0);
        press(rowAt(form, 6), "Send request");
        press(dialog("Please select a leave finish date that's the same or later than the start date."), "OK");
        pickDate(day(app, 0), true, 0);
        press(rowAt(form, 6), "Send request");
        press(dialog("Please select a leave type."), "OK");
        assertNotNull(dialog("Select type\u2026"));
    }

    @Test
    public void cancelARequestAndDeleteWhereAllowed()
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Leave");
        View list = top(app);
        longClick(row(list, "Approved"));
        assertNull(Views.dialogText("Delete this leave?"));
        click(row(list, "Pending"));
        press(rowAt(top(app), 6), "Cancel request");
        dialog("Leave request cancelled.");
        run(1500);
        longClick(row(list, "Declined"));
        press(dialog("Delete this leave?"), "Delete");
        until(() -> ((AdapterView<?>) find(list, AdapterView.class)).getCount() == 1);
        assertNotNull(row(list, "Approved"));
    }
}
