package com.selronia.employeeapp.android.controllers;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selronia.employeeapp.android.ServerTest;
import com.selronia.employeeapp.android.views.DayStatusToolbar;
import com.selronia.employeeapp.android.views.Popover;
import com.selronia.employeeapp.android.views.ScheduleCalendarView;
import com.selronia.employeeapp.android.views.ScheduleListView;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.CalendarDay.IconImageType;
import com.selronia.libcore.android.models.ScheduleDayEvent;
import com.telerik.widget.calendar.CalendarCellType;
import com.telerik.widget.calendar.CalendarDayCell;
import com.telerik.widget.calendar.RadCalendarView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleTest extends ServerTest
{
    // Job 1
    @Test
    public void calendarShowsEachDaysStatusAndLoadsTheMonthsItMovesTo()
    {
        AppController app = signIn("alex", "alex123");
        ScheduleCalendarView calendar = calendar(app);
        Date today = new Date().dateAtStartOfDay();
        assertEquals(IconImageType.SHIFT_BOOKED, status(cell(calendar, today.addDays(2))));
        assertEquals(IconImageType.SHIFT_SPLIT, status(cell(calendar, today.addDays(5))));

        swipe(calendar, 1);
        Date next = today.lastDayOfMonth().addDays(1);
        assertEquals(next, calendar.currentMonthFirstDay);
        await(() -> !CalendarDay.maxDate().isBefore(next.addDays(124)));
        // Saturdays past the seeded days are the weekly unavailability
        Date saturday = next.addDays(28);
        while (saturday.toNativeDate().getDay() != 6) saturday = saturday.addDays(1);
        assertEquals(IconImageType.UNAVAILABLE, status(cell(calendar, saturday)));

        swipe(calendar, -1);
        swipe(calendar, -1);
        Date previous = today.firstDayOfMonth().addDays(-1).firstDayOfMonth();
        await(() -> !CalendarDay.minDate().isAfter(previous.addDays(-31)));
        // each day of the grid, the previous month's tail included, shows what was loaded for it
        assertTrue(cells(calendar).stream().allMatch(c -> c.getEvents().size() > 0));
    }

    // Job 2
    @Test
    public void listShowsTheDaysByMonthAndTheFiltersHideTheirKinds()
    {
        AppController app = signIn("alex", "alex123");
        toolbar(app).listModeButton.performClick();
        ScheduleListView list = (ScheduleListView) find(root(app), v -> v instanceof ScheduleListView);
        await(() -> list.getWrappedList().getChildCount() > 0);
        ScheduleController.ListAdapter adapter = (ScheduleController.ListAdapter) list.getAdapter();
        ScheduleDayEvent first = (ScheduleDayEvent) adapter.getItem(0);
        assertEquals(first.day.date.firstDayOfMonth(), adapter.getHeaderDate(0));

        List<EnumSet<IconImageType>> kinds = List.of(EnumSet.of(IconImageType.SHIFT_BOOKED, IconImageType.SHIFT_SPLIT),
                EnumSet.of(IconImageType.SHIFT_BOOKED_UNCONFIRMED), EnumSet.of(IconImageType.SWAP_AVAILABLE, IconImageType.SWAP_REQUESTED),
                EnumSet.of(IconImageType.LEAVE_APPLIED, IconImageType.LEAVE_DENIED), EnumSet.of(IconImageType.LEAVE_APPROVED));
        ViewGroup filters = (ViewGroup) find(root(app), v -> v instanceof ScheduleController.ScheduleFilter);
        int all = adapter.getCount();
        for (int i = 0; i < 5; i++)
        {
            long shown = count(adapter, kinds.get(i));
            assertTrue(i == 2 || shown > 0);
            filters.getChildAt(i).performClick();
            assertEquals(0, count(adapter, kinds.get(i)));
            assertEquals(all - shown, adapter.getCount());
            filters.getChildAt(i).performClick();
            assertEquals(all, adapter.getCount());
        }

        View row = list.getWrappedList().getChildAt(0);
        Date date = ((ScheduleDayEvent) adapter.getItem(list.getFirstVisiblePosition())).day.date;
        clickRow(row);
        idle();
        await(() -> top(app) instanceof ScheduleDayController);
        assertEquals(date.mediumDateString(), top(app).getTitle());
    }

    // Job 3
    @Test
    public void keyOpensAndCloses()
    {
        AppController app = signIn("alex", "alex123");
        toolbar(app).keyButton.performClick();
        View popover = find(root(app), v -> v instanceof Popover);
        await(() -> findByText(popover, "You have a shift booked") != null);
        assertTrue(toolbar(app).keyButton.isSelected());
        popover.performClick();
        later(300);
        assertNull(find(root(app), v -> v instanceof Popover));
        assertFalse(toolbar(app).keyButton.isSelected());
    }

    // Job 4
    @Test
    public void tappingADayShowsItsDetail()
    {
        AppController app = signIn("alex", "alex123");
        Date date = new Date().dateAtStartOfDay().addDays(2);
        ScheduleDayController day = openDay(app, date);
        View view = day.getView();
        assertEquals(date.mediumDateString(), day.getTitle());
        assertEquals(7, ((ViewGroup) find(view, v -> v instanceof ScheduleDayController.ScheduleWeekHeader)).getChildCount());
        assertNotNull(find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Shift booked\n")));
        for (String button : List.of("Swap shift", "Request leave", "Day note")) assertNotNull(findByText(view, button));

        clickRow(findByText(view, "Overtime is available on this day."));
        idle();
        await(() -> top(app) instanceof AdvertisedAdjustmentsController);
        app.popViewController();
        await(() -> top(app) == day);
        ((StickyListHeadersListView) find(view, v -> v instanceof StickyListHeadersListView)).setSelection(2);
        idle();
        assertNotNull(findByText(view, "Shifts"));

        // the strip moves to the next day
        ((ViewGroup) find(view, v -> v instanceof ScheduleDayController.ScheduleWeekHeader)).getChildAt(4).performClick();
        later(600);
        assertEquals(date.addDays(1).mediumDateString(), day.getTitle());
    }

    @Test
    public void tappingADayNotLoadedYetSaysNoDataAvailable()
    {
        AppController app = signIn("alex", "alex123");
        swipe(calendar(app), 1);
        Date next = calendar(app).currentMonthFirstDay;
        await(() -> !CalendarDay.maxDate().isBefore(next.addDays(124)));
        Date notLoaded = CalendarDay.maxDate().addDays(5);
        // Opened again from the menu, the schedule spans whole months until its first load answers.
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> findByText(menu, "Schedule") != null);
        clickRow(findByText(menu, "Schedule"));
        app.getSupportFragmentManager().executePendingTransactions();
        ScheduleCalendarView calendar = calendar(app);
        calendar.layout(0, 0, 320, 400);
        while (!calendar.currentMonthFirstDay.isSameMonth(notLoaded)) swipe(calendar, 1);
        tapDate(calendar, notLoaded);
        await(() -> dialogText("No data available.") != null);
        assertEquals(1, app.getViewControllers().size());
    }

    // Job 5
    @Test
    public void eachDayButtonLeadsWhereTheCodeSendsIt()
    {
        AppController app = signIn("alex", "alex123");
        Date today = new Date().dateAtStartOfDay();
        // a day with nothing on it: no seeded day, nor a Wednesday or Saturday (weekly availability)
        int free = IntStream.of(1, 3, 6, 7).filter(k -> today.addDays(k).toNativeDate().getDay() % 3 != 0).findFirst().getAsInt();
        Object[][] buttons = {{2, "Swap shift", ShiftSwapRequestController.class}, {2, "Request leave", LeaveDetailController.class},
                {8, "Accept/decline", OfferedShiftsAcceptController.class}, {14, "Leave booked", LeaveDetailController.class},
                {24, "Leave pending", LeaveDetailController.class}, {4, "Availability", AvailabilityController.class},
                {free, "Available", AvailabilityController.class}, {free, "Unavailable", AvailabilityController.class}};
        for (Object[] button : buttons)
        {
            openDay(app, today.addDays((Integer) button[0]));
            press(app, (String) button[1]);
            await(() -> ((Class<?>) button[2]).isInstance(top(app)));
            // the swap screen loads its options before it is left
            await(() -> dialogText("Getting available swaps…") == null);
        }
    }

    @Test
    public void requestingLeaveWithoutEntitlementsSaysNoLeaveAvailable()
    {
        AppController app = signIn("casey", "casey123");
        openDay(app, new Date().dateAtStartOfDay().addDays(1));
        press(app, "Request leave");
        await(() -> dialogText("No leave available") != null);
        assertTrue(top(app) instanceof ScheduleDayController);
    }

    // Job 6
    @Test
    public void customDayButtonOpensItsPageWhichClosesAndRefreshesTheDay() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        Date date = new Date().dateAtStartOfDay().lastDayOfMonth().addDays(1);
        ScheduleDayController day = openDay(app, date);
        WebView web = openPage(app, "Day note");
        String page = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(url() + "/pages/daynote?date=" + date.iso8601DateString(), page);
        // The page saves the note with the sign-in the headers carry and sends the app to closerefresh.
        HttpURLConnection save = (HttpURLConnection) new URL(page).openConnection();
        save.setInstanceFollowRedirects(false);
        save.setDoOutput(true);
        save.getOutputStream().write(("Note=Bring+the+keys&AuthenticationToken=" + headers.get("AuthenticationToken") + "&UserID=" + headers.get("UserID")).getBytes());
        assertEquals(302, save.getResponseCode());
        request(web, save.getHeaderField("Location"));
        await(() -> top(app) == day && findByText(day.getView(), "Note: Bring the keys") != null);

        request(openPage(app, "Day note"), "t2wappcmd://close");
        await(() -> top(app) == day);
        // back on the schedule, the 1st's calendar cell carries the note's marker
        app.popViewController();
        idle();
        assertEquals("Note: Bring the keys", ((ScheduleDayEvent) cell(calendar(app), date).getEvents().get(0)).day.additionalText);
    }

    // Job 7
    @Test
    public void rapidAvailabilitySavesEachTappedDay()
    {
        AppController app = signIn("alex", "alex123");
        ScheduleCalendarView calendar = calendar(app);
        View button = toolbar(app).availabilityButton;
        swipe(calendar, -1);
        assertEquals(View.GONE, button.getVisibility());
        for (int i = 0; i < 3; i++) swipe(calendar, 1);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        idle();
        dialogText("Available").performClick();
        dialogText("Enable").performClick();
        idle();
        // the 1st, the day setDate's month check passes over, then the 2nd
        Date first = calendar.currentMonthFirstDay;
        tapDate(calendar, first);
        await(() -> status(cell(calendar, first)) == IconImageType.AVAILABLE);
        assertEquals(1, app.getViewControllers().size());

        server.stop();
        tapDate(calendar, first.addDays(1));
        await(() -> dialogText("Failed to save availability.") != null);
        // the button again ends the mode: a tap opens the day
        button.performClick();
        tapDate(calendar, first.addDays(2));
        await(() -> top(app) instanceof ScheduleDayController);
    }

    // ---- helpers

    static void press(AppController app, String title)
    {
        ((View) findByText(find(top(app).getView(), v -> v instanceof DayStatusToolbar), title).getParent()).performClick();
        idle();
    }

    static WebView openPage(AppController app, String title)
    {
        press(app, title);
        await(() -> top(app) instanceof HookedUrlController && top(app).getView() != null);
        return (WebView) find(top(app).getView(), v -> v instanceof WebView);
    }

    /** The page's web view asks for the URL, as a link or redirect makes it do. */
    static void request(WebView web, String url)
    {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        idle();
    }

    static long count(BaseAdapter adapter, EnumSet<IconImageType> kinds)
    {
        long n = 0;
        for (int i = 0; i < adapter.getCount(); i++) if (kinds.contains(((ScheduleDayEvent) adapter.getItem(i)).day.getIconImageType())) n++;
        return n;
    }

    static ScheduleController schedule(AppController app)
    {
        return (ScheduleController) app.getViewControllers().get(0);
    }

    static ViewController top(AppController app)
    {
        return app.getViewControllers().get(app.getViewControllers().size() - 1);
    }

    static ScheduleCalendarView calendar(AppController app)
    {
        return (ScheduleCalendarView) find(schedule(app).getView(), v -> v instanceof ScheduleCalendarView);
    }

    static ScheduleController.ScheduleToolbar toolbar(AppController app)
    {
        return (ScheduleController.ScheduleToolbar) find(schedule(app).getView(), v -> v instanceof ScheduleController.ScheduleToolbar && v.getParent() == schedule(app).getViewGroup());
    }

    /** The date cells the calendar draws. */
    @SuppressWarnings("unchecked")
    static List<CalendarDayCell> cells(RadCalendarView calendar)
    {
        try
        {
            Field cells = RadCalendarView.class.getDeclaredField("cells");
            cells.setAccessible(true);
            return ((List<CalendarDayCell>) cells.get(calendar)).stream().filter(c -> c.getCellType() == CalendarCellType.Date).collect(Collectors.toList());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static CalendarDayCell cell(RadCalendarView calendar, Date date)
    {
        return cells(calendar).stream().filter(c -> c.getDate() == date.millisecondsSince1970()).findFirst().get();
    }

    /** The status icon the calendar draws on the cell. */
    static IconImageType status(CalendarDayCell cell)
    {
        return ((ScheduleDayEvent) cell.getEvents().get(0)).day.getIconImageType();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long milliseconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static long touches;

    /** Touches stand a second apart, so that no two taps make a double tap. */
    static void touch(View view, float x0, float x1, float y)
    {
        long t = SystemClock.uptimeMillis() + (touches += 1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        if (x0 != x1) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    static void tapDate(RadCalendarView calendar, Date date)
    {
        CalendarDayCell c = cell(calendar, date);
        touch(calendar, (c.getLeft() + c.getRight()) / 2f, (c.getLeft() + c.getRight()) / 2f, (c.getTop() + c.getBottom()) / 2f);
    }

    /** A sideways swipe to the next (1) or previous (-1) month. */
    static void swipe(RadCalendarView calendar, int month)
    {
        int w = calendar.getWidth();
        touch(calendar, month > 0 ? w - 10 : 10, month > 0 ? 10 : w - 10, calendar.getHeight() / 2f);
    }

    /** Taps the list row holding the view, as the list reports a tap. */
    static void clickRow(View inRow)
    {
        View row = inRow;
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Opens the day from the calendar, back on the schedule first. */
    static ScheduleDayController openDay(AppController app, Date date)
    {
        app.popToViewController(schedule(app));
        idle();
        ScheduleCalendarView calendar = calendar(app);
        while (!calendar.currentMonthFirstDay.isSameMonth(date)) swipe(calendar, date.isAfter(calendar.currentMonthFirstDay) ? 1 : -1);
        tapDate(calendar, date);
        await(() -> top(app) instanceof ScheduleDayController && top(app).getView() != null);
        return (ScheduleDayController) top(app);
    }
}
