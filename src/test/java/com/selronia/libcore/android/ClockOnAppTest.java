/*
 * Runs the library's clock-on calls against the test server as a kiosk. Setup turns on
 * AppData.clockOnApp and points the HTTPClient at url(), and each test signs in casey as the
 * manager before its location, staff and shift calls. Every call goes through answer, which hands
 * over a ResultHandler that records the latest {result, error} pair and counts answers, then
 * awaits that count. ok adds the no-error check, and kioskSignIn adapts User.authenticate's
 * callback to the same shape. shifts and adhocUser fetch a location's shifts or its one ad-hoc
 * user again, so the tests read clocking status back from the server after clocking on and off.
 */
package com.selronia.libcore.android;

import static com.selronia.libcore.android.models.ClockonAppScheduleShift.ClockingStatus.CLOCKED_OFF;
import static com.selronia.libcore.android.models.ClockonAppScheduleShift.ClockingStatus.CLOCKED_ON;
import static com.selronia.libcore.android.models.ClockonAppScheduleShift.ClockingStatus.CLOCKED_PENDING;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selronia.employeeapp.android.ServerTest;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.ClockonAppScheduleShift;
import com.selronia.libcore.android.models.User;

import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

import org.junit.Before;
import org.junit.Test;

/** The library's clock-on calls, as a kiosk (AppData.clockOnApp) signed in by a manager makes them. */
public class ClockOnAppTest extends ServerTest
{
    private HTTPClient http;

    /**
     * Before each test, switch the library into clock-on-app mode and aim the client from
     * getInstance at the test server's url().
     */
    @Before
    public void kiosk() throws Exception
    {
        AppData.clockOnApp = true;
        http = HTTPClient.getInstance();
        http.setBaseURL(new URL(url()));
    }

    /** Makes a call and waits for its handler's nth answer: {result, error}. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object[] answer(Consumer<HTTPClient.ResultHandler> call, int n)
    {
        // One-element arrays act as variables the lambda can change, since captured locals must be
        // effectively final; out keeps only the latest answer, so with n of 2 the first answer's
        // pair would be overwritten by the second.
        Object[] out = new Object[2];
        int[] answers = {0};
        call.accept((result, etag, error) -> { out[0] = result; out[1] = error; answers[0]++; });
        await(() -> answers[0] >= n);
        return out;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> T ok(Consumer<HTTPClient.ResultHandler<T>> call)
    {
        // The lambda only adapts the handler's generic type; a non-null error then fails the test
        // before the unchecked cast of the result.
        Object[] out = answer(h -> call.accept(h), 1);
        assertNull(out[1]);
        return (T) out[0];
    }

    private static Object[] kioskSignIn(String username, String password)
    {
        // authenticate answers through a two-argument callback, so it is forwarded to the
        // ResultHandler with a null etag; [0] gets the User, [1] the error.
        return answer(h -> User.authenticate(username, password, null, true, false, (user, error) -> h.onResult(user, null, error)), 1);
    }

    /** getClockingShifts answers once, with the server's list. */
    @SuppressWarnings("unchecked")
    private static List<ClockonAppScheduleShift> shifts(String nodes)
    {
        Object[] out = new Object[2];
        int[] answers = {0};
        ClockonAppScheduleShift.getClockingShifts(new Date(), nodes, 0, (result, etag, error) -> { out[0] = result; out[1] = error; answers[0]++; });
        await(() -> answers[0] > 0);
        // The answer count is still checked after settle() returns, so a second answer from
        // getClockingShifts fails the test.
        settle();
        assertEquals(1, answers[0]);
        assertNull(out[1]);
        return (List<ClockonAppScheduleShift>) out[0];
    }

    private ClockonAppScheduleShift adhocUser(String nodes)
    {
        // Expects exactly one user for these nodes and builds an ad-hoc shift from that user's
        // JSON.
        JsonArray<JsonObject> users = ok(h -> http.clockonApp_getUsersForLocation(nodes, 0, null, null, 0, h));
        assertEquals(1, users.size());
        return ClockonAppScheduleShift.CreateClockonAppScheduleShiftAdHoc(users.getObject(0));
    }

    @Test
    public void managerSignsInAndListsLocationsAndStaff()
    {
        // Signing in as alex fails with ErrorAuthenticateManager, while casey's sign-in succeeds
        // as user 1004.
        assertTrue(kioskSignIn("alex", "alex123")[1] instanceof ErrorAuthenticateManager);
        assertEquals(1004, ((User) kioskSignIn("casey", "casey123")[0]).id);

        // Asked with 1004, casey's id, the server lists 2 locations; asked with 0 it lists all 4.
        JsonArray<JsonObject> managed = ok(h -> http.clockonApp_getUserLocation(1004, h));
        assertEquals(2, managed.size());
        assertEquals("Kitchen", managed.getObject(1).getString("Description"));
        JsonArray<JsonObject> all = ok(h -> http.clockonApp_getUserLocation(0, h));
        assertEquals(4, all.size());

        ClockonAppScheduleShift alex = adhocUser("301");
        assertEquals("Alex Morgan", alex.fullName);
        assertEquals(301, alex.locationID);
        assertFalse(alex.hasClockedOn());
        // With "true" as the fourth argument, 301's list grows from the 1 user adhocUser saw to 2.
        JsonArray<JsonObject> staff = ok(h -> http.clockonApp_getUsersForLocation("301", 0, null, "true", 0, h));
        assertEquals(2, staff.size());
    }

    @Test
    public void scheduledShiftsOfTheDayAndOfflineDays()
    {
        kioskSignIn("casey", "casey123");
        List<ClockonAppScheduleShift> today = shifts("301,302");
        assertEquals(1, today.size());
        ClockonAppScheduleShift shift = today.get(0);
        assertEquals(2001, shift.id);
        assertEquals("Alex Morgan", shift.fullName);
        assertEquals(301, shift.locationID);
        assertEquals(50.3702, shift.latitude, 1e-9);
        assertEquals(CLOCKED_PENDING, shift.getClockingStatus());

        // With 7 as its fourth argument, the offline call gives 6 shift ids where shifts gave 1
        // for today.
        List<ClockonAppScheduleShift> week = ok(h -> ClockonAppScheduleShift.getOfflineClockingShifts(new Date(), "301,302", 0, 7, h));
        assertEquals(Set.of(2001, 2002, 2003, 2004, 2101, 2102), week.stream().map(s -> s.id).collect(toSet()));
    }

    @Test
    public void clocksOnAndOffAShiftAndAtALocation()
    {
        kioskSignIn("casey", "casey123");
        // Today's one shift at 301 (id 2001, pending before) is clocked on, then fetched again.
        ClockonAppScheduleShift shift = shifts("301").get(0);
        JsonObject status = ok(h -> http.clockonApp_clockOn(shift, h));
        assertTrue(status.getBoolean("IsClockedOn"));
        ClockonAppScheduleShift on = shifts("301").get(0);
        assertEquals(CLOCKED_ON, on.getClockingStatus());
        // Overtime and the time string are checked on late, a separate object built from on, and
        // on as fetched is what goes to clockOff.
        ClockonAppScheduleShift late = new ClockonAppScheduleShift(on);
        late.finishTime = new Date().addMilliseconds(-60000); // still on a minute after the finish
        assertTrue(late.isUserInOvertime());
        late.finishTime = null;
        assertTrue(late.getShiftTimeString().endsWith(" - "));
        status = ok(h -> http.clockonApp_clockOff(on, h));
        assertEquals(CLOCKED_OFF, shifts("301").get(0).getClockingStatus());

        // Clocking on by user and location ids with no shift: 1001 at 302 then shows as that
        // location's ad-hoc user, on and not yet off.
        status = ok(h -> http.clockonApp_clockOn(1001, 302, "Tablet", h));
        ClockonAppScheduleShift adhoc = adhocUser("302");
        assertTrue(adhoc.hasClockedOn() && !adhoc.hasClockedOff());
        status = ok(h -> http.clockonApp_clockOff(adhoc, h));
        assertEquals(CLOCKED_OFF, adhocUser("302").getClockingStatus());

        // User 1002 has no shift at 301 now, so the server refuses and the handler's error carries
        // this message.
        Object[] refused = answer(h -> http.clockonApp_clockOn(1002, 301, "Tablet", h), 1);
        assertEquals("You have no shift to clock on to now.", ((Exception) refused[1]).getMessage());
    }

    @Test
    public void sendsClockingsMadeOffline()
    {
        kioskSignIn("casey", "casey123");
        // Only the error is checked here: the call must answer with a null error, and its result
        // is not looked at.
        assertNull(answer(http::clockonApp_determineOfflineClockingAvailable, 1)[1]);

        ClockonAppScheduleShift shift = shifts("301").get(0);
        // One AttendanceRequests entry: the shift clocked on at its scheduled start and off now.
        JsonObject clocking = new JsonObject();
        clocking.put("UserID", shift.userID);
        clocking.put("ScheduleShiftID", shift.id);
        clocking.put("ClockedOn", shift.startTime.iso8601DateTimeStringForWorkingTimezone());
        clocking.put("ClockedOff", new Date().iso8601DateTimeStringForWorkingTimezone());
        JsonArray<JsonObject> clockings = new JsonArray<>();
        clockings.add(clocking);
        JsonObject request = new JsonObject();
        request.put("AttendanceRequests", clockings);
        JsonObject sent = ok(h -> http.clockonApp_offlineClocking(request, h));
        assertEquals(1, sent.getArray("AttendanceResponses").size());

        // Read back, the shift is off and its clock-on time is the start time that was sent, not
        // the time of sending.
        ClockonAppScheduleShift done = shifts("301").get(0);
        assertEquals(CLOCKED_OFF, done.getClockingStatus());
        assertEquals(shift.startTime, done.clockOnTime);

        // request reaches clocking through clockings, and the assertion relies on this changed
        // UserID showing in the request sent again; the server then answers with
        // EXCEPTION_USER_ERROR as the message.
        clocking.put("UserID", 999);
        assertEquals(HTTPClient.EXCEPTION_USER_ERROR, ((Exception) answer(h -> http.clockonApp_offlineClocking(request, h), 1)[1]).getMessage());
    }
}
