/*
 * Signs in through the form and edits setting rows of several kinds: a toggle, number fields,
 * multiline text, date and time pickers and a list choice. It then saves, reloads the preferences
 * from the server and checks what was stored. Two further tests check that the push registration
 * ID reaches the server, keyed by user ID, at password and web sign-in, and that Settings shows
 * the ID and shares it.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.MultilineTextInputController;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Preference;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A tall screen, so rows far down the settings list are laid out and can be found without
 * scrolling.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest extends ServerTest
{
    /** Sets the picker that the row opened and taps OK. */
    static void pick(AppController app, String row, int year, int month, int day, int hour, int minute)
    {
        // Each date or time row opens its picker as a dialog fragment with this tag, and the wait
        // covers the fragment's creation.
        tapRow(topScreen(app), row);
        await(() -> app.getSupportFragmentManager().findFragmentByTag("slideDateTimeDialogFragment") != null);
        View picker = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("slideDateTimeDialogFragment")).getView();
        DatePicker date = find(picker, DatePicker.class);
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
        // A year of 0 or less leaves the date alone and a negative hour leaves the time alone, so
        // one call sets either or both. The month is 1-based here and 0-based in DatePicker, hence
        // month - 1.
        if (year > 0) date.updateDate(year, month - 1, day);
        if (hour >= 0) { time.setCurrentHour(hour); time.setCurrentMinute(minute); }
        findByText(picker, "OK").performClick();
    }

    @Test
    public void eachSettingIsEditedAndSavedToTheServer()
    {
        AppController app = signIn("alex", "alex123");
        // Here Settings is reached from the notifications screen; the push test below reaches it
        // from the menu.
        findByText(NotificationsTest.openNotifications(app), "Settings").performClick();
        await(() -> findByText(topScreen(app), "Email me my notifications") != null);

        // The tap flips the toggle to the false checked below. The two number fields are found by
        // their loaded values, 2 and 12.5, and are changed to 4 and 7.5.
        tapRow(topScreen(app), "Email me my notifications");
        ((EditText) find(topScreen(app), v -> v instanceof EditText && "2".contentEquals(((EditText) v).getText()))).setText("4");
        ((EditText) find(topScreen(app), v -> v instanceof EditText && "12.5".contentEquals(((EditText) v).getText()))).setText("7.5");
        tapRow(topScreen(app), "Note to my manager");
        // The note opens its own editor screen, and back returns to settings with the text.
        await(() -> topController(app) instanceof MultilineTextInputController);
        ((TextView) find(topScreen(app), com.selronia.employeeapp.android.views.TextView.class)).setText("  Weekday evenings only.  ");
        app.onBackPressed();
        await(() -> findByText(topScreen(app), "Weekday evenings only.") != null);
        pick(app, "Review my availability on", 2026, 4, 10, -1, 0);
        // Year 0 skips the date, so only the time is set; it is stored on 1900-01-01, as asserted
        // below.
        pick(app, "Daily reminder at", 0, 0, 0, 7, 45);
        pick(app, "No offers until", 2026, 2, 1, 20, 15);
        tapRow(topScreen(app), "First day of the week");
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        days.performItemClick(days.getChildAt(0), 0, 0);
        assertNotNull(findByText(topScreen(app), "Sunday"));

        findByText(root(app), "SAVE").performClick();
        await(() -> dialogText("Settings saved.") != null);

        boolean[] done = {false};
        // Reloads the app data from the server, so the assertions read what the save stored rather
        // than the edited screen. done turns true only on success.
        AppData.refresh(error -> done[0] = error == null);
        await(() -> done[0]);
        Map<String, String> saved = new HashMap<>();
        for (Preference p : Preference.all())
            saved.put(p.description, p.currentValue instanceof Date ? ((Date) p.currentValue).iso8601DateTimeStringForWorkingTimezone() : String.valueOf(p.currentValue));
        assertEquals("false", saved.get("Email me my notifications"));
        assertEquals("4", saved.get("Remind me before a shift (hours)"));
        assertEquals("7.5", saved.get("Furthest I will travel (km)"));
        assertEquals("Weekday evenings only.", saved.get("Note to my manager"));
        assertEquals("2026-04-10T00:00:00", saved.get("Review my availability on"));
        assertEquals("1900-01-01T07:45:00", saved.get("Daily reminder at"));
        assertEquals("2026-02-01T20:15:00", saved.get("No offers until"));
        assertEquals("0", saved.get("First day of the week"));
        assertNotNull(findByText(topScreen(app), "App version"));
    }

    @Test
    public void pushRegistrationIsSentAtSignInAndShownInSettings()
    {
        AppController app = signIn("alex", "alex123");
        String registration = PushNotificationManager.getInstance().getRegistrationID();
        assertNotNull(registration);
        // The server keeps the token by user ID, and 1001 is the password sign-in's user.
        assertEquals(registration, server.deviceToken(1001));

        tapMenu(app, "Settings");
        await(() -> findByText(topScreen(app), registration) != null);
        tapRow(topScreen(app), "Firebase registration");
        // Tapping the row starts a chooser whose wrapped intent carries the ID as its text.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(registration, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webSignInRegistersThePushTokenAfterwards() throws Exception
    {
        webSignIn();
        // The web sign-in's user is 1003, and the token still reaches the server after the
        // redirect path.
        assertNotNull(server.deviceToken(1003));
        assertEquals(PushNotificationManager.getInstance().getRegistrationID(), server.deviceToken(1003));
    }
}
