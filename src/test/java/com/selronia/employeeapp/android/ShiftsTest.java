/*
 * Drives offered shifts, shift swaps and go-home-early or overtime adjustments through the app's
 * screens against the test server. Each test signs in as user 1001 through the form, then taps
 * menus, rows and dialogs. It waits with awaitAsTimePasses because these screens act after delays.
 * A colleague's actions are played over plain HTTP by sam, which authenticates once per test and
 * sends the token on every later call. applyForAdjustment and requestSwap create records through
 * the app's own models, as another session would. Dates are counted from today, so date and at
 * build the texts each assertion expects.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.latestDialog;
import static com.selronia.employeeapp.android.Views.longPressRow;
import static com.selronia.employeeapp.android.Views.press;
import static com.selronia.employeeapp.android.Views.row;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selronia.employeeapp.android.controllers.AdvertisedAdjustmentsController;
import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.OfferedShiftsAcceptController;
import com.selronia.employeeapp.android.controllers.ScheduleDayController;
import com.selronia.employeeapp.android.controllers.ShiftSwapOfferController;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AdvertisedAdjustmentApplication;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Issue 6: offered shifts, shift swaps, go home early / overtime, against the stand-in server. */
public class ShiftsTest extends ServerTest
{
    /** Sam's shift on day 3 for alex's on day 2. */
    static final String SAMS_SWAP = "{\"ShiftSwapID\":0,\"UserID\":1002,\"SwapType\":1,\"ScheduleShiftID\":2101,\"Invites\":[{\"UserID\":1001,\"ScheduleShiftID\":2002}]}";

    @Test
    public void offeredShiftIsAcceptedOnceItsMandatoryTermIsOn()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Offered shifts");
        chooseRow(app, shiftText(8, 10, 18), false);
        awaitAsTimePasses(() -> topController(app) instanceof OfferedShiftsAcceptController && topScreen(app) != null);
        ImageView accept = (ImageView) find(topScreen(app), v -> v instanceof ImageView && v.hasOnClickListeners());
        // Ticking only the stay-back term must leave accept disabled; the full-shift term is the
        // one that enables it.
        tap(app, "I can stay back for close");
        assertFalse(accept.isEnabled());
        tap(app, "I can work the full shift");
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Waits until the accepted day-8 offer has left the list while the day-11 offer still
        // shows, so only the chosen offer was taken.
        awaitAsTimePasses(() -> shown(app, shiftText(8, 10, 18)) == null && shown(app, shiftText(11, 12, 16)) != null);
        assertEquals("Shift booked", CalendarDay.cache().get(date(8)).headerText);
    }

    @Test
    public void offersAreAnsweredByLongPressAndFromTheirDay()
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, date(8));
        pressDayButton(app, "Accept/decline");
        awaitAsTimePasses(() -> topController(app) instanceof OfferedShiftsAcceptController && topScreen(app) != null);
        // With no term chosen, accept stays disabled, as the previous test shows, so the enabled
        // clickable image is the decline one.
        find(topScreen(app), v -> v instanceof ImageView && v.hasOnClickListeners() && v.isEnabled()).performClick(); // decline
        awaitAsTimePasses(() -> topController(app) instanceof ScheduleDayController && shown(app, "Accept/decline") == null); // the day reloaded without the offer

        tapMenu(app, "Offered shifts");
        // A long press answers the day-11 offer from a dialog instead of opening the accept
        // screen.
        chooseRow(app, shiftText(11, 12, 16), true);
        press(awaitDialog("Accept"), "Accept");
        awaitAsTimePasses(() -> shown(app, "No shifts available") != null);
        List<List<Shift>> booked = new ArrayList<>();
        // Reloads day 11 through the model, so the booking is checked from the server; the
        // callback's error is ignored and only the first shift is read.
        Shift.load(date(11), (shifts, e) -> booked.add(shifts));
        awaitAsTimePasses(() -> booked.size() > 0);
        assertEquals(1, booked.get(0).get(0).allocationStatus);

        server.stop(); // a load that fails says so
        // Opening the menu again starts a fresh load, which now fails and must raise the dialog.
        tapMenu(app, "Offered shifts");
        awaitAsTimePasses(() -> dialogText("Failed to load offered shifts.") != null);
    }

    @Test
    public void swapRequestInvitesTheColleagueChosenOnAnotherDate() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, date(2));
        pressDayButton(app, "Swap shift");
        awaitAsTimePasses(() -> dialogText("No shift swaps available for " + date(2).longDateString() + ".") != null);
        // Request Swap stays disabled while no swap is listed to choose.
        assertFalse(shown(app, "Request Swap").isEnabled());
        press(awaitDialog("Try new date"), "Try new date");
        pickDate(3);
        awaitAsTimePasses(() -> row(topScreen(app), "Sam Taylor") != null && row(topScreen(app), "Select all") != null);
        press(topScreen(app), "Select all");
        tap(app, "Request Swap");
        awaitAsTimePasses(() -> dialogText("Shift swap request submitted.") != null);
        // Reads the colleague's swap list over HTTP, where the new request shows with its invite
        // on shift 2101.
        JsonObject swap = samsSwaps().get(0).getAsJsonObject();
        assertEquals("Awaiting response", swap.get("StatusDescription").getAsString());
        assertEquals(2101, swap.getAsJsonArray("Invites").get(0).getAsJsonObject().get("ScheduleShiftID").getAsInt());
    }

    @Test
    public void myShiftSwapIsReopenedWithItsInvitesUpdatedAndDeleted() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        // Creates the swap of shift 2002 for the colleague's 2101 through the model before the
        // list opens, so the screen shows an existing swap.
        requestSwap(2002, 1001, 2101, 1002);
        tapMenu(app, "Shift swaps");
        awaitAsTimePasses(() -> shown(app, "Awaiting response") != null);
        chooseRow(app, "Swap with Sam Taylor", false);
        // The existing invite's row comes back activated, marking it as chosen.
        awaitAsTimePasses(() -> row(topScreen(app), "Sam Taylor") != null && row(topScreen(app), "Sam Taylor").isActivated());
        // Tapping it again clears the choice, so the resubmitted request carries no invite.
        chooseRow(app, "Sam Taylor", false);
        tap(app, "Request Swap");
        awaitAsTimePasses(() -> dialogText("Shift swap request submitted.") != null);
        press(awaitDialog("OK"), "OK");
        awaitAsTimePasses(() -> shown(app, "Release") != null && shown(app, "Awaiting approval") != null);
        // With the invite removed, nothing remains in the colleague's list.
        assertEquals(0, samsSwaps().size());

        // Long-pressing the swap offers Delete, after which the list is empty.
        chooseRow(app, "Release", true);
        press(awaitDialog("Delete"), "Delete");
        awaitAsTimePasses(() -> shown(app, "No shift swaps") != null);
    }

    /** Sam asks alex to swap; alex opens the invite from the day's "Accept swap" button. */
    AppController openSamsSwapInvite() throws Exception
    {
        // The colleague posts the swap over HTTP before sign-in, so the invite is on the server
        // when day 3 first loads.
        sam("POST", "ShiftSwap", SAMS_SWAP);
        AppController app = signIn("alex", "alex123");
        openDay(app, date(3));
        pressDayButton(app, "Accept swap");
        awaitAsTimePasses(() -> topController(app) instanceof ShiftSwapOfferController && topScreen(app) != null);
        return app;
    }

    @Test
    public void swapInviteAnswerShowsOnTheColleaguesSwap() throws Exception
    {
        AppController app = openSamsSwapInvite();
        // The offer text names the colleague's day-3 shift first and the user's day-2 shift after
        // it, each with its long date.
        assertTrue(((TextView) find(topScreen(app), v -> v instanceof TextView && ((TextView) v).getText().toString()
                .startsWith("Sam Taylor has asked to swap their shift\n" + date(3).longDateString()))).getText().toString()
                .contains("with your shift\n" + date(2).longDateString()));
        find(topScreen(app), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        awaitAsTimePasses(() -> topController(app) instanceof ScheduleDayController);
        // The colleague's own list reports the acceptance, which shows the tapped image accepted
        // the invite.
        assertEquals("Accepted by Alex Morgan", samsSwaps().get(0).getAsJsonObject().get("StatusDescription").getAsString());
    }

    @Test
    public void swapErrorsAreShown() throws Exception
    {
        AppController app = openSamsSwapInvite();
        // The colleague deletes the swap after the invite screen has loaded, so accepting it
        // reaches a swap the server no longer has.
        sam("DELETE", "ShiftSwap/" + samsSwaps().get(0).getAsJsonObject().get("ShiftSwapID").getAsInt(), null);
        find(topScreen(app), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        awaitAsTimePasses(() -> dialogText("Failed to accept shift swap.") != null);
        assertTrue(dialogText("This shift swap is no longer available.") != null);
        press(awaitDialog("OK"), "OK");
        app.popViewController();
        letTimePass(1000); // as a user, who waits out the day's delayed hide of alerts before tapping
        pressDayButton(app, "Accept swap");
        // Reopening from the day reloads the swap, which now fails with a not-found message.
        awaitAsTimePasses(() -> dialogText("Error loading shifts swaps.") != null && dialogText("No shift swap found") != null);
    }

    @Test
    public void adjustmentApplicationIsShownAsAppliedUntilCancelled()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Go home early/overtime");
        chooseRow(app, "Stay back after your shift to help with the evening rush.", false);
        awaitAsTimePasses(() -> shown(app, "Apply") != null);
        TextView span = (TextView) find(topScreen(app), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Apply for\n"));
        span.performClick();
        awaitAsTimePasses(() -> latestDialog() != null);
        // Start values count quarter hours from midnight, so 17 * 4 + 2 = 70 sets 17:30.
        find(latestDialog(), NumberPicker.class).setValue(17 * 4 + 2);
        press(awaitDialog("Done"), "Done");
        tap(app, "Apply");
        awaitAsTimePasses(() -> shown(app, "Applied") != null);
        // The applied span is 17:30 to 19:00, because the end wheel kept its default at the
        // window's end.
        assertTrue(shown(app, date(2).longDateString() + " " + at(2, 17, 30).mediumTimeString() + " - " + at(2, 19, 0).mediumTimeString()) != null);

        chooseRow(app, "Stay back after your shift to help with the evening rush.", false);
        tap(app, "Cancel application");
        // After cancelling, the list returns with the adjustment but without its Applied label.
        awaitAsTimePasses(() -> topController(app) instanceof AdvertisedAdjustmentsController && shown(app, "Stay back after your shift to help with the evening rush.") != null
                && shown(app, "Applied") == null);
    }

    @Test
    public void adjustmentPickerKeepsItsSpanInsideTheAdvertisedWindow() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Go home early/overtime");
        chooseRow(app, "Stay back after your shift to help with the evening rush.", false);
        awaitAsTimePasses(() -> shown(app, "Apply") != null);
        find(topScreen(app), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Apply for\n")).performClick();
        awaitAsTimePasses(() -> latestDialog() != null && find(latestDialog(), NumberPicker.class) != null);
        ViewGroup wheels = (ViewGroup) find(latestDialog(), NumberPicker.class).getParent();
        // The start wheel is the parent's first child and the end wheel its third.
        NumberPicker start = (NumberPicker) wheels.getChildAt(0), end = (NumberPicker) wheels.getChildAt(2);
        // The picker opens on the whole window. Start 68 is 17:00, and end 75 is 19:00, because an
        // end value v stands for (v + 1) quarter hours; 68 on the end wheel reads 17:15 below.
        assertEquals(17 * 4, start.getValue());
        assertEquals(19 * 4 - 1, end.getValue());
        turn(end, 2); // to 19:30, past the window's 19:00
        assertEquals(19 * 4 - 1, end.getValue());
        turn(end, -9); // to 16:45, before the start
        assertEquals(17 * 4, end.getValue()); // 17:15
        assertEquals(17 * 4, start.getValue());
        press(awaitDialog("Done"), "Done");
        assertTrue(shown(app, "Apply for\n" + at(2, 17, 0).mediumTimeString() + " - " + at(2, 17, 15).mediumTimeString()) != null);
    }

    @Test
    public void anApplicationPastMidnightReopensThePickerOnItsFinish()
    {
        AppController app = signIn("alex", "alex123");
        // Applies through the model for 22:30 on day 13 to 01:00 on day 14, a span that crosses
        // midnight.
        applyForAdjustment(6002, at(13, 22, 30), at(14, 1, 0));
        tapMenu(app, "Go home early/overtime");
        chooseRow(app, "Help with the overnight stocktake.", false);
        String applied = "You've applied for\n" + at(13, 22, 30).mediumTimeString() + " - " + at(14, 1, 0).mediumTimeString();
        awaitAsTimePasses(() -> shown(app, applied) != null);
        shown(app, applied).performClick();
        awaitAsTimePasses(() -> latestDialog() != null && find(latestDialog(), NumberPicker.class) != null);
        ViewGroup wheels = (ViewGroup) find(latestDialog(), NumberPicker.class).getParent();
        // 22 * 4 + 2 = 90 is 22:30.
        assertEquals(22 * 4 + 2, ((NumberPicker) wheels.getChildAt(0)).getValue());
        // The end wheel counts from the finish day's midnight, and 3 stands for (3 + 1) quarter
        // hours.
        assertEquals(4 - 1, ((NumberPicker) wheels.getChildAt(2)).getValue()); // 01:00
    }

    @Test
    public void adjustmentFromTheDayFailsWhenAlreadyAppliedElsewhere()
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, date(2));
        // Opens the day's overtime row, then the adjustment itself, before the same application is
        // made elsewhere.
        chooseRow(app, "Overtime is available on this day.", false);
        chooseRow(app, "Stay back after your shift to help with the evening rush.", false);
        applyForAdjustment(6001, at(2, 18, 0), at(2, 19, 0)); // from elsewhere
        // The screen still offers Apply, but the server refuses a second application by the same
        // user for the adjustment.
        tap(app, "Apply");
        awaitAsTimePasses(() -> dialogText("Application failed.") != null);
        assertTrue(dialogText("You have already applied for this adjustment.") != null);
    }

    // Helpers

    /** Taps (or long-presses) the list row showing the text on the screen on top, once it shows. */
    static void chooseRow(AppController app, String text, boolean longPress)
    {
        // Only the top screen is searched, so a row with the same text on a screen beneath is
        // never chosen.
        awaitAsTimePasses(() -> row(topScreen(app), text) != null);
        letTimePass(1000); // as a user, who reads before tapping
        if (longPress) longPressRow(row(topScreen(app), text));
        else tapRow(row(topScreen(app), text));
    }

    /** Turns the wheel this many rows on (back when negative), a row's height at a time, as a finger's scroll does. */
    static void turn(NumberPicker wheel, int rows) throws Exception
    {
        // NumberPicker's row height is private, so it is read by reflection and each scroll moves
        // exactly one row.
        Field height = declared(NumberPicker.class, "mSelectorElementHeight");
        // A negative scroll moves to the next higher value, so turn(end, 2) makes two scrolls of
        // minus one height.
        for (int i = 0; i < Math.abs(rows); i++) wheel.scrollBy(0, (rows > 0 ? -1 : 1) * height.getInt(wheel));
        idle();
    }

    /** The text on the screen on top (not those under it). */
    static TextView shown(AppController app, String text)
    {
        return findByText(topScreen(app), text);
    }

    static Date date(int days)
    {
        return new Date().dateAtStartOfDay().addDays(days);
    }

    static Date at(int days, int hour, int minute)
    {
        // Adds the time of day in milliseconds: at(2, 17, 30) adds (17 * 60 + 30) * 60000 =
        // 63,000,000 to date(2). The largest time, 23:59, gives 86,340,000, which still fits in an
        // int.
        return date(days).addMilliseconds((hour * 60 + minute) * 60000);
    }

    static String shiftText(int days, int from, int to)
    {
        // The start carries its date and the end only its time; shiftText(8, 10, 18) is day 8 from
        // 10:00 to 18:00.
        return at(days, from, 0).mediumString() + " - " + at(days, to, 0).mediumTimeString();
    }

    /** Applies for the adjustment as alex through the app's model, as from another screen or device. */
    static void applyForAdjustment(int adjustmentID, Date from, Date to)
    {
        AdvertisedAdjustmentApplication application = new AdvertisedAdjustmentApplication();
        // 1001 is the user the tests sign in as, so the application is theirs.
        application.advertisedAdjustmentID = adjustmentID;
        application.userID = 1001;
        application.from = from;
        application.to = to;
        boolean[] done = new boolean[1];
        // done turns true only on success, so a failed apply makes the wait below time out.
        application.apply(e -> done[0] = e == null);
        awaitAsTimePasses(() -> done[0]);
    }

    /** Requests a swap of the signed-in user's shift through the app's model, as an earlier session did. */
    static void requestSwap(int shiftID, int userID, int theirShiftID, int theirUserID)
    {
        ShiftSwap swap = new ShiftSwap();
        swap.type = ShiftSwap.Type.SWAP;
        swap.scheduleShiftID = shiftID;
        swap.userID = userID;
        ShiftSwapInvite invite = new ShiftSwapInvite();
        invite.scheduleShiftID = theirShiftID;
        invite.userID = theirUserID;
        swap.getInvites().add(invite);
        boolean[] done = new boolean[1];
        // As in applyForAdjustment, only a success ends the wait.
        swap.save(e -> done[0] = e == null);
        awaitAsTimePasses(() -> done[0]);
    }

    /**
     * JUnit makes a new instance for each test, so each test authenticates the colleague afresh.
     */
    private String samToken;

    /** Sam's swap list, read from the server as his own device would. */
    com.google.gson.JsonArray samsSwaps() throws Exception
    {
        // The response is an object whose ShiftSwaps array holds the colleague's swaps, including
        // those that invite them.
        return JsonParser.parseString(sam("GET", "ShiftSwap/User/1002", null)).getAsJsonObject().getAsJsonArray("ShiftSwaps");
    }

    /** Calls the server as sam, from another device. */
    String sam(String method, String path, String json) throws Exception
    {
        if (samToken == null)
            samToken = JsonParser.parseString(call("POST", "Authenticate", "Username=sam&Password=sam123")).getAsJsonObject().get("AuthenticationToken").getAsString();
        return call(method, path, json);
    }

    private String call(String method, String path, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/restAPI/" + path).openConnection();
        c.setRequestMethod(method);
        // Once a token is held, each call identifies as user 1002.
        if (samToken != null)
        {
            c.setRequestProperty("AuthenticationToken", samToken);
            c.setRequestProperty("UserID", "1002");
            c.setRequestProperty("Include-Child-Data", "true");
        }
        if (body != null)
        {
            c.setDoOutput(true);
            // A body starting with { is sent as JSON, as the swap records are; any other body is
            // sent as a form.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
