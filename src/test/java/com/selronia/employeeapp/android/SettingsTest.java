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
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.FullScreenWebViewController;
import com.selronia.employeeapp.android.controllers.LaunchController;
import com.selronia.employeeapp.android.controllers.MultilineTextInputController;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Preference;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest extends ServerTest
{
    static View top(AppController app)
    {
        return app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content).getView();
    }

    /** Sets the picker that the row opened and taps OK. */
    static void pick(AppController app, String row, int year, int month, int day, int hour, int minute)
    {
        tapRow(top(app), row);
        await(() -> app.getSupportFragmentManager().findFragmentByTag("slideDateTimeDialogFragment") != null);
        View picker = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("slideDateTimeDialogFragment")).getView();
        DatePicker date = (DatePicker) find(picker, v -> v instanceof DatePicker);
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
        if (year > 0) date.updateDate(year, month - 1, day);
        if (hour >= 0) { time.setCurrentHour(hour); time.setCurrentMinute(minute); }
        findByText(picker, "OK").performClick();
    }

    @Test
    public void eachSettingIsEditedAndSavedToTheServer()
    {
        AppController app = signIn("alex", "alex123");
        findByText(NotificationsTest.openNotifications(app), "Settings").performClick();
        await(() -> findByText(top(app), "Email me my notifications") != null);

        tapRow(top(app), "Email me my notifications");
        ((EditText) find(top(app), v -> v instanceof EditText && "2".contentEquals(((EditText) v).getText()))).setText("4");
        ((EditText) find(top(app), v -> v instanceof EditText && "12.5".contentEquals(((EditText) v).getText()))).setText("7.5");
        tapRow(top(app), "Note to my manager");
        await(() -> app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content) instanceof MultilineTextInputController);
        ((TextView) find(top(app), v -> v instanceof com.selronia.employeeapp.android.views.TextView)).setText("  Weekday evenings only.  ");
        app.onBackPressed();
        await(() -> findByText(top(app), "Weekday evenings only.") != null);
        pick(app, "Review my availability on", 2026, 4, 10, -1, 0);
        pick(app, "Daily reminder at", 0, 0, 0, 7, 45);
        pick(app, "No offers until", 2026, 2, 1, 20, 15);
        tapRow(top(app), "First day of the week");
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        days.performItemClick(days.getChildAt(0), 0, 0);
        assertNotNull(findByText(top(app), "Sunday"));

        findByText(root(app), "SAVE").performClick();
        await(() -> dialogText("Settings saved.") != null);

        boolean[] done = {false};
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
        assertNotNull(findByText(top(app), "App version"));
    }

    @Test
    public void pushRegistrationIsSentAtSignInAndShownInSettings()
    {
        AppController app = signIn("alex", "alex123");
        String registration = PushNotificationManager.getInstance().getRegistrationID();
        assertNotNull(registration);
        assertEquals(registration, server.deviceToken(1001));

        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> findByText(menu, "Settings") != null);
        tapRow(menu, "Settings");
        await(() -> top(app) != null && findByText(top(app), registration) != null);
        tapRow(top(app), "Firebase registration");
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(registration, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webSignInRegistersThePushTokenAfterwards() throws Exception
    {
        LaunchController launch = launch();
        enterUrl(launch, url() + "/sso");
        FullScreenWebViewController web = opened(FullScreenWebViewController.class);
        WebView page = (WebView) find(root(web), v -> v instanceof WebView);
        HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write("Username=jordan&Password=jordan123".getBytes());
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", post.getHeaderField("Location"));
        shadowOf(launch).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        presented();
        assertNotNull(server.deviceToken(1003));
        assertEquals(PushNotificationManager.getInstance().getRegistrationID(), server.deviceToken(1003));
    }
}
