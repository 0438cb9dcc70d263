package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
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
import com.selronia.employeeapp.android.controllers.ViewController;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AdvertisedAdjustmentApplication;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.RadCalendarView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: offered shifts, shift swaps, go home early / overtime, against the stand-in server. */
public class ShiftsTest extends ServerTest
{
    /** Sam's shift on day 3 for alex's on day 2. */
    static final String SAMS_SWAP = "{\"ShiftSwapID\":0,\"UserID\":1002,\"SwapType\":1,\"ScheduleShiftID\":2101,\"Invites\":[{\"UserID\":1001,\"ScheduleShiftID\":2002}]}";

    @Test
    public void offeredShiftIsAcceptedOnceItsMandatoryTermIsOn()
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Offered shifts");
        row(app, shiftText(8, 10, 18), false);
        until(() -> top(app) instanceof OfferedShiftsAcceptController && top(app).getView() != null);
        ImageView accept = (ImageView) find(top(app).getView(), v -> v instanceof ImageView && v.hasOnClickListeners());
        tap(app, "I can stay back for close");
        assertFalse(accept.isEnabled());
        tap(app, "I can work the full shift");
        assertTrue(accept.isEnabled());
        accept.performClick();
        until(() -> shown(app, shiftText(8, 10, 18)) == null && shown(app, shiftText(11, 12, 16)) != null);
        assertEquals("Shift booked", day(8).headerText);
    }

    @Test
    public void offersAreAnsweredByLongPressAndFromTheirDay()
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, 8);
        toolbarButton(app, "Accept/decline");
        until(() -> top(app) instanceof OfferedShiftsAcceptController && top(app).getView() != null);
        find(top(app).getView(), v -> v instanceof ImageView && v.hasOnClickListeners() && v.isEnabled()).performClick(); // decline
        until(() -> top(app) instanceof ScheduleDayController && shown(app, "Accept/decline") == null); // the day reloaded without the offer

        menu(app, "Offered shifts");
        row(app, shiftText(11, 12, 16), true);
        tapDialog("Accept");
        until(() -> shown(app, "No shifts available") != null);
        List<List<Shift>> booked = new ArrayList<>();
        Shift.load(date(11), (shifts, e) -> booked.add(shifts));
        until(() -> booked.size() > 0);
        assertEquals(1, booked.get(0).get(0).allocationStatus);
    }

    @Test
    public void swapRequestInvitesTheColleagueChosenOnAnotherDate() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, 2);
        toolbarButton(app, "Swap shift");
        until(() -> dialogText("No shift swaps available for " + date(2).longDateString() + ".") != null);
        assertFalse(shown(app, "Request Swap").isEnabled());
        tapDialog("Try new date");
        pickDate(3);
        until(() -> scrollTo(top(app).getView(), "Sam Taylor") != null && scrollTo(top(app).getView(), "Select all") != null);
        tap(shown(app, "Select all"));
        tap(app, "Request Swap");
        until(() -> dialogText("Shift swap request submitted.") != null);
        JsonObject swap = samsSwaps().get(0).getAsJsonObject();
        assertEquals("Awaiting response", swap.get("StatusDescription").getAsString());
        assertEquals(2101, swap.getAsJsonArray("Invites").get(0).getAsJsonObject().get("ScheduleShiftID").getAsInt());
    }

    @Test
    public void myShiftSwapIsReopenedWithItsInvitesUpdatedAndDeleted() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        requestSwap(2002, 1001, 2101, 1002);
        menu(app, "Shift swaps");
        until(() -> shown(app, "Awaiting response") != null);
        row(app, "Swap with Sam Taylor", false);
        until(() -> top(app).getView() != null && scrollTo(top(app).getView(), "Sam Taylor") != null && rowOf(shown(app, "Sam Taylor")).isActivated());
        row(app, "Sam Taylor", false);
        tap(app, "Request Swap");
        until(() -> dialogText("Shift swap request submitted.") != null);
        tapDialog("OK");
        until(() -> shown(app, "Release") != null && shown(app, "Awaiting approval") != null);
        assertEquals(0, samsSwaps().size());

        row(app, "Release", true);
        tapDialog("Delete");
        until(() -> shown(app, "No shift swaps") != null);
    }

    @Test
    public void swapInviteAnswerShowsOnTheColleaguesSwap() throws Exception
    {
        sam("POST", "ShiftSwap", SAMS_SWAP);
        AppController app = signIn("alex", "alex123");
        openDay(app, 3);
        toolbarButton(app, "Accept swap");
        until(() -> top(app) instanceof ShiftSwapOfferController && top(app).getView() != null);
        assertTrue(((TextView) find(top(app).getView(), v -> v instanceof TextView && ((TextView) v).getText().toString()
                .startsWith("Sam Taylor has asked to swap their shift\n" + date(3).longDateString()))).getText().toString()
                .contains("with your shift\n" + date(2).longDateString()));
        find(top(app).getView(), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        until(() -> top(app) instanceof ScheduleDayController);
        assertEquals("Accepted by Alex Morgan", samsSwaps().get(0).getAsJsonObject().get("StatusDescription").getAsString());
    }

    @Test
    public void swapErrorsAreShown() throws Exception
    {
        sam("POST", "ShiftSwap", SAMS_SWAP);
        AppController app = signIn("alex", "alex123");
        openDay(app, 3);
        toolbarButton(app, "Accept swap");
        until(() -> top(app) instanceof ShiftSwapOfferController && top(app).getView() != null);
        sam("DELETE", "ShiftSwap/" + samsSwaps().get(0).getAsJsonObject().get("ShiftSwapID").getAsInt(), null);
        find(top(app).getView(), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        until(() -> dialogText("Failed to accept shift swap.") != null);
        assertTrue(dialogText("This shift swap is no longer available.") != null);
        tapDialog("OK");
        app.popViewController();
        toolbarButton(app, "Accept swap");
        until(() -> dialogText("Error loading shifts swaps.") != null && dialogText("No shift swap found") != null);
    }

    @Test
    public void adjustmentApplicationIsShownAsAppliedUntilCancelled()
    {
        AppController app = signIn("alex", "alex123");
        menu(app, "Go home early/overtime");
        row(app, "Stay back after your shift to help with the evening rush.", false);
        until(() -> top(app).getView() != null && shown(app, "Apply") != null);
        TextView span = (TextView) find(top(app).getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Apply for\n"));
        span.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((NumberPicker) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof NumberPicker)).setValue(17 * 4 + 2);
        tapDialog("Done");
        tap(app, "Apply");
        until(() -> shown(app, "Applied") != null);
        assertTrue(shown(app, date(2).longDateString() + " " + at(2, 17, 30).mediumTimeString() + " - " + at(2, 19, 0).mediumTimeString()) != null);

        row(app, "Stay back after your shift to help with the evening rush.", false);
        tap(app, "Cancel application");
        until(() -> top(app) instanceof AdvertisedAdjustmentsController && shown(app, "Stay back after your shift to help with the evening rush.") != null
                && shown(app, "Applied") == null);
    }

    @Test
    public void adjustmentFromTheDayFailsWhenAlreadyAppliedElsewhere()
    {
        AppController app = signIn("alex", "alex123");
        openDay(app, 2);
        row(app, "Overtime is available on this day.", false);
        row(app, "Stay back after your shift to help with the evening rush.", false);
        AdvertisedAdjustmentApplication other = new AdvertisedAdjustmentApplication();
        other.advertisedAdjustmentID = 6001;
        other.userID = 1001;
        other.from = at(2, 18, 0);
        other.to = at(2, 19, 0);
        boolean[] done = new boolean[1];
        other.apply(e -> done[0] = e == null);
        until(() -> done[0]);
        tap(app, "Apply");
        until(() -> dialogText("Application failed.") != null);
        assertTrue(dialogText("You have already applied for this adjustment.") != null);
    }

    // Helpers

    /** Idles the main looper and moves its clock on (screens wait a second after a success) until the condition holds. */
    static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    static void tap(View view)
    {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapDialog(String text)
    {
        until(() -> dialogText(text) != null);
        tap(dialogText(text));
    }

    static ViewController top(AppController app)
    {
        return app.getViewControllers().get(app.getViewControllers().size() - 1);
    }

    static void menu(AppController app, String title)
    {
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        until(() -> scrollTo(menu, title) != null);
        item(findByText(menu, title), false);
        app.getDrawer().closeDrawer(Gravity.START, false);
    }

    /** Taps (or long-presses) the list row showing the text. */
    static void row(AppController app, String text, boolean longPress)
    {
        until(() -> top(app).getView() != null && scrollTo(top(app).getView(), text) != null);
        item(shown(app, text), longPress);
    }

    /** The text on the screen on top (not those under it). */
    static TextView shown(AppController app, String text)
    {
        View screen = top(app).getView();
        return screen == null ? null : findByText(screen, text);
    }

    /** Scrolls the screen's list a row at a time until the text is on screen (a list makes only the rows on screen). */
    static TextView scrollTo(View screen, String text)
    {
        AdapterView<?> list = (AdapterView<?>) find(screen, v -> v instanceof AdapterView);
        for (int i = 0; findByText(screen, text) == null && list != null && i < list.getCount(); i++)
        {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return findByText(screen, text);
    }

    static View rowOf(View view)
    {
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    static void item(View view, boolean longPress)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // as a user, who reads before tapping
        View row = rowOf(view);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        else list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void toolbarButton(AppController app, String title)
    {
        until(() -> shown(app, title) != null);
        tap((View) shown(app, title).getParent());
    }

    static Date date(int days)
    {
        return new Date().dateAtStartOfDay().addDays(days);
    }

    static Date at(int days, int hour, int minute)
    {
        return date(days).addMilliseconds((hour * 60 + minute) * 60000);
    }

    static String shiftText(int days, int from, int to)
    {
        return at(days, from, 0).mediumString() + " - " + at(days, to, 0).mediumTimeString();
    }

    static CalendarDay day(int days)
    {
        return CalendarDay.cache().get(date(days));
    }

    /** Taps the day's cell in the schedule's calendar, as a user does, and waits for the day's screen. */
    static void openDay(AppController app, int days) 
    {
        until(() -> day(days) != null);
        RadCalendarView calendar = (RadCalendarView) find(root(app), v -> v instanceof RadCalendarView);
        calendar.setDisplayDate(date(days).millisecondsSince1970());
        shadowOf(Looper.getMainLooper()).idle();
        CalendarCell cell = null;
        try
        {
            Field cells = RadCalendarView.class.getDeclaredField("cells");
            cells.setAccessible(true);
            for (CalendarCell c : (List<CalendarCell>) cells.get(calendar))
                if (c.getDate() == date(days).millisecondsSince1970() && c.getWidth() > 0) cell = c;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        long now = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> top(app) instanceof ScheduleDayController);
    }

    static void pickDate(int days)
    {
        until(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof DatePicker) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date(days).toNativeDate());
        ((DatePicker) find(dialog, v -> v instanceof DatePicker)).updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        tap(findByText(dialog, "OK"));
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
        swap.save(e -> done[0] = e == null);
        until(() -> done[0]);
    }

    private String samToken;

    /** Sam's swap list, read from the server as his own device would. */
    com.google.gson.JsonArray samsSwaps() throws Exception
    {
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
        if (samToken != null)
        {
            c.setRequestProperty("AuthenticationToken", samToken);
            c.setRequestProperty("UserID", "1002");
            c.setRequestProperty("Include-Child-Data", "true");
        }
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(path, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
