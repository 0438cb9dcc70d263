package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.ServerTest.await;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.ViewController;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.CalendarCellType;
import com.telerik.widget.calendar.RadCalendarView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Drives screens as a user does: the drawer menu, list rows, calendar days, dialogs. */
public class Taps
{
    /** Lets the main looper run for ms of clock time (posted delays included). */
    public static void run(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock run while Volley works, until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    /** A text view whose text contains part. */
    public static TextView findContaining(View root, String part)
    {
        return (TextView) Views.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part));
    }

    /** Taps the + of a list screen (leave, skills) and returns the screen it opens. */
    public static View add(AppController app)
    {
        Views.find(top(app), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        run(500);
        return top(app);
    }

    /** Taps the toolbar's back arrow. */
    public static void back(AppController app)
    {
        Views.find(app.getToolbar(), v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() == app.getToolbar().getNavigationIcon()).performClick();
        run(500);
    }

    /** The screen on top. */
    public static View top(AppController app)
    {
        List<ViewController> controllers = app.getViewControllers();
        return controllers.get(controllers.size() - 1).getView();
    }

    /** Opens the drawer and taps its menu item with this title. */
    public static void menu(AppController app, String title)
    {
        app.getDrawer().openDrawer(Gravity.START, false);
        View menu = app.getMenuController().getView();
        await(() -> find(menu, AdapterView.class) != null && ((AdapterView<?>) find(menu, AdapterView.class)).getCount() > 1);
        click(row(find(menu, AdapterView.class), v -> v.getClass().getSimpleName().equals("MenuListItem") && findByText(v, title) != null));
        run(500);
    }

    public static View find(View root, Class<?> type)
    {
        return Views.find(root, type::isInstance);
    }

    /** Scrolls the list until a row that passes test shows, and returns it. */
    public static View row(View list, Predicate<View> test)
    {
        AdapterView<?> adapterView = (AdapterView<?>) list;
        for (int i = 0; i < adapterView.getCount(); i++)
        {
            adapterView.setSelection(i);
            run(10);
            for (int c = 0; c < adapterView.getChildCount(); c++)
                if (test.test(adapterView.getChildAt(c))) return adapterView.getChildAt(c);
        }
        throw new AssertionError("no such row");
    }

    /** The row at this position of the list on screen. */
    public static View rowAt(View screen, int position)
    {
        AdapterView<?> list = (AdapterView<?>) find(screen, AdapterView.class);
        list.setSelection(position);
        run(10);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row of the list on screen holding this text. */
    public static View row(View screen, String text)
    {
        return row(find(screen, AdapterView.class), v -> findByText(v, text) != null);
    }

    public static void click(View row)
    {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        run(10);
    }

    public static void longClick(View row)
    {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        run(10);
    }

    /** Taps the view showing text, or the nearest clickable view around it. */
    public static void press(View root, String text)
    {
        View view = findByText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        run(10);
    }

    /** The latest dialog's window, once it shows text. */
    public static View dialog(String text)
    {
        until(() -> Views.dialogText(text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Taps a date on the schedule's month calendar. */
    public static void tapDay(AppController app, long startOfDay) throws Exception
    {
        RadCalendarView calendar = (RadCalendarView) find(app.getWindow().getDecorView(), RadCalendarView.class);
        Field cells = RadCalendarView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        for (CalendarCell cell : (List<CalendarCell>) cells.get(calendar))
            if (cell.getDate() == startOfDay && cell.getCellType() == CalendarCellType.Date)
            {
                float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
                calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                calendar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
                run(500);
                return;
            }
        throw new AssertionError("day not shown");
    }

    /** Today's start in the calendar's time zone. */
    public static long today(AppController app)
    {
        Calendar day = (Calendar) ((RadCalendarView) find(app.getWindow().getDecorView(), RadCalendarView.class)).getCalendar().clone();
        day.setTimeInMillis(System.currentTimeMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
