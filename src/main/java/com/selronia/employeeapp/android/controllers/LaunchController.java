/*
 * Runs the app's launch screen: a splash background, an info panel and a button that, when tapped,
 * fades in a step-by-step sign-in form for employer URL, then username, then password. The form's
 * step is held in currentState and changed only through setState, which the Prev and Next buttons
 * and the field focus listeners call. After each step the server's authentication-mode reply
 * chooses the next step, or opens a full-screen web view whose result comes back in
 * onActivityResult. Every sign-in ends in startLogin and then handleAuthenticationResult, which
 * chains the data downloads that must finish before the main app is shown. Errors go to
 * handleLoginFailure.
 */
package com.selronia.employeeapp.android.controllers;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selronia.employeeapp.android.EmployeeApp;
import com.selronia.employeeapp.android.PushNotificationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.InputTextField;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.DownloadResource;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Notification;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

import net.velbeza.android.utilities.Device;
import net.velbeza.android.utilities.json.JsonObject;

import org.joda.time.DateTimeZone;

public class LaunchController extends AppCompatActivity {

    /**
     * Holds the three fields and the Prev/Next row. It starts fully transparent and only fades in
     * inside presentLogin, though its children exist from onCreate so they can be prefilled.
     */
    private LinearLayout _formHolder;
    /**
     * Created only in presentLogin, so it is null until the sign-in button is first tapped.
     */
    private ImageView _blurView;
    private LoginField _urlField;
    private LoginField _emailField;
    private LoginField _passwordField;
    /**
     * Plays two roles. Its first listener calls presentLogin, and presentLogin replaces that
     * listener with one that calls startLogin, so later taps submit the form.
     */
    private LoginButton _loginButton;
    private LinearLayout _navHolder;
    private ActionButton _nextButton;
    private ActionButton _prevButton;
    private ImageView _infoPanel;
    private FrameLayout _layout;

    /**
     * Written only by setState. It is read by the Prev/Next handlers and by the focus listeners to
     * decide which step to move to.
     */
    private LoginState currentState = LoginState.STATE_URL;

    /**
     * Passed to startActivityForResult for every web view opened here, and matched in
     * onActivityResult to pick out that web view's result.
     */
    public static int LOGIN_REQUEST_CODE = 2000;

    /**
     * Steps of the sign-in form. STATE_LEGACY shows the same fields as STATE_PASSWORD in setState,
     * but Prev from it goes straight back to STATE_URL, because it is reached straight from the
     * URL step.
     */
    enum LoginState {
        STATE_URL,
        STATE_LEGACY,
        STATE_USERNAME,
        STATE_PASSWORD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Records this activity as the root controller before anything else in onCreate runs.
        App.CURRENT_ROOT_CONTROLLER = this;

        super.onCreate(savedInstanceState);

        /*
         * Check if the app has been opened by a push notification, and extract the notification_id
         * This will be picked up once we actually get to the main app
         */
        Intent intent = getIntent();
        // The extra arrives as a string. A value that is not a number still sets the
        // opened-from-push flag, but leaves NOTIFICATION_ID as it was, because the parse exception
        // is swallowed.
        if (intent != null && intent.getExtras() != null) {
            String notificationId = intent.getExtras().getString("notification_id");
            if (notificationId != null) {
                PushNotificationManager.APP_OPENED_FROM_PUSH_NOTIFICATION = true;
                try {
                    PushNotificationManager.NOTIFICATION_ID = Integer.parseInt(notificationId);
                } catch (Exception e) {
                    // no action
                }
            }
        }

        // Start app center and analytics
        EmployeeApp.initAppCenter(this);
        EmployeeApp.initAnalytics(this);

        // Validate auth status
        final boolean hasStoredAuthenticationData = User.hasStoredAuthenticationData();

        // Set up the root layout
        _layout = new FrameLayout(this);
        // Taking focus on the root before its descendants, while focusable in touch mode, stops
        // the first text field from grabbing focus and raising the keyboard as the screen appears.
        _layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        _layout.setFocusableInTouchMode(true);
        _layout.requestFocus();
        setContentView(_layout);

        // Background
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageResource(R.drawable.splash);
        _layout.addView(background);

        // Form Holder
        _formHolder = new LinearLayout(this);
        _formHolder.setOrientation(LinearLayout.VERTICAL);
        _formHolder.setPadding(Device.toPixels(24), 0, Device.toPixels(24), 0);
        _formHolder.setAlpha(0);
        // Animates the fields as setState switches their visibility between VISIBLE and GONE.
        _formHolder.setLayoutTransition(new LayoutTransition());
        _layout.addView(_formHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));



        // Url Field
        _urlField = new LoginField(this);
        _urlField.setPlaceholder("Employer URL");
        _urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout.LayoutParams urlFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        urlFieldParams.topMargin = Device.toPixels(64);
        _formHolder.addView(_urlField, urlFieldParams);

        // Email Field
        _emailField = new LoginField(this);
        _emailField.setPlaceholder("Username");
        // Username and password start GONE; setState reveals them as the form advances.
        _emailField.setVisibility(View.GONE);
        _emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams emailFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailFieldParams.topMargin = Device.toPixels(13);
        _formHolder.addView(_emailField, emailFieldParams);

        // Password Field
        _passwordField = new LoginField(this);
        _passwordField.setPlaceholder("Password");
        _passwordField.setVisibility(View.GONE);
        _passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams passwordFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        passwordFieldParams.topMargin = Device.toPixels(13);
        _formHolder.addView(_passwordField, passwordFieldParams);

        // Navigation Holder
        _navHolder = new LinearLayout(this);
        _navHolder.setOrientation(LinearLayout.HORIZONTAL);
        _navHolder.setPadding(Device.toPixels(24), Device.toPixels(12), Device.toPixels(24), 0);
        _formHolder.addView(_navHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Prev Button
        _prevButton = new ActionButton(this, "Prev");
        _prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processPrevClick();
            }
        });
        _prevButton.setVisibility(View.GONE);
        // Both Prev and Next use MATCH_PARENT width with weight 1.0, so when both are visible the
        // row is split evenly between them.
        LinearLayout.LayoutParams prevButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(40), 1.0f);
        prevButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        prevButtonLayoutParams.topMargin = Device.toPixels(8);
        _navHolder.addView(_prevButton, prevButtonLayoutParams);

        // Next Button
        _nextButton = new ActionButton(this, "Next");
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNextClick();
            }
        });
        _nextButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams nextButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(40), 1.0f);
        nextButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        nextButtonLayoutParams.topMargin = Device.toPixels(8);
        _navHolder.addView(_nextButton, nextButtonLayoutParams);

        // Create content panel
        LinearLayout panelContainer = new LinearLayout(this);
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        // Inserted at index 1, so the stacking order becomes background, this panel, then the form
        // holder on top.
        _layout.addView(panelContainer, 1);

        // Info panel
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(370));
        _infoPanel = new ImageView(this);
        _infoPanel.setImageResource(R.drawable.swipable_panel_1);
        _infoPanel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        panelContainer.addView(_infoPanel, imageParams);

        // Begin button
        _loginButton = new LoginButton(this);
        // First listener only; presentLogin swaps it for one that submits the form.
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentLogin();
            }
        });
        LinearLayout.LayoutParams loginButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Device.toPixels(65), 0.0f);
        loginButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginButtonParams.topMargin = Device.toPixels(20);
        panelContainer.addView(_loginButton, loginButtonParams);
        _loginButton.requestFocus();

        // Populate values
        if (HTTPClient.getInstance().getBaseURL() != null) {
            _urlField.setText(HTTPClient.getInstance().getBaseURL().toExternalForm());
            _emailField.setText(HTTPClient.getInstance().getAuthenticationUsername());
        }

        // Focusing an earlier field steps the form back to that state
        _emailField.focusChanged = new InputTextField.TextFocusChanged() {
            @Override
            public void FocusChanged(boolean hasFocus) {
                // Only a step back from password to username is made here. In STATE_LEGACY,
                // focusing the username field leaves the state unchanged.
                if (hasFocus && currentState == LoginState.STATE_PASSWORD) { // Only allow them to skip back one level
                    setState(LoginState.STATE_USERNAME);
                }
            }
        };
        _urlField.focusChanged = new InputTextField.TextFocusChanged() {
            @Override
            public void FocusChanged(boolean hasFocus) {
                // Focusing the URL field from any later step resets the form to STATE_URL, which
                // hides the username and password fields again.
                if (hasFocus && currentState != LoginState.STATE_URL) {
                    setState(LoginState.STATE_URL);
                }
            }
        };

        // Ensure that play services is OK before we do anything
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Attempt to auth against old credentials
                    PushNotificationManager.getInstance().registerForPushNotifications();
                    if (hasStoredAuthenticationData) {
                        startLogin(true, false);
                    }
                } else {
                    App.log("Unable to start due to invalid play services");
                }
            }
        });

        // After a sign-out, a logout URL saved from an earlier authentication-mode reply is opened
        // in the web view. Its result comes back through onActivityResult under
        // LOGIN_REQUEST_CODE, just like a web sign-in.
        if(getIntent().getBooleanExtra("UserSignedOut",false))
        {
            String logout_url = App.getSharedPreferences().getString("LogoutURL","");
            if(logout_url != null && !logout_url.isEmpty())
            {
                presentFullScreenWebView(logout_url);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the badge shows the current unread count.
        EmployeeApp.setIconBadgeNumber(Notification.unreadCount());
    }

    private void presentLogin() {
        // Runs once per activity instance, because it replaces the sign-in button's listener
        // below. The blur view is inserted at index 1, between the background and the info panel.
        _blurView = new ImageView(this);
        _blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        _blurView.setImageResource(R.drawable.splash_blur);
        _blurView.setAlpha(0.0f);
        _layout.addView(_blurView, 1);


        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_emailField, InputMethodManager.SHOW_IMPLICIT);

        // Animate everything
        _blurView.animate().setDuration(500).alpha(1.0f);
        _formHolder.animate().setDuration(500).alpha(1.0f);
        _infoPanel.animate().setDuration(500).alpha(0.0f);
        // animate() hands back the same animator, so the move and the fade run together.
        // setState(STATE_URL) below then calls animateLoginButton(false), which retargets the move
        // to 800dp and keeps the button hidden and disabled.
        _loginButton.animate().setDuration(500).y(Device.toPixels(240));
        _loginButton.animate().setDuration(500).alpha(0.0f);
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        setState(LoginState.STATE_URL);

    }

    /**
     * Manual sign-in from the typed fields, with no stored data and no embedded-auth token.
     */
    private void startLogin() {
        startLogin(false, false);
    }

    /**
     * With useStoredData true the fields are not read, and User signs in from what it stored.
     * sendTokenForEmbeddedAuth only matters on that path, where it registers the push token before
     * the result is handled. Example: onCreate's automatic sign-in calls (true, false), and
     * onActivityResult calls (true, true) after a web sign-in.
     */
    private void startLogin(boolean useStoredData, final boolean sendTokenForEmbeddedAuth) {

        // Validate data
        String url = null;
        String email = null;
        String password = null;

        if (!useStoredData) {

            url = _urlField.getText().trim();
            email = _emailField.getText().trim();
            password = _passwordField.getText().trim();

            if (url.isEmpty()) {
                handleLoginFailure("Employer URL is required.", _urlField);
                return;
            }

            if (!url.toLowerCase().startsWith("http")) {
                url = "https://" + url;
            }

            // Parsed only to validate the text; the URL object is logged and thrown away.
            try {
                URL parsedUrl = new URL(url);
                App.logDebug("Parsed URL " + parsedUrl);
            } catch (MalformedURLException e) {
                handleLoginFailure("Employer URL is not valid.", _urlField);
                return;
            }

            if (email.isEmpty()) {
                handleLoginFailure("Username is required.", _emailField);
                return;
            }

        }

        // Start the signin process
        App.dismissKeyboard(_urlField);
        App.dismissKeyboard(_emailField);
        App.dismissKeyboard(_passwordField);
        _loginButton.setEnabled(false);
        _loginButton.animate().setDuration(250).alpha(0.3f);
        AlertView.show(this, "Signing in…", AlertView.Mode.LOADING);
        if (useStoredData) {
            // Authenticate via stored credentials
            HTTPClient.getInstance().setBaseURL(HTTPClient.getInstance().getBaseURL());
            User.authenticateViaStoredData(new ResultHandler<User>() {
                @Override
                public void onResult(User result, Exception error) {

                    // The registration reply, including its own error, is ignored. The original
                    // authentication result and error are passed on whatever that call returned.
                    if (sendTokenForEmbeddedAuth && result != null) {
                        HTTPClient.getInstance().registerPushTokenForEmbeddedAuth(PushNotificationManager.getInstance().getRegistrationID(), new HTTPClient.ResultHandler<JsonObject>() {
                            @Override
                            public void onResult(JsonObject response, String statusDescription, Exception error) {
                                handleAuthenticationResult(result, error);
                            }
                        });
                    } else {
                        handleAuthenticationResult(result, error);
                    }
                }
            });
        } else {
            // Authenticate via the given credentials
            final URL currentUrl;
            // The same string already parsed above, so this catch only satisfies the checked
            // exception.
            try {
                currentUrl = new URL(url);
            } catch (MalformedURLException e) {
                throw new RuntimeException(url);
            }
            HTTPClient.getInstance().setBaseURL(currentUrl);
            User.authenticate(email, password, PushNotificationManager.getInstance().getRegistrationID(), new ResultHandler<User>() {
                @Override
                public void onResult(User result, Exception error) {
                    handleAuthenticationResult(result, error);
                }
            });
        }
    }

    private void presentFullScreenWebView(String url)
    {
        // With a null or empty URL nothing opens; only an error is logged.
        if(url != null && !url.isEmpty()) {
            Intent webviewIntent = new Intent(LaunchController.this, FullScreenWebViewController.class);
            webviewIntent.putExtra("URL", url);
            startActivityForResult(webviewIntent, LOGIN_REQUEST_CODE);
        }
        else
            Log.e("LaunchController", "Url missing. Cannot open web view");
    }

    /**
     * On success it records analytics, starts a version lookup it does not wait for, stores the
     * user and sets both default time zones. It then runs app data refresh, the calendar load and
     * the resource download in sequence before presenting the app. An error from the app data
     * refresh or the calendar load ends in handleLoginFailure. The download's error is ignored,
     * and the app is presented anyway.
     */
    private void handleAuthenticationResult(User result, Exception error) {
        if (result != null) {
            // Login succeeded

            // Extract the organisation name
            String organisation = HTTPClient.getInstance().getBaseURL().getAuthority() + HTTPClient.getInstance().getBaseURL().getFile();

            // Remove www
            organisation = organisation.toLowerCase().replace("www.", "");
            // Remove trailing junk
            while (organisation.endsWith(".") || organisation.endsWith("/") || organisation.endsWith("?")) {
                organisation = organisation.substring(0, organisation.length() - 1);
            }

            // Log in analytics
            Amplitude.getInstance("Production App").setUserId(String.valueOf(result.id) + "_" + organisation);

            Identify identify = new Identify();
            identify.set("Username", result.username);
            identify.set("Forename", result.forename);
            identify.set("Surname", result.surname);
            identify.set("Organisation", organisation);
            Amplitude.getInstance("Production App").identify(identify);

            // This runs alongside the data refresh below and is not awaited. Its outcome only
            // updates analytics and two preference values, and the "Sign in" event is logged
            // whether or not the request returned a response.
            HTTPClient.getInstance().getVersion(new HTTPClient.ResultHandler<JsonObject>() {
                @Override
                public void onResult(JsonObject response, String statusDescription, Exception error) {
                    String buildNumber;
                    if (response != null) {
                        buildNumber = response.getString("BuildNumber");
                        if (buildNumber != null) {
                            Identify versionIdentify = new Identify();
                            versionIdentify.set("T2W Version", buildNumber);
                            Amplitude.getInstance("Production App").identify(versionIdentify);
                        }

                        JsonObject versionObject = response.getObject("Version");

                        Double major = versionObject != null ? versionObject.getDouble("Major") : null;
                        Double minor = versionObject != null ? versionObject.getDouble("Minor") : null;

                        // Saved only when both Major and Minor are present, as floats in two
                        // separate preference edits.
                        if (major != null && minor != null) {
                            App.getSharedPreferences().edit().putFloat("BuildNumberMajor", major.floatValue()).apply();
                            App.getSharedPreferences().edit().putFloat("BuildNumberMinor", minor.floatValue()).apply();
                        }
                    }

                    Amplitude.getInstance("Production App").logEvent("Sign in", Utils.AnalyticsUtils.GetTimestampEventProperties());
                }
            });

            // Save the user
            User.setAuthenticatedUser(result);

            // Set timezone
            DateTimeZone.setDefault(result.workingTimeZone);
            TimeZone.setDefault(result.workingTimeZone.toTimeZone());

            // Download user related app data
            AppData.refresh(new EmptyResultHandler() {
                @Override
                public void onResult(Exception error) {
                    if (error == null) {
                        // Started with no handler and not awaited; the calendar load goes ahead
                        // regardless.
                        Notification.refresh(null);
                        CalendarDay.load(null, null, new ResultHandler<List<CalendarDay>>() {
                            @Override
                            public void onResult(List<CalendarDay> result, Exception error) {
                                if (error == null) {
                                    // The resource version is formatted as "V1.<n>", for example a
                                    // resourcesVersion of 7 gives "V1.7".
                                    DownloadResource.getInstance().downloadFiles(String.format("V1.%d", AppData.getInstance().resourcesVersion), new EmptyResultHandler() {
                                        @Override
                                        public void onResult(Exception error) {
                                            AlertView.hide(LaunchController.this);
                                            EmployeeApp.presentApp();
                                        }
                                    });
                                } else {
                                    // getLocalizedMessage may itself return null, which
                                    // handleLoginFailure shows as "Unknown error".
                                    handleLoginFailure(error != null ? error.getLocalizedMessage() : null, null);
                                }
                            }
                        });
                    } else {
                        handleLoginFailure(error != null ? error.getLocalizedMessage() : null, null);
                    }
                }
            });

        } else {
            handleLoginFailure(error != null ? error.getLocalizedMessage() : null, null);
        }

    }

    /**
     * Undoes the disabling and dimming that startLogin applies, then shows the error. When a field
     * is given, tapping OK moves focus to it and raises the keyboard. Server-side failures pass
     * null, so the alert only closes.
     */
    private void handleLoginFailure(String text, final LoginField field) {
        _loginButton.setEnabled(true);
        _loginButton.animate().alpha(1.0f).setDuration(250);
        AlertView.show(this, "Sign in failed", (text == null ? "Unknown error" : text), AlertView.Mode.ALERT, "OK", null, new AlertView.OnButtonTappedListener() {
            @Override
            public void onButtonTapped(int index) {
                if (field != null) {
                    field.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Uses an empty title and a listener that takes no action; the title parameter is not passed
     * to AlertView.
     */
    private void handleAuthModeFailure(String title, String text) {
        AlertView.show(this, "", (text == null ? "Unknown error" : text), AlertView.Mode.ALERT, "OK", null, new AlertView.OnButtonTappedListener() {
            @Override
            public void onButtonTapped(int index) {
            }
        });
    }

    /**
     * Moves back one step. STATE_URL has nothing earlier, so the click does nothing, which matches
     * the 0.3 alpha setState gives Prev in that step.
     */
    private void processPrevClick() {
        switch (currentState) {
            case STATE_URL:
                break;
            case STATE_USERNAME:
                setState(LoginState.STATE_URL);
                break;
            case STATE_PASSWORD:
                setState(LoginState.STATE_USERNAME);
                break;
            case STATE_LEGACY:
                setState(LoginState.STATE_URL);
                break;
        }
    }

    /**
     * Only the URL and username steps react. In the password and legacy steps Next is dimmed by
     * setState and clicks fall through the switch, leaving submission to the sign-in button.
     */
    private void processNextClick() {
        switch (currentState) {
            case STATE_URL: {
                processEnteredUrl();
            }
            break;

            case STATE_USERNAME: {
                // Sends the typed username, untrimmed, to the authentication-mode request. The
                // saved LogoutURL is overwritten each time, with an empty string when the reply
                // has none. Unlike the URL step, a legacy reply here leads to STATE_PASSWORD, not
                // STATE_LEGACY.
                AlertView.show(this, "Checking username…", AlertView.Mode.LOADING);
                HTTPClient.getInstance().authenticationMode(_emailField.getText(), true, new HTTPClient.ResultHandler<JsonObject>() {
                    @Override
                    public void onResult(JsonObject response, String statusDescription, Exception error) {
                        AlertView.hide(LaunchController.this);
                        if (error == null) {

                            // Grab the mode
                            String logout_url = "";
                            if(response.containsKey("LogoutURL"))
                                logout_url = response.getString("LogoutURL");

                            App.getSharedPreferences().edit().putString("LogoutURL",logout_url).apply();

                            boolean legacyMode = response.getBoolean("LegacyMode");
                            String redirectUrl = response.getString("URL");

                            if (!legacyMode && redirectUrl != null && !redirectUrl.isEmpty()) {
                                // Redirect the user
                                presentFullScreenWebView(redirectUrl);
                            } else {
                                // Perform username/password authentication
                                setState(LoginState.STATE_PASSWORD);
                            }
                        } else {
                            handleAuthModeFailure("Username check failed!", error.getLocalizedMessage());
                        }
                    }
                });
            }
            break;

        }

    }

    /**
     * The URL field is never hidden, so later steps add username and password beneath it. An alpha
     * of 0.3 marks the Prev or Next button that has no effect in the current step; both stay
     * clickable.
     */
    private void setState(LoginState state) {
        currentState = state;
        switch (state) {
            case STATE_URL:
                _urlField.setVisibility(View.VISIBLE);
                _emailField.setVisibility(View.GONE);
                _passwordField.setVisibility(View.GONE);

                _nextButton.setVisibility(View.VISIBLE);
                _nextButton.setAlpha(1.0f);
                _prevButton.setVisibility(View.VISIBLE);
                _prevButton.setAlpha(0.3f);

                // In the URL and username steps the sign-in button is disabled and moved away, so
                // Next drives progress.
                animateLoginButton(false);
                _urlField.requestFocus();
                break;
            case STATE_LEGACY:
                // fall through
            case STATE_PASSWORD:
                _emailField.setVisibility(View.VISIBLE);
                _passwordField.setVisibility(View.VISIBLE);

                _nextButton.setVisibility(View.VISIBLE);
                _nextButton.setAlpha(0.3f);
                _prevButton.setVisibility(View.VISIBLE);
                _prevButton.setAlpha(1.0f);

                _loginButton.setVisibility(View.VISIBLE);
                animateLoginButton(true);
                // A username that is already filled in, for example one prefilled from HTTPClient
                // in onCreate, sends focus straight to the password field.
                if (_emailField.getText().isEmpty()) {
                    _emailField.requestFocus();
                } else {
                    _passwordField.requestFocus();
                }
                break;
            case STATE_USERNAME:
                _emailField.setVisibility(View.VISIBLE);
                _passwordField.setVisibility(View.GONE);

                _nextButton.setVisibility(View.VISIBLE);
                _nextButton.setAlpha(1.0f);
                _prevButton.setVisibility(View.VISIBLE);
                _prevButton.setAlpha(1.0f);

                animateLoginButton(false);
                _emailField.requestFocus();
                break;
        }

    }

    /**
     * Enabling takes effect at once, while the move and fade take 500 ms. The y values are
     * absolute positions in the parent: 240dp when shown and 800dp when hidden.
     */
    private void animateLoginButton(boolean visible) {
        _loginButton.setEnabled(visible);
        _loginButton.animate().setDuration(500).y(Device.toPixels(visible ? 240 : 800));
        _loginButton.animate().setDuration(500).alpha(visible ? 1.0f : 0.0f);
    }

    /**
     * Uses the same URL normalisation and validation as startLogin. The base URL is set on
     * HTTPClient before the authentication-mode request, so it stays changed even when the check
     * fails.
     */
    private void processEnteredUrl() {
        String url = _urlField.getText().trim();

        if (url.isEmpty()) {
            handleLoginFailure("Employer URL is required.", _urlField);
            return;
        }

        if (!url.toLowerCase().startsWith("http")) {
            url = "https://" + url;
        }

        try {
            URL parsedUrl = new URL(url);
            App.logDebug("Parsed URL " + parsedUrl);
        } catch (MalformedURLException e) {
            handleLoginFailure("Employer URL is not valid.", _urlField);
            return;
        }

        // Try to connect with this URL
        final URL currentUrl;
        try {
            currentUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(url);
        }
        HTTPClient.getInstance().setBaseURL(currentUrl);

        AlertView.show(this, "Verifying Employer URL…", AlertView.Mode.LOADING);
        HTTPClient.getInstance().authenticationMode(true, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject response, String statusDescription, Exception error) {
                AlertView.hide(LaunchController.this);

                // A 404 from the authentication-mode request is taken to mean the server has no
                // such endpoint, and the form drops to the legacy username and password step. Any
                // other error is reported as an invalid URL.
                if (error != null && error instanceof net.velbeza.android.utilities.http.Error
                        && ((net.velbeza.android.utilities.http.Error) error).getCode() == 404) {
                    Log.d("LaunchController", "404: Normal login");
                    setState(LoginState.STATE_LEGACY);
                } else if (error != null) {
                    handleLoginFailure("Employer URL is not valid.", _urlField);
                } else {

                    // Grab the Logout url
                    String logout_url = "";
                    if(response.containsKey("LogoutURL"))
                        logout_url = response.getString("LogoutURL");

                    App.getSharedPreferences().edit().putString("LogoutURL",logout_url).apply();

                    // Grab the mode
                    boolean legacyMode = response.getBoolean("LegacyMode");
                    String url = response.getString("URL");

                    // Legacy mode wins over a redirect URL, so LegacyMode true with a URL present
                    // still shows the legacy form.
                    if (legacyMode) {
                        setState(LoginState.STATE_LEGACY);
                    } else if (url != null && !url.isEmpty()) {
                        // Redirect the user
                        presentFullScreenWebView(url);
                    } else {
                        // Perform username/password authentication
                        setState(LoginState.STATE_USERNAME);
                    }
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the web view's result. Sign-in goes ahead only when the result is authenticated
        // and carries both a token and a user id. The token, the numeric user id, the username
        // typed in the field and a null expiry are written to preferences. They are then set as
        // HTTPClient headers, and stored-data sign-in starts with push-token registration.
        if (requestCode == LOGIN_REQUEST_CODE) {
            // Results other than RESULT_OK, such as the user backing out of the web view, skip
            // this block and reach super.
            if (resultCode == Activity.RESULT_OK) {

                boolean isAuthenticated = data.getBooleanExtra("authenticated", false);

                String errorText = data.getStringExtra("error");

                String authToken = data.getStringExtra("AuthenticationToken");
                String userID = data.getStringExtra("UserID");
                int authUserID = -1;
                if (isAuthenticated && authToken != null && userID != null) {

                    if (userID != null) {
                        authUserID = Integer.parseInt(userID);
                    }

                    SharedPreferences.Editor editor = App.getSharedPreferences().edit();
                    editor.putString("AuthenticationToken", authToken);
                    editor.putInt("AuthenticationUserID", authUserID);
                    editor.putString("AuthenticationUsername", _emailField.getText().trim());
                    editor.putString("AuthenticationExpiration", null);
                    editor.apply();

                    setState(LoginState.STATE_URL);
                    HTTPClient.getInstance().setAuthenticationHeaders(authToken, authUserID);
                    startLogin(true, true);

                }
                else
                    AlertView.show(this, "Sign in", (errorText == null ? "Unable to authenticate" : errorText), AlertView.Mode.ALERT, "OK", null, null);

                // A result that has been handled returns here, so super never sees it.
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A label with a light grey line drawn along its bottom pixel row after the text on each draw,
     * running from x=2 to six pixels short of the right edge.
     */
    class LoginButton extends Label {
        Paint paint;

        public LoginButton(Context context) {
            super(context);

            paint = new Paint();
            paint.setColor(Color.parseColor("#e1e1e1"));

            setFont(Font.lightBrandFont(34));
            setTextColor(Color.TINT);
            setGravity(Gravity.CENTER);
            setText("Sign in");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(2, canvas.getHeight() - 1, canvas.getWidth() - 6, canvas.getHeight() - 1, paint);
        }
    }

    /**
     * Text-only label used for the Prev and Next controls, with a brand font and tint colour.
     */
    class ActionButton extends Label {
        public ActionButton(Context context, String text) {
            super(context);
            setFont(Font.lightBrandFont(28));
            setTextColor(Color.TINT);
            setGravity(Gravity.CENTER);
            setText(text);
        }
    }

    /**
     * Form input type for the URL, username and password fields; it only passes false to the
     * InputTextField constructor.
     */
    class LoginField extends InputTextField {

        public LoginField(Context context) {
            super(context, false);
        }

    }


}
