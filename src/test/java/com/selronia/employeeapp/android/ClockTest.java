/*
 * Tests clocking on and off, location tracking across pause and resume, and two refusals from the
 * server. The site field is appended to the server address through url(). A test that sets it
 * talks to a different route, and it starts empty for the others. tapClock and clockScreen reach
 * the clock through the toolbar. status reads back an attendance record by waiting on a callback
 * that writes into a one-element array.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.SwitchCompat;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.ApplicationDataController;
import com.selronia.employeeapp.android.controllers.FullScreenController;
import com.selronia.employeeapp.android.views.RightToolbarButtons;
import com.selronia.libcore.android.HTTPClient;

import net.velbeza.android.utilities.json.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ClockTest extends ServerTest
{
    /**
     * JUnit creates a fresh instance for each test, so a value set by one test never carries over
     * to another.
     */
    private String site = "";

    @Override
    protected String url()
    {
        return super.url() + site;
    }

    /** Taps the toolbar's clock. */
    static void tapClock(AppController app)
    {
        RightToolbarButtons buttons = find(root(app), RightToolbarButtons.class);
        // The clock is the toolbar's second child.
        buttons.getChildAt(1).performClick();
    }

    /** The clock screen the toolbar's clock opened. */
    static Activity clockScreen(AppController app)
    {
        tapClock(app);
        return opened(FullScreenController.class);
    }

    static JsonObject status(long attendanceID)
    {
        // The callback runs later, so a one-element array gives the lambda a slot to write into.
        // The error argument is ignored, and only a non-null result ends the wait.
        JsonObject[] status = new JsonObject[1];
        // The id is narrowed to int for the client call. status(0) is used right after clocking
        // on, before any attendance id is known.
        HTTPClient.getInstance().getAttendanceStatus((int) attendanceID, (result, etag, error) -> status[0] = result);
        await(() -> status[0] != null);
        return status[0];
    }

    /**
     * Sets a device id, GPS permission and a recent last-known fix before signing in. The clock-on
     * record must then carry the shift, the device and the latitude. Clocking off with the
     * location switch turned off must record the device but no latitude.
     */
    @Test
    public void clockOnAndOffSendTheShiftTimePlaceAndDevice()
    {
        // The deviceId extra given here is the value expected later in both ClockOnDeviceID and
        // ClockOffDeviceID.
        Robolectric.buildActivity(ApplicationDataController.class, new Intent().putExtra("deviceId", "KIOSK-7")).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setAccuracy(8);
        // The fix is stamped with the current time so that it counts as recent when the app reads
        // it.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        AppController app = signIn("alex", "alex123");

        Activity clock = clockScreen(app);
        press(root(clock), "Clock on");
        await(() -> dialogText("Successfully clocked on.") != null);
        letTimePass(2000);
        // After the success dialog and a pause, the clock screen is expected to close itself.
        assertEquals(true, clock.isFinishing());
        JsonObject on = status(0);
        assertEquals(2001, (int) on.getInt("ScheduleShiftID"));
        assertEquals("KIOSK-7", on.getString("ClockOnDeviceID"));
        assertEquals(51.5, on.getDouble("ClockOnLatitude"), 0.001);

        Activity clockOff = clockScreen(app);
        SwitchCompat send = find(root(clockOff), SwitchCompat.class);
        // Unchecking this switch is why ClockOffLatitude is expected to be null below.
        send.setChecked(false);
        press(root(clockOff), "Clock off");
        await(() -> dialogText("Successfully clocked off.") != null);
        // The attendance id from the clock-on record ties the clock-off read to the same
        // attendance.
        JsonObject off = status(on.getLong("ScheduleShiftAttendanceID"));
        assertEquals("KIOSK-7", off.getString("ClockOffDeviceID"));
        assertNull(off.getDouble("ClockOffLatitude"));
        assertNotNull(off.getString("ClockedOff"));
    }

    /**
     * Checks that the app's LocationManager singleton is a registered update listener after setup.
     * It must be removed on pause and registered again on resume, and each check after a start
     * waits for the app to settle first.
     */
    @Test
    public void locationTrackingStartsAgainWhenTheAppComesBack()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // A separate AppController is built from the signed-in one's intent so its lifecycle can
        // be driven directly.
        ActivityController<AppController> app = Robolectric.buildActivity(AppController.class, signIn("alex", "alex123").getIntent()).setup();
        settle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(LocationManager.getInstance()));

        app.pause();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(LocationManager.getInstance()));
        app.resume();
        settle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(LocationManager.getInstance()));
    }

    @Test
    public void noShiftFound()
    {
        AppController app = signIn("sam", "sam123");
        tapClock(app);
        await(() -> dialogText("No shift found.") != null);
    }

    @Test
    public void handsetTimeInconsistentWithTheServer()
    {
        // Points url() at the offset route, so the clock reply reports a time mismatch.
        site = "/offsetclock";
        AppController app = signIn("alex", "alex123");
        tapClock(app);
        await(() -> dialogText("Handset time is inconsistent with the server please ensure your device is configured correctly.") != null);
    }
}
