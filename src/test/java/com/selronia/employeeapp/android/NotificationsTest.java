package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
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
        return ((TextView) ((NotificationBadge) find(root, v -> v instanceof NotificationBadge)).getChildAt(0)).getText().toString();
    }

    static Object top(AppController app)
    {
        return app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content);
    }

    /** Taps the toolbar's bell and waits for the list. */
    static View openNotifications(AppController app)
    {
        RightToolbarButtons buttons = (RightToolbarButtons) find(root(app), v -> v instanceof RightToolbarButtons);
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
        await(() -> top(app) instanceof NotificationsController && find(((NotificationsController) top(app)).getView(), v -> v instanceof ListView) != null);
        return ((NotificationsController) top(app)).getView();
    }

    /** Touches the link in the message as a finger does. */
    static void tapLink(View screen, String message)
    {
        TextView text = findByText(screen, message);
        Spanned spanned = (Spanned) text.getText();
        int offset = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]) + 1;
        Layout layout = text.getLayout();
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBellListsNotificationsThatAreMarkedReadAndDeleted()
    {
        AppController app = signIn("alex", "alex123");
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> findByText(menu, "Availability") != null);
        assertEquals("2", badge(menu));
        assertNotNull(findByText(menu, "Shift offered"));
        assertNotNull(findByText(menu, "Leave approved"));
        assertNull(findByText(menu, "Welcome"));

        View screen = openNotifications(app);
        ListView list = (ListView) find(screen, v -> v instanceof ListView);
        assertEquals(4, list.getCount());
        assertEquals("2", badge(screen));
        list.performItemClick(list.getChildAt(1), 1, 0);
        await(() -> "1".equals(badge(find(root(app), v -> v instanceof RightToolbarButtons))));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 0);
        dialogText("Delete").performClick();
        await(() -> list.getCount() == 3 && dialogText("Deleting notification…") == null);
        // the list as the server now holds it: 4004 gone, 4002 read
        assertNull(findByText(screen, "Welcome"));
        assertEquals("1", badge(screen));
    }

    @Test
    public void linksInMessagesOpenTheirScreens()
    {
        AppController app = signIn("alex", "alex123");
        tapLink(openNotifications(app), "Your annual leave has been approved. View your leave");
        await(() -> top(app) instanceof LeaveController);

        tapLink(openNotifications(app), "You have been offered a shift on the terrace. View the offer");
        await(() -> top(app) instanceof OfferedShiftsAcceptController);
        assertEquals(2005, ((com.selronia.libcore.android.models.OfferedShift) ((OfferedShiftsAcceptController) top(app)).getArguments().getSerializable("offeredShift")).scheduleShiftID);

        EmployeeApp.processHyperLink("t2wappcmd://acceptoffer?scheduleshiftofferid=999");
        await(() -> dialogText("This shift is no longer available.") != null);
    }

    @Test
    public void aPushNotificationOpensTheAppOnIt()
    {
        signIn("alex", "alex123");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LaunchController.class).putExtra("notification_id", "4002");
        Robolectric.buildActivity(LaunchController.class, push).setup();
        AppController app = presented();
        await(() -> top(app) instanceof LeaveController);
        assertTrue(app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NotificationsController));
    }
}
