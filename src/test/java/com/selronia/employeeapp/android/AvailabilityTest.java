/*
 * Drives the availability screens end to end against the test server. A test signs in and opens a
 * screen through the menu. It edits rows through the time span picker and the section header
 * buttons, saves, and then reopens the screen or reads the stored models to check what came back.
 * span builds the row text the screen shows for a status and an hour range. pick sets and confirms
 * the picker once it is attached under the tag TimeSpanPicker, and header acts on a day's section
 * header. Times are given as whole hours, and the helpers turn them into seconds since midnight.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.press;
import static com.selronia.employeeapp.android.Views.row;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.TimeSpanPicker;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.UserAvailability;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AvailabilityTest extends ServerTest
{
    /**
     * Builds a row label from hours by multiplying each by 3600 and formatting it with
     * TimeSpanPicker.stringForTime. For example, span("can", 15, 18) joins the formatted 54000 and
     * 64800 second marks with " - " after "You can work ". The screen uses the typographic
     * apostrophe, so callers pass "can’t", not "can't".
     */
    static String span(String can, int from, int to)
    {
        return "You " + can + " work " + TimeSpanPicker.stringForTime(from * 3600.0) + " - " + TimeSpanPicker.stringForTime(to * 3600.0);
    }

    /** Sets the open time span picker and taps the status and Done. */
    static void pick(AppController app, int from, int to, String status)
    {
        // The picker appears asynchronously, so the lookup waits for the fragment to exist before
        // the cast on the next line uses it.
        await(() -> app.getSupportFragmentManager().findFragmentByTag("TimeSpanPicker") != null);
        TimeSpanPicker picker = (TimeSpanPicker) app.getSupportFragmentManager().findFragmentByTag("TimeSpanPicker");
        // Hours become seconds since midnight, so a from of 10 sets 36000.
        picker.setStartTime(from * 3600);
        picker.setEndTime(to * 3600);
        // The status button is pressed before Done so the chosen status is in place when the
        // picker is confirmed. Both buttons are found by their text inside the dialog's window.
        press(picker.getDialog().getWindow().getDecorView(), status);
        press(picker.getDialog().getWindow().getDecorView(), "Done");
    }

    /** The section header row of this day, and taps its button (Reset, or + when button is null). */
    static void header(View screen, String day, String button)
    {
        View row = row(screen, day);
        if (button != null) press(row, button);
        else find(row, v -> v instanceof ImageView && v.hasOnClickListeners() && v.isShown()).performClick();
        letTimePass(10);
    }

    /**
     * Edits Sunday to an unavailable 10 to 14 span and adds an available 15 to 18 span. Its icon
     * then turns that span into a preference, and Wednesday is reset. The test saves and reopens
     * the screen to check that each change came back. Saturday is expected as an unavailable 0 - 0
     * span.
     */
    @Test
    public void generalAvailabilityIsSavedAndComesBack()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Availability");
        View screen = topScreen(app);
        tapRow(row(screen, "Sunday"));
        pick(app, 10, 14, "Unavailable");
        header(screen, "Sunday", null);
        tapRow(row(screen, "You are available all hours"));
        pick(app, 15, 18, "Available");
        find(row(screen, span("can", 15, 18)), ImageView.class).performClick();
        header(screen, "Wednesday", "Reset");
        press(root(app), "SAVE");
        awaitDialog("Saved.");
        letTimePass(1500);

        tapMenu(app, "Availability");
        View again = topScreen(app);
        // A new screen instance shows that the rows were rebuilt on reopening rather than kept
        // from the edited view.
        assertNotSame(screen, again);
        View sunday = row(again, "Sunday");
        assertNotNull(findByText(sunday, span("can’t", 10, 14)));
        assertNotNull(findByText(row(again, span("prefer to", 15, 18)), span("prefer to", 15, 18)));
        assertNotNull(findByText(row(again, "Wednesday"), "You are available all hours"));
        assertNotNull(findByText(row(again, "Saturday"), span("can’t", 0, 0)));
    }

    /**
     * Marks today unavailable from the day view and accepts the picker's defaults. It attaches a
     * simulated location and checks that the stored UserAvailability carries the start time and
     * coordinates.
     */
    @Test
    public void unavailableTodayCarriesTheLocation() throws Exception
    {
        AppController app = signIn("sam", "sam123");
        Date today = new Date().dateAtStartOfDay();
        press(openDay(app, today).getView(), "Unavailable");
        press(awaitDialog("If necessary, adjust the times you are unavailable - then tap the Save button."), "OK");
        await(() -> app.getSupportFragmentManager().findFragmentByTag("TimeSpanPicker") != null);
        press(awaitDialog("Done"), "Done");
        View screen = topScreen(app);
        // With the picker's defaults left alone, the span reads as 9 to 17.
        assertNotNull(findByText(screen, span("can’t", 9, 17)));
        // Fine location permission is granted before the location button is pressed, since the
        // button leads to a location fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        press(screen, "Add your current location");
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5072);
        here.setLongitude(-0.1276);
        // The fix is fed through the shadow LocationManager, and letTimePass then gives the app
        // time to receive it.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        letTimePass(10);
        assertNotNull(findByText(screen, "Your location has been set"));
        press(root(app), "SAVE");
        awaitDialog("Saved.");
        letTimePass(1500);
        UserAvailability saved = UserAvailability.availabilityForDate(today).get(0);
        assertTrue(saved.isUnavailable);
        // 32400 is 9 hours in seconds, matching the start of the 9 to 17 span shown above.
        assertEquals(32400, saved.startTime, 0);
        assertEquals(51.5072, saved.latitude, 1e-6);
        assertEquals(-0.1276, saved.longitude, 1e-6);
    }

    /**
     * Saving the screen straight after opening it, with no edits, must report that there is
     * nothing to save.
     */
    @Test
    public void nothingToSave()
    {
        AppController app = signIn("sam", "sam123");
        tapMenu(app, "Availability");
        ListView list = find(topScreen(app), ListView.class);
        int rows = list.getAdapter().getCount();
        list.reloadData(); // the week's header shows once
        // Comparing the counts around reloadData catches rows that are duplicated by a reload.
        assertEquals(rows, list.getAdapter().getCount());
        press(root(app), "SAVE");
        assertNotNull(awaitDialog("Nothing to save!"));
    }
}
