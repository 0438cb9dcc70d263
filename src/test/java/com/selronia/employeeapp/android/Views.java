package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.ServerTest.letTimePass;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selronia.employeeapp.android.views.InputTextField;
import com.selronia.libcore.android.Date;
import com.telerik.widget.calendar.CalendarCellType;
import com.telerik.widget.calendar.CalendarDayCell;
import com.telerik.widget.calendar.RadCalendarView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowDialog;

/** Finds and taps views as a user reads and touches the screen. */
public class Views
{
    public static View find(View root, Predicate<View> test)
    {
        if (test.test(root) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    public static <T> T find(View root, Class<T> type)
    {
        return type.cast(find(root, type::isInstance));
    }

    public static TextView findByText(View root, String text)
    {
        return (TextView) find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** A text view whose text contains part. */
    public static TextView findContaining(View root, String part)
    {
        return (TextView) find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(part));
    }

    public static InputTextField field(View root, String placeholder)
    {
        return (InputTextField) find(root, view -> view instanceof InputTextField && placeholder.equals(((InputTextField) view).getPlaceholder()));
    }

    /** The latest dialog's window, or null when it does not show. */
    public static View latestDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : null;
    }

    /** The latest dialog's view holding the text, or null when no showing dialog has it. */
    public static TextView dialogText(String text)
    {
        return findByText(latestDialog(), text);
    }

    /** Taps the first view showing the text that takes taps itself or has a view around it that does (a title may read as its button). */
    public static void press(View root, String text)
    {
        View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && tappable(v) != null);
        assertNotNull(text, view);
        tappable(view).performClick();
        letTimePass(10);
    }

    /** The view, or the nearest view around it, that takes taps; null when none does. */
    private static View tappable(View view)
    {
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** The list row holding the view. */
    public static View rowOf(View view)
    {
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Scrolls the screen's list a row at a time (a list makes only the rows on screen) until a row that passes the test shows; null when none does. */
    public static View row(View screen, Predicate<View> test)
    {
        AdapterView<?> list = find(screen, AdapterView.class);
        for (int i = 0; list != null && i < list.getCount(); i++)
        {
            list.setSelection(i);
            letTimePass(10);
            for (int c = 0; c < list.getChildCount(); c++)
                if (test.test(list.getChildAt(c))) return list.getChildAt(c);
        }
        return null;
    }

    /** The row of the screen's list holding this text, scrolled to; null when none does. */
    public static View row(View screen, String text)
    {
        return row(screen, v -> findByText(v, text) != null);
    }

    /** The row at this position of the screen's list, scrolled to. */
    public static View rowAt(View screen, int position)
    {
        AdapterView<?> list = find(screen, AdapterView.class);
        list.setSelection(position);
        letTimePass(10);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the list row holding the view, as a touch on the row does (onItemClick). */
    public static void tapRow(View inRow)
    {
        View row = rowOf(inRow);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        letTimePass(10);
    }

    /** Taps the list row showing the text. */
    public static void tapRow(View root, String text)
    {
        tapRow(findByText(root, text));
    }

    /** Long-presses the list row holding the view (onItemLongClick). */
    public static void longPressRow(View inRow)
    {
        View row = rowOf(inRow);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        letTimePass(10);
    }

    /** The date cells the calendar draws. */
    @SuppressWarnings("unchecked")
    public static List<CalendarDayCell> cells(RadCalendarView calendar)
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

    public static CalendarDayCell cell(RadCalendarView calendar, Date date)
    {
        return cells(calendar).stream().filter(c -> c.getDate() == date.millisecondsSince1970()).findFirst().get();
    }

    private static long touches;

    /** A finger down at x0, moved to x1 and lifted; touches stand a second apart, so that no two taps make a double tap. */
    public static void touch(View view, float x0, float x1, float y)
    {
        long t = SystemClock.uptimeMillis() + (touches += 1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        if (x0 != x1) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** Taps the date's cell on the calendar. */
    public static void tapDate(RadCalendarView calendar, Date date)
    {
        CalendarDayCell c = cell(calendar, date);
        touch(calendar, (c.getLeft() + c.getRight()) / 2f, (c.getLeft() + c.getRight()) / 2f, (c.getTop() + c.getBottom()) / 2f);
    }

    /** A sideways swipe to the next (1) or previous (-1) month. */
    public static void swipe(RadCalendarView calendar, int month)
    {
        int w = calendar.getWidth();
        touch(calendar, month > 0 ? w - 10 : 10, month > 0 ? 10 : w - 10, calendar.getHeight() / 2f);
    }
}
