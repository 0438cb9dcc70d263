package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.field;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static com.selronia.employeeapp.android.Views.latestDialog;
import static com.selronia.employeeapp.android.Views.press;
import static com.selronia.employeeapp.android.Views.row;
import static com.selronia.employeeapp.android.Views.swipe;
import static com.selronia.employeeapp.android.Views.tapDate;
import static com.selronia.employeeapp.android.Views.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.FullScreenWebViewController;
import com.selronia.employeeapp.android.controllers.LaunchController;
import com.selronia.employeeapp.android.controllers.ScheduleDayController;
import com.selronia.employeeapp.android.controllers.ViewController;
import com.selronia.employeeapp.android.views.DayStatusToolbar;
import com.selronia.employeeapp.android.views.ScheduleCalendarView;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.models.CalendarDay;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.velbeza.android.utilities.http.OperationManager;

import standin.server.EmployerServer;

/** Runs the app against the stand-in employer server, started on a free port for each test, and drives it as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesAvailable.class)
public abstract class ServerTest
{
    protected EmployerServer server;

    @Before
    public void startServer() throws Exception
    {
        server = EmployerServer.start(0);
        declared(LocationManager.class, "_instance").set(null, null); // each test starts the app anew, with its own location service
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    protected String url()
    {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Idles the main looper while Volley's threads work, until the condition holds (at most 20 s). */
    public static void await(BooleanSupplier condition)
    {
        idle();
        awaitEach(ServerTest::idle, condition);
    }

    /** As await, with the looper's clock moving on 100 ms a round, for screens that act after a delay (a second after a success). */
    public static void awaitAsTimePasses(BooleanSupplier condition)
    {
        awaitEach(() -> letTimePass(100), condition);
    }

    private static void awaitEach(Runnable step, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
            step.run();
        }
    }

    /** Idles the main looper until every request the app has sent is answered and handled, as a user waits for a screen to load. */
    public static void settle()
    {
        await(() -> { idle(); return requestsInFlight() == 0; });
    }

    /** The requests in the app's Volley queue that have not yet been answered and handled on the main looper. */
    static int requestsInFlight()
    {
        try
        {
            Object manager = declared(HTTPClient.class, "apiOperationManager").get(HTTPClient.getInstance());
            if (manager == null) return 0;
            Set<?> requests = (Set<?>) declared(RequestQueue.class, "mCurrentRequests").get(declared(OperationManager.class, "_operationQueue").get(manager));
            synchronized (requests) { return requests.size(); }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The type's own field of this name, opened for reading. */
    static Field declared(Class<?> type, String name) throws NoSuchFieldException
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs what is due on the main looper. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due (posted delays included). */
    public static void letTimePass(long milliseconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    public static View root(Activity activity)
    {
        return activity.getWindow().getDecorView();
    }

    /** Taps the view showing the text, once it shows. */
    public static void tap(Activity activity, String text)
    {
        await(() -> findByText(root(activity), text) != null);
        findByText(root(activity), text).performClick();
        idle();
    }

    /** Starts the app as the launcher does. */
    public static LaunchController launch()
    {
        return Robolectric.buildActivity(LaunchController.class).setup().get();
    }

    /** Types the employer's URL and goes on to the next step. */
    public static void enterUrl(LaunchController launch, String url)
    {
        tap(launch, "Sign in");
        field(root(launch), "Employer URL").setText(url);
        tap(launch, "Next");
    }

    /** Signs in with a password and opens the app as EmployeeApp.presentApp does. */
    public AppController signIn(String username, String password)
    {
        typeSignIn(username, password);
        return presented();
    }

    /** Goes through the sign-in form as a user and taps Sign in; returns the launch screen. */
    public LaunchController typeSignIn(String username, String password)
    {
        LaunchController launch = launch();
        enterUrl(launch, url());
        await(() -> field(root(launch), "Username") != null);
        field(root(launch), "Username").setText(username);
        tap(launch, "Next");
        await(() -> field(root(launch), "Password") != null);
        field(root(launch), "Password").setText(password);
        tap(launch, "Sign in");
        return launch;
    }

    /** Signs in as jordan through the employer's web page and opens the app as EmployeeApp.presentApp does. */
    public AppController webSignIn() throws Exception
    {
        LaunchController launch = launch();
        enterUrl(launch, url() + "/sso");
        FullScreenWebViewController web = opened(FullScreenWebViewController.class);
        WebView view = find(root(web), WebView.class);
        String page = shadowOf(view).getLastLoadedUrl();
        assertEquals(url() + "/sso/login", page);
        // The user fills in the page's form; the server redirects to the app's command URL, which
        // the WebView cannot open and reports to its client.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write("Username=jordan&Password=jordan123".getBytes());
        String redirect = post.getHeaderField("Location");
        assertTrue(redirect.startsWith("t2wappcmd://authenticated?AuthenticationToken="));
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", redirect);
        assertTrue(web.isFinishing());
        shadowOf(launch).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        return presented();
    }

    /** The AppController that the app started last (as EmployeeApp.presentApp does), set up, once what it loads on start has landed. */
    public static AppController presented()
    {
        AppController app = opened(AppController.class);
        settle();
        return app;
    }

    /** The activity of this class that the app started last, once it has started one, set up. */
    public static <T extends Activity> T opened(Class<T> type)
    {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent() == null ? null : started[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The screen controller on top of the app's stack. */
    public static ViewController topController(AppController app)
    {
        return app.getViewControllers().get(app.getViewControllers().size() - 1);
    }

    /** The view of the screen on top (null until it is made). */
    public static View topScreen(AppController app)
    {
        return topController(app).getView();
    }

    /** Opens the drawer; returns the menu. */
    public static View openMenu(AppController app)
    {
        app.getDrawer().openDrawer(Gravity.START, false);
        return app.getMenuController().getView();
    }

    /** Opens the drawer and taps its menu item (not a notification's row) with this title, once it lists it; waits for the screen's loads. */
    public static void tapMenu(AppController app, String title)
    {
        View menu = openMenu(app);
        Predicate<View> item = v -> v.getClass().getSimpleName().equals("MenuListItem") && findByText(v, title) != null;
        await(() -> row(menu, item) != null);
        tapRow(row(menu, item));
        letTimePass(500);
        settle();
    }

    /** Taps the + of a list screen (leave, skills) and returns the screen it opens. */
    public static View tapAddButton(AppController app)
    {
        find(topScreen(app), v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        letTimePass(500);
        return topScreen(app);
    }

    /** Taps the toolbar's back arrow. */
    public static void tapBackArrow(AppController app)
    {
        find(app.getToolbar(), v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() == app.getToolbar().getNavigationIcon()).performClick();
        letTimePass(500);
    }

    /** The latest dialog's window, once it shows the text. */
    public static View awaitDialog(String text)
    {
        awaitAsTimePasses(() -> dialogText(text) != null);
        return latestDialog();
    }

    /** Sets the date picker of the latest dialog, once it shows, to this many days from today, and taps OK. */
    public static void pickDate(int daysFromToday)
    {
        awaitAsTimePasses(() -> find(latestDialog(), DatePicker.class) != null);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        find(latestDialog(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(latestDialog(), "OK");
    }

    /** The calendar of the schedule, the app's root screen. */
    public static ScheduleCalendarView scheduleCalendar(AppController app)
    {
        return find(app.getViewControllers().get(0).getView(), ScheduleCalendarView.class);
    }

    /** Opens the day as a user does: back on the schedule, swipes to its month and taps it, once its data is loaded. */
    public static ScheduleDayController openDay(AppController app, Date date)
    {
        app.popToViewController(app.getViewControllers().get(0));
        idle();
        awaitAsTimePasses(() -> CalendarDay.cache().get(date) != null);
        ScheduleCalendarView calendar = scheduleCalendar(app);
        while (!calendar.currentMonthFirstDay.isSameMonth(date)) swipe(calendar, date.isAfter(calendar.currentMonthFirstDay) ? 1 : -1);
        tapDate(calendar, date);
        await(() -> topController(app) instanceof ScheduleDayController && topScreen(app) != null);
        return (ScheduleDayController) topController(app);
    }

    /** Taps the button with this title on the day's toolbar, once it shows. */
    public static void pressDayButton(AppController app, String title)
    {
        awaitAsTimePasses(() -> findByText(find(topScreen(app), DayStatusToolbar.class), title) != null);
        press(find(topScreen(app), DayStatusToolbar.class), title);
    }
}
