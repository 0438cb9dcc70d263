/*
 * Exercises the schedule after a password sign-in. The areas covered are the calendar's day
 * statuses and month loading, the list's month headers and filters, the key popover, a day's
 * detail screen and where each of its buttons leads, custom web pages opened from a day, and rapid
 * availability mode. Seeded days are addressed as offsets from today, such as a booked shift two
 * days out, and the server's weekly availability fills Wednesdays and Saturdays. Taps, swipes and
 * date taps go through the Views helpers. The helpers at the end reach the schedule controller at
 * the bottom of the app's controller stack and its own toolbar, count the adapter's items by
 * status, and feed URLs to a page's web view as loads.
 */
package com.selronia.employeeapp.android.controllers;

import static com.selronia.employeeapp.android.Views.cell;
import static com.selronia.employeeapp.android.Views.cells;
import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.rowOf;
import static com.selronia.employeeapp.android.Views.swipe;
import static com.selronia.employeeapp.android.Views.tapDate;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selronia.employeeapp.android.ServerTest;
import com.selronia.employeeapp.android.views.Popover;
import com.selronia.employeeapp.android.views.ScheduleCalendarView;
import com.selronia.employeeapp.android.views.ScheduleListView;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.CalendarDay.IconImageType;
import com.selronia.libcore.android.models.ScheduleDayEvent;
import com.telerik.widget.calendar.CalendarDayCell;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleTest extends ServerTest
{
    // Job 1
    @Test
    public void calendarShowsEachDaysStatusAndLoadsTheMonthsItMovesTo()
    {
        // The seeded days show through the calendar cells' first events: a booked shift two days
        // out and a split shift five days out.
        AppController app = signIn("alex", "alex123");
        ScheduleCalendarView calendar = scheduleCalendar(app);
        Date today = new Date().dateAtStartOfDay();
        assertEquals(IconImageType.SHIFT_BOOKED, status(cell(calendar, today.addDays(2))));
        assertEquals(IconImageType.SHIFT_SPLIT, status(cell(calendar, today.addDays(5))));

        // One swipe forward moves to the month after today's, and loading must then reach at least
        // 124 days past that month's first day.
        swipe(calendar, 1);
        Date next = today.lastDayOfMonth().addDays(1);
        assertEquals(next, calendar.currentMonthFirstDay);
        await(() -> !CalendarDay.maxDate().isBefore(next.addDays(124)));
        // Saturdays past the seeded days are the weekly unavailability
        Date saturday = next.addDays(28);
        while (saturday.toNativeDate().getDay() != 6) saturday = saturday.addDays(1);
        // The loop starts 28 days into the next month and steps to the first day whose getDay is
        // 6, a Saturday, since java.util.Date counts Sunday as 0.
        assertEquals(IconImageType.UNAVAILABLE, status(cell(calendar, saturday)));

        // Two swipes back from the next month land on the month before today's, and loading must
        // reach 31 days before its first day.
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
        // The list is read through its adapter, and position 0's header is the month start of the
        // first item's day.
        toolbar(app).listModeButton.performClick();
        ScheduleListView list = find(root(app), ScheduleListView.class);
        await(() -> list.getWrappedList().getChildCount() > 0);
        ScheduleController.ListAdapter adapter = (ScheduleController.ListAdapter) list.getAdapter();
        ScheduleDayEvent first = (ScheduleDayEvent) adapter.getItem(0);
        assertEquals(first.day.date.firstDayOfMonth(), adapter.getHeaderDate(0));

        // These are the five filter buttons in order, each paired with the statuses it hides.
        List<EnumSet<IconImageType>> kinds = List.of(EnumSet.of(IconImageType.SHIFT_BOOKED, IconImageType.SHIFT_SPLIT),
                EnumSet.of(IconImageType.SHIFT_BOOKED_UNCONFIRMED), EnumSet.of(IconImageType.SWAP_AVAILABLE, IconImageType.SWAP_REQUESTED),
                EnumSet.of(IconImageType.LEAVE_APPLIED, IconImageType.LEAVE_DENIED), EnumSet.of(IconImageType.LEAVE_APPROVED));
        ViewGroup filters = (ViewGroup) find(root(app), ScheduleController.ScheduleFilter.class);
        int all = adapter.getCount();
        // For each filter, the first tap hides exactly its kinds, so the count drops by the number
        // shown. The second tap restores the full list. Only index 2, the swaps, may have nothing
        // to hide.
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
        // The expected date is read at the first visible position, because child 0 of the wrapped
        // list is the first row on screen, not item 0.
        Date date = ((ScheduleDayEvent) adapter.getItem(list.getFirstVisiblePosition())).day.date;
        tapRow(row);
        await(() -> topController(app) instanceof ScheduleDayController);
        assertEquals(date.mediumDateString(), topController(app).getTitle());
    }

    // Job 3
    @Test
    public void keyOpensAndCloses()
    {
        AppController app = signIn("alex", "alex123");
        // The key button stays selected while the popover is open; a tap on the popover closes it
        // and clears the selection after 300 ms.
        toolbar(app).keyButton.performClick();
        View popover = find(root(app), Popover.class);
        await(() -> findByText(popover, "You have a shift booked") != null);
        assertTrue(toolbar(app).keyButton.isSelected());
        popover.performClick();
        letTimePass(300);
        assertNull(find(root(app), Popover.class));
        assertFalse(toolbar(app).keyButton.isSelected());
    }

    // Job 4
    @Test
    public void tappingADayShowsItsDetail()
    {
        AppController app = signIn("alex", "alex123");
        // This is the booked day two out, and its strip holds seven days.
        Date date = new Date().dateAtStartOfDay().addDays(2);
        ScheduleDayController day = openDay(app, date);
        View view = day.getView();
        assertEquals(date.mediumDateString(), day.getTitle());
        assertEquals(7, ((ViewGroup) find(view, ScheduleDayController.ScheduleWeekHeader.class)).getChildCount());
        assertNotNull(find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Shift booked\n")));
        for (String button : List.of("Swap shift", "Request leave", "Day note")) assertNotNull(findByText(view, button));
        // a section row is not built on a recycled row of the other kind
        StickyListHeadersListView rows = find(view, StickyListHeadersListView.class);
        // A text row handed in as the row to recycle at position 2 must not be reused, so a fresh
        // day row comes back.
        View row = rows.getAdapter().getView(2, day.new ScheduleDayListTextItem(app), rows.getWrappedList());
        assertEquals(ScheduleDayController.ScheduleDayListItem.class, row.getClass());

        // The overtime row opens the adjustments screen, and popping it returns to the same day
        // controller.
        tapRow(findByText(view, "Overtime is available on this day."));
        await(() -> topController(app) instanceof AdvertisedAdjustmentsController);
        app.popViewController();
        await(() -> topController(app) == day);
        // Position 2 is scrolled to so that its section header, Shifts, comes into view.
        find(view, StickyListHeadersListView.class).setSelection(2);
        idle();
        assertNotNull(findByText(view, "Shifts"));

        // the strip moves to the next day
        ((ViewGroup) find(view, ScheduleDayController.ScheduleWeekHeader.class)).getChildAt(4).performClick();
        // Tapping child 4 of the seven moves one day ahead, and 600 ms lets the move finish before
        // the title is read.
        letTimePass(600);
        assertEquals(date.addDays(1).mediumDateString(), day.getTitle());
    }

    @Test
    public void tappingADayNotLoadedYetSaysNoDataAvailable()
    {
        AppController app = signIn("alex", "alex123");
        swipe(scheduleCalendar(app), 1);
        Date next = scheduleCalendar(app).currentMonthFirstDay;
        await(() -> !CalendarDay.maxDate().isBefore(next.addDays(124)));
        // The target is five days past the furthest day loaded.
        Date notLoaded = CalendarDay.maxDate().addDays(5);
        // Opened again from the menu, the schedule spans whole months until its first load answers:
        // the looper does not run between the tap on the menu and the tap on the day.
        View menu = openMenu(app);
        await(() -> findByText(menu, "Schedule") != null);
        View item = rowOf(findByText(menu, "Schedule"));
        ((AdapterView<?>) item.getParent()).performItemClick(item, 0, 0);
        // The menu's fragment change runs at once, so the new calendar is found before any load
        // answers.
        app.getSupportFragmentManager().executePendingTransactions();
        ScheduleCalendarView calendar = scheduleCalendar(app);
        // The calendar is given a size, because date taps aim at cell bounds and swipes use its
        // width.
        calendar.layout(0, 0, 320, 400);
        while (!calendar.currentMonthFirstDay.isSameMonth(notLoaded)) swipe(calendar, 1);
        tapDate(calendar, notLoaded);
        await(() -> dialogText("No data available.") != null);
        // No day screen is pushed; the schedule stays the only controller.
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
        // Each entry gives a day offset from today, a button on that day, and the controller class
        // expected on top after the tap.
        Object[][] buttons = {{2, "Swap shift", ShiftSwapRequestController.class}, {2, "Request leave", LeaveDetailController.class},
                {8, "Accept/decline", OfferedShiftsAcceptController.class}, {14, "Leave booked", LeaveDetailController.class},
                {24, "Leave pending", LeaveDetailController.class}, {4, "Availability", AvailabilityController.class},
                {free, "Available", AvailabilityController.class}, {free, "Unavailable", AvailabilityController.class}};
        for (Object[] button : buttons)
        {
            openDay(app, today.addDays((Integer) button[0]));
            pressDayButton(app, (String) button[1]);
            await(() -> ((Class<?>) button[2]).isInstance(topController(app)));
            // the swap screen loads its options before it is left
            await(() -> dialogText("Getting available swaps…") == null);
        }
    }

    @Test
    public void requestingLeaveWithoutEntitlementsSaysNoLeaveAvailable()
    {
        // This user has no leave entitlements, so the request stops with a dialog on the day
        // screen.
        AppController app = signIn("casey", "casey123");
        openDay(app, new Date().dateAtStartOfDay().addDays(1));
        pressDayButton(app, "Request leave");
        await(() -> dialogText("No leave available") != null);
        assertTrue(topController(app) instanceof ScheduleDayController);
    }

    // Job 6
    @Test
    public void customDayButtonOpensItsPageWhichClosesAndRefreshesTheDay() throws Exception
    {
        AppController app = signIn("alex", "alex123");
        // The day is the first of next month, and the page URL carries it as an ISO date.
        Date date = new Date().dateAtStartOfDay().lastDayOfMonth().addDays(1);
        ScheduleDayController day = openDay(app, date);
        WebView web = openPage(app, "Day note");
        String page = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(url() + "/pages/daynote?date=" + date.iso8601DateString(), page);
        // The page saves the note with the sign-in the headers carry and sends the app to closerefresh.
        HttpURLConnection save = (HttpURLConnection) new URL(page).openConnection();
        // The redirect is not followed, so that the 302 and its Location can be read and handed to
        // the web view.
        save.setInstanceFollowRedirects(false);
        save.setDoOutput(true);
        // The form body carries the token and user ID from the headers the page was loaded with.
        save.getOutputStream().write(("Note=Bring+the+keys&AuthenticationToken=" + headers.get("AuthenticationToken") + "&UserID=" + headers.get("UserID")).getBytes());
        assertEquals(302, save.getResponseCode());
        request(web, save.getHeaderField("Location"));
        await(() -> topController(app) == day && findByText(day.getView(), "Note: Bring the keys") != null);

        // The close command alone also returns to the day.
        request(openPage(app, "Day note"), "t2wappcmd://close");
        await(() -> topController(app) == day);
        // back on the schedule, the 1st's calendar cell carries the note's marker
        app.popViewController();
        idle();
        // The note reaches the calendar cell's first event as its additional text once the
        // schedule is back on top.
        assertEquals("Note: Bring the keys", ((ScheduleDayEvent) cell(scheduleCalendar(app), date).getEvents().get(0)).day.additionalText);
    }

    // Job 7
    @Test
    public void rapidAvailabilitySavesEachTappedDay()
    {
        AppController app = signIn("alex", "alex123");
        ScheduleCalendarView calendar = scheduleCalendar(app);
        View button = toolbar(app).availabilityButton;
        // The button is hidden on last month, and three swipes forward, two months past today's,
        // show it.
        swipe(calendar, -1);
        assertEquals(View.GONE, button.getVisibility());
        for (int i = 0; i < 3; i++) swipe(calendar, 1);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The dialog choices switch on the mode for marking days available.
        button.performClick();
        idle();
        dialogText("Available").performClick();
        dialogText("Enable").performClick();
        idle();
        // the 1st, the day setDate's month check passes over, then the 2nd
        Date first = calendar.currentMonthFirstDay;
        tapDate(calendar, first);
        await(() -> status(cell(calendar, first)) == IconImageType.AVAILABLE);
        // The tap saves the day's status without pushing a day screen.
        assertEquals(1, app.getViewControllers().size());

        // With the server stopped, the next tapped day's save fails and shows the message.
        server.stop();
        tapDate(calendar, first.addDays(1));
        await(() -> dialogText("Failed to save availability.") != null);
        // the button again ends the mode: a tap opens the day
        button.performClick();
        // After the mode ends, a date tap opens the day as usual.
        tapDate(calendar, first.addDays(2));
        await(() -> topController(app) instanceof ScheduleDayController);
    }

    // ---- helpers

    static WebView openPage(AppController app, String title)
    {
        pressDayButton(app, title);
        // Waits for the page controller and its screen, so that the web view inside can be found.
        await(() -> topController(app) instanceof HookedUrlController && topScreen(app) != null);
        return find(topScreen(app), WebView.class);
    }

    /** The page's web view asks for the URL, as a link or redirect makes it do. */
    static void request(WebView web, String url)
    {
        // Every method on the proxy answers with the parsed Uri, which is what the client reads
        // through getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The shadow's client gets the request as the web view would pass it for a link or
        // redirect, and idle runs what follows.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        idle();
    }

    static long count(BaseAdapter adapter, EnumSet<IconImageType> kinds)
    {
        long n = 0;
        // Items whose day status is one of the kinds are counted, across every item the adapter
        // currently holds.
        for (int i = 0; i < adapter.getCount(); i++) if (kinds.contains(((ScheduleDayEvent) adapter.getItem(i)).day.getIconImageType())) n++;
        return n;
    }

    static ScheduleController schedule(AppController app)
    {
        // The schedule is the controller at index 0 of the app's stack.
        return (ScheduleController) app.getViewControllers().get(0);
    }

    static ScheduleController.ScheduleToolbar toolbar(AppController app)
    {
        // Only the toolbar directly inside the schedule's view group is taken, so a toolbar of the
        // same class deeper in the screen is passed over.
        return (ScheduleController.ScheduleToolbar) find(schedule(app).getView(), v -> v instanceof ScheduleController.ScheduleToolbar && v.getParent() == schedule(app).getViewGroup());
    }

    /** The status icon the calendar draws on the cell. */
    static IconImageType status(CalendarDayCell cell)
    {
        // A cell's status is read from its first event's day.
        return ((ScheduleDayEvent) cell.getEvents().get(0)).day.getIconImageType();
    }
}
