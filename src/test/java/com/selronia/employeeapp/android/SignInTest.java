/*
 * Drives the sign-in screens under Robolectric against the server that the ServerTest base
 * supplies, through the same taps, typing and dialogs a user would see. The tests cover several
 * cases: password sign-in, the legacy combined form, empty-username checks, a rejected password,
 * web sign-in and a later start that signs in without typing. They also check that recreated
 * activities do not duplicate their fragments, and that signing out clears the stored sign-in and
 * loads the server's signed-out page. Each test builds its own launch screen, so no state carries
 * between them apart from what sign-in stores.
 */
package com.selronia.employeeapp.android;

import static com.selronia.employeeapp.android.Views.dialogText;
import static com.selronia.employeeapp.android.Views.field;
import static com.selronia.employeeapp.android.Views.find;
import static com.selronia.employeeapp.android.Views.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.FullScreenController;
import com.selronia.employeeapp.android.controllers.FullScreenWebViewController;
import com.selronia.employeeapp.android.controllers.LaunchController;
import com.selronia.employeeapp.android.controllers.ScheduleController;
import com.selronia.libcore.android.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends ServerTest
{
    @Test
    public void passwordSignInOpensTheScheduleAndMenu()
    {
        // signIn hands back the app screen reached with these credentials, and its content
        // container must hold the schedule.
        AppController app = signIn("alex", "alex123");

        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.app_controller_content) instanceof ScheduleController);
        View menu = openMenu(app);
        // The menu entries are polled until the first one appears, so the second entry is only
        // checked once the menu has filled.
        await(() -> findByText(menu, "Go home early/overtime") != null);
        assertNotNull(findByText(menu, "Notifications"));
    }

    @Test
    public void legacyModeAsksUsernameAndPasswordTogether()
    {
        // Under the legacymode path the form offers Username and Password on one screen, instead
        // of asking for the username first.
        LaunchController legacyMode = launch();
        enterUrl(legacyMode, url() + "/legacymode");
        await(() -> field(root(legacyMode), "Password") != null);
        assertNotNull(field(root(legacyMode), "Username"));

        LaunchController noMode = launch(); // MobileAuthenticationMode answers 404
        enterUrl(noMode, url() + "/legacy");
        await(() -> field(root(noMode), "Password") != null);
        field(root(noMode), "Username").setText("alex");
        field(root(noMode), "Password").setText("alex123");
        // Even when the mode query finds nothing, the combined form still signs in, since a screen
        // is presented after the tap.
        tap(noMode, "Sign in");
        assertNotNull(presented());
    }

    @Test
    public void anEmptyUsernameIsRequired()
    {
        LaunchController launch = launch();
        enterUrl(launch, url());
        await(() -> field(root(launch), "Username") != null);
        // Next is tapped with the Username field left empty.
        tap(launch, "Next");
        await(() -> dialogText("Username is required.") != null);

        LaunchController legacy = launch();
        enterUrl(legacy, url() + "/legacy");
        await(() -> field(root(legacy), "Password") != null);
        // A lone space draws the same message as no text at all.
        field(root(legacy), "Username").setText(" ");
        tap(legacy, "Sign in");
        await(() -> dialogText("Username is required.") != null);
    }

    @Test
    public void aWrongPasswordKeepsTheForm()
    {
        LaunchController launch = typeSignIn("alex", "wrong");

        await(() -> dialogText("Invalid username or password.") != null);
        assertNotNull(field(root(launch), "Password"));
        assertTrue(findByText(root(launch), "Sign in").isEnabled());
        // No activity was started after the failed attempt, so the user stays on the form.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void webSignInSignsInThroughThePageRedirect() throws Exception
    {
        assertNotNull(webSignIn());
    }

    @Test
    public void theNextStartSignsInWithTheStoredToken()
    {
        // The first sign-in leaves stored data behind, so the second launch presents a screen
        // without any typing.
        signIn("alex", "alex123");

        launch();
        assertNotNull(presented());
    }

    @Test
    public void recreatedScreensComeBackOnceEach()
    {
        LaunchController launch = launch();
        enterUrl(launch, url() + "/sso");
        // The web activity is rebuilt from the intent the launch started, which gives the test its
        // lifecycle to recreate.
        ActivityController<FullScreenWebViewController> web = Robolectric.buildActivity(FullScreenWebViewController.class, opened(FullScreenWebViewController.class).getIntent()).setup();
        web.recreate();
        // Exactly one fragment after recreate shows that the restored state did not add a second
        // copy.
        assertEquals(1, web.get().getSupportFragmentManager().getFragments().size());

        ActivityController<AppController> app = Robolectric.buildActivity(AppController.class, signIn("alex", "alex123").getIntent()).setup();
        // settle lets pending work finish both before and after recreate, so the counts reflect a
        // settled screen.
        settle();
        app.recreate();
        settle();
        assertEquals(1, app.get().getViewControllers().size());
        assertEquals(2, app.get().getSupportFragmentManager().getFragments().size()); // the schedule and the menu

        // The clock screen is opened from the recreated app, and is then recreated itself.
        ActivityController<FullScreenController> clock = Robolectric.buildActivity(FullScreenController.class, ClockTest.clockScreen(app.get()).getIntent()).setup();
        clock.recreate();
        assertEquals(1, clock.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void signOutFromTheMenuOpensTheLogoutPage()
    {
        AppController app = signIn("alex", "alex123");
        tapMenu(app, "Sign out");

        LaunchController launch = opened(LaunchController.class);
        // The UserSignedOut extra marks the launch screen as reached by signing out.
        assertTrue(launch.getIntent().getBooleanExtra("UserSignedOut", false));
        assertFalse(User.hasStoredAuthenticationData());
        FullScreenWebViewController web = opened(FullScreenWebViewController.class);
        // The web view's last load is the server's signed-out page, built from the same base URL
        // the sign-in used.
        assertEquals(url() + "/login/signedout", shadowOf(find(root(web), WebView.class)).getLastLoadedUrl());
    }
}
