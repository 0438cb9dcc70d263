/*
 * Covers requesting, validating, cancelling and deleting leave through the leave form. pickDate
 * fills the date-time dialog that each date row opens. day builds a Calendar relative to today
 * from the library Date's start of day. The form is addressed by row position: rows 1 and 3 open
 * the start and finish pickers, row 5 the type list, and row 6 holds the note and action buttons.
 * A change to the form's row order therefore breaks these tests.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.findContaining;
import static com.selronia.employeeapp.android.Views.longPressRow;
import static com.selronia.employeeapp.android.Views.press;
import static com.selronia.employeeapp.android.Views.row;
import static com.selronia.employeeapp.android.Views.rowAt;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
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
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.UserLeave;

import java.util.Calendar;

import org.junit.Test;

public class LeaveTest extends ServerTest
{
    /** Sets the open date-time picker to day (and hour, unless all day) and taps OK. */
    static void pickDate(Calendar day, boolean allDay, int hour)
    {
        // The dialog is found by its All day text, which also confirms that the picker is open.
        View dialog = awaitDialog("All day");
        // Calendar months and DatePicker's month argument are both zero-based, so the value passes
        // through unchanged.
        find(dialog, DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        if (!allDay)
        {
            // For a timed pick, the All day checkbox is clicked first and then the time display is
            // opened.
            find(dialog, CheckBox.class).performClick();
            // The time display is the clickable view, not a Button, whose own text contains a
            // colon. Requiring findContaining to return v itself excludes parents that merely
            // contain such a text.
            find(dialog, v -> v.hasOnClickListeners() && !(v instanceof Button) && findContaining(v, ":") == v).performClick();
            TimePicker time = find(dialog, TimePicker.class);
            // Minutes are zeroed so the finish lands exactly on the hour that is checked later,
            // for example 17:00 tomorrow.
            time.setHour(hour);
            time.setMinute(0);
        }
        press(dialog, "OK");
    }

    /** The start of the day this many days from today. */
    static Calendar day(int fromToday)
    {
        Calendar day = Calendar.getInstance();
        // Counting from the library's start of day makes day(1) midnight tomorrow, with no time of
        // day carried over from now.
        day.setTime(new Date().dateAtStartOfDay().addDays(fromToday).toNativeDate());
        return day;
    }

    /**
     * Requests leave for tomorrow with an all-day start and a 17:00 finish. It checks that Unpaid
     * Leave is not offered, adds a note and sends. It then looks for the stored leave, a Pending
     * row in the list and the calendar header for that day.
     */
    @Test
    public void requestedLeaveShowsOnTheCalendar() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Leave");
        View form = tapAddButton(app);
        assertNotNull(row(form, "20 Days Accrued"));
        Calendar tomorrow = day(1);
        tapRow(rowAt(form, 1));
        pickDate(tomorrow, true, 0);
        tapRow(rowAt(form, 3));
        pickDate(tomorrow, false, 17);
        tapRow(rowAt(form, 5));
        View types = awaitDialog("Select type\u2026");
        assertNull(findByText(types, "Unpaid Leave"));
        System.gc(); // the picker keeps its listener
        tapRow(row(types, "Personal Leave"));
        press(rowAt(form, 6), "Add note...");
        letTimePass(500);
        find(topScreen(app), EditText.class).setText("Dentist");
        tapBackArrow(app);
        press(rowAt(form, 6), "Send request");
        awaitDialog("Leave request created.");
        letTimePass(1500);
        // The expected finish is tomorrow's midnight plus 17 hours, compared in milliseconds with
        // the stored leave's to date.
        Calendar until = (Calendar) tomorrow.clone();
        until.set(Calendar.HOUR_OF_DAY, 17);
        assertTrue(UserLeave.all().stream().anyMatch(l -> l.to.toNativeDate().getTime() == until.getTimeInMillis() && "Dentist".equals(l.comments)));
        // Waits for the form to be replaced by a screen that has a row showing both the type and
        // Pending.
        awaitAsTimePasses(() -> topScreen(app) != form && row(topScreen(app), v -> findByText(v, "Personal Leave") != null && findByText(v, "Pending") != null) != null);

        tapMenu(app, "Schedule");
        Date date = new Date(tomorrow.getTimeInMillis());
        // The day cache fills asynchronously, so the check repeats until that day's header text
        // starts with the leave notice.
        awaitAsTimePasses(() -> CalendarDay.cache().get(date) != null && CalendarDay.cache().get(date).headerText.startsWith("Leave requested"));
        assertNotNull(findContaining(openDay(app, date).getView(), "Leave requested: Personal Leave"));
    }

    /**
     * Sends the form while incomplete to walk the checks in order: a missing finish date, a finish
     * before the start, then a missing type. Each alert is followed by the matching picker after
     * OK.
     */
    @Test
    public void checksShowTheirAlertsAndReopenTheirPickers()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Leave");
        View form = tapAddButton(app);
        press(rowAt(form, 6), "Send request");
        press(awaitDialog("Please select a leave finish date."), "OK");
        // Yesterday as the finish date falls before the start, which triggers the second check.
        pickDate(day(-1), true, 0);
        press(rowAt(form, 6), "Send request");
        press(awaitDialog("Please select a leave finish date that's the same or later than the start date."), "OK");
        DatePicker reopened = find(awaitDialog("All day"), DatePicker.class);
        assertEquals(day(0).get(Calendar.DAY_OF_MONTH), reopened.getDayOfMonth()); // on the start date, not the rejected finish
        pickDate(day(0), true, 0);
        press(rowAt(form, 6), "Send request");
        press(awaitDialog("Please select a leave type."), "OK");
        assertNotNull(awaitDialog("Select type\u2026"));
    }

    /**
     * Long-pressing the approved row offers no delete. The pending request is cancelled from its
     * detail screen and the declined one is deleted, leaving only the approved row.
     */
    @Test
    public void cancelARequestAndDeleteWhereAllowed()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Leave");
        View list = topScreen(app);
        longPressRow(row(list, "Approved"));
        assertNull(dialogText("Delete this leave?"));
        tapRow(row(list, "Pending"));
        press(rowAt(topScreen(app), 6), "Cancel request");
        awaitDialog("Leave request cancelled.");
        // The list must be back on top and down to two rows after the cancel, and down to one
        // after the delete below.
        awaitAsTimePasses(() -> topScreen(app) == list && find(list, AdapterView.class).getCount() == 2);
        longPressRow(row(list, "Declined"));
        press(awaitDialog("Delete this leave?"), "Delete");
        awaitAsTimePasses(() -> find(list, AdapterView.class).getCount() == 1);
        assertNotNull(row(list, "Approved"));
    }
}
