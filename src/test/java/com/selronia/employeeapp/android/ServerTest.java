package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.field;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.LaunchController;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.EmployerServer;

/** Runs the app against the stand-in employer server, started on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesAvailable.class)
public abstract class ServerTest
{
    protected EmployerServer server;

    @Before
    public void startServer() throws Exception
    {
        server = EmployerServer.start(0);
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
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    public static View root(Activity activity)
    {
        return activity.getWindow().getDecorView();
    }

    public static void tap(Activity activity, String text)
    {
        await(() -> findByText(root(activity), text) != null);
        findByText(root(activity), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The AppController that the app started last (as EmployeeApp.presentApp does), set up. */
    public static AppController presented()
    {
        return opened(AppController.class);
    }

    /** The activity of this class that the app started last, once it has started one, set up. */
    public static <T extends Activity> T opened(Class<T> type)
    {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent() == null ? null : started[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
