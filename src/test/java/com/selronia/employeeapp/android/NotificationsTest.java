/*
 * Tests the notification bell, its unread badge, marking notifications read, deleting them, links
 * in messages and opening the app from a push. badge reads the count text under a given root.
 * openNotifications opens the list from the toolbar and waits for both the list and its refresh.
 * tapLink delivers a touch at the link's position on screen so the text view's own link handling
 * runs.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.longPressRow;
import static com.selronia.employeeapp.android.Views.tapRow;
import static com.selronia.employeeapp.android.Views.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.LaunchController;
import com.selronia.employeeapp.android.controllers.LeaveController;
import com.selronia.employeeapp.android.controllers.NotificationsController;
import com.selronia.employeeapp.android.controllers.OfferedShiftsAcceptController;
import com.selronia.employeeapp.android.views.NotificationBadge;
import com.selronia.employeeapp.android.views.RightToolbarButtons;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationsTest extends ServerTest
{
    static String badge(View root)
    {
        // Reads the first NotificationBadge found under root, so passing the menu, the screen or
        // the toolbar chooses which badge is read.
        return ((TextView) find(root, NotificationBadge.class).getChildAt(0)).getText().toString();
    }

    /** Taps the toolbar's bell and waits for the list and its refresh. */
    static View openNotifications(AppController app)
    {
        RightToolbarButtons buttons = find(root(app), RightToolbarButtons.class);
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
        await(() -> topController(app) instanceof NotificationsController && find(topScreen(app), ListView.class) != null);
        settle(); // the list rebinds when its refresh lands
        return topScreen(app);
    }

    /** Touches the link in the message as a finger does. */
    static void tapLink(View screen, String message)
    {
        TextView text = findByText(screen, message);
        Spanned spanned = (Spanned) text.getText();
        // Aims one character into the first URLSpan so the point falls inside the link rather than
        // on its edge.
        int offset = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]) + 1;
        Layout layout = text.getLayout();
        // Layout coordinates exclude padding, so the total padding is added to get view
        // coordinates. The y value sits one pixel below the line top to stay inside that line.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() + 1;
        touch(text, x, x, y);
        idle();
    }

    /**
     * The menu shows a badge of 2 and two notification titles, without Welcome. The list holds
     * four rows. Tapping row 1 lowers the count to 1, and deleting row 3 leaves three rows.
     */
    @Test
    public void theBellListsNotificationsThatAreMarkedReadAndDeleted()
    {
        AppController app = signIn("alex", "alex123");
        View menu = openMenu(app);
        await(() -> findByText(menu, "Availability") != null);
        assertEquals("2", badge(menu));
        assertNotNull(findByText(menu, "Shift offered"));
        assertNotNull(findByText(menu, "Leave approved"));
        assertNull(findByText(menu, "Welcome"));

        View screen = openNotifications(app);
        ListView list = find(screen, ListView.class);
        assertEquals(4, list.getCount());
        assertEquals("2", badge(screen));
        tapRow(list.getChildAt(1));
        // The toolbar's badge is read to see the count change that the tap caused.
        await(() -> "1".equals(badge(find(root(app), RightToolbarButtons.class))));

        longPressRow(list.getChildAt(3));
        dialogText("Delete").performClick();
        // The wait also requires the deleting dialog to be gone, so the checks below see the list
        // after the delete has finished.
        await(() -> list.getCount() == 3 && dialogText("Deleting notification…") == null);
        // the list as the server now holds it: 4004 gone, 4002 read
        assertNull(findByText(screen, "Welcome"));
        assertEquals("1", badge(screen));
    }

    /**
     * The leave link must open the leave list, and the offer link the accept screen with shift
     * 2005 in its arguments. An app command for offer id 999 must report that the shift is no
     * longer available.
     */
    @Test
    public void linksInMessagesOpenTheirScreens()
    {
        AppController app = signIn("alex", "alex123");
        tapLink(openNotifications(app), "Your annual leave has been approved. View your leave");
        await(() -> topController(app) instanceof LeaveController);

        tapLink(openNotifications(app), "You have been offered a shift on the terrace. View the offer");
        await(() -> topController(app) instanceof OfferedShiftsAcceptController);
        // The offered shift is carried as a serializable argument under the key offeredShift.
        assertEquals(2005, ((com.selronia.libcore.android.models.OfferedShift) ((OfferedShiftsAcceptController) topController(app)).getArguments().getSerializable("offeredShift")).scheduleShiftID);

        // Calling processHyperLink directly sends the app command without needing a message to
        // tap.
        EmployeeApp.processHyperLink("t2wappcmd://acceptoffer?scheduleshiftofferid=999");
        await(() -> dialogText("This shift is no longer available.") != null);
    }

    /**
     * A push intent for notification 4002 relaunches the app through LaunchController. The app
     * must land on the leave screen with a NotificationsController still among its fragments.
     */
    @Test
    public void aPushNotificationOpensTheAppOnIt()
    {
        signIn("alex", "alex123");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LaunchController.class).putExtra("notification_id", "4002");
        Robolectric.buildActivity(LaunchController.class, push).setup();
        AppController app = presented();
        await(() -> topController(app) instanceof LeaveController);
        assertTrue(app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NotificationsController));
    }
}
