package com.selronia.employeeapp.android;

import android.app.Activity;
import android.content.Intent;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.controllers.AppController;
import com.selronia.employeeapp.android.controllers.LaunchController;
import com.selronia.employeeapp.android.controllers.NavigationController;
import com.selronia.employeeapp.android.controllers.OfferedShiftsController;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.models.OfferedShift;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velbeza.android.utilities.json.JsonObject;

/**
 * The employee app's application class: app-wide start-up, navigation between sign-in and the
 * app, and in-app links.
 */
public class EmployeeApp extends App {

    // No analytics key ships with the source. With an empty key the SDK stays uninitialised and
    // every call on the instance does nothing.
    private static final String AMPLITUDE_API_KEY = "";

    private static final Pattern ACCEPT_OFFER_PATTERN = Pattern.compile("t2wappcmd://acceptoffer\\?scheduleshiftofferid=(\\d+)");

    /**
     * App Center crash reporting is not linked in this build, so there is nothing to start.
     */
    public static void initAppCenter(Activity activity) {
    }

    public static void initAnalytics(Activity activity) {
        Amplitude.getInstance("Production App").initialize(activity, AMPLITUDE_API_KEY);
    }

    /**
     * Android has no launcher badge API (launchers badge from posted notifications), so the count
     * is only logged.
     */
    public static void setIconBadgeNumber(int number) {
        logDebug("Unread notifications: " + number);
    }

    /**
     * Opens the app after sign-in, replacing the launch screen.
     */
    public static void presentApp() {
        Intent intent = new Intent(CONTEXT, AppController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        CONTEXT.startActivity(intent);
    }

    /**
     * Tells the server, drops the stored authentication and returns to the launch screen, whatever
     * the server answered.
     */
    public static void signOut(final Activity activity) {
        AlertView.show(activity, "Signing out…", AlertView.Mode.LOADING);
        HTTPClient.getInstance().postSignOut(PushNotificationManager.getInstance().getRegistrationID(), new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject result, String statusDescription, Exception error) {
                AlertView.hide(activity);
                User.setAuthenticatedUser(null);
                setIconBadgeNumber(0);

                Intent intent = new Intent(activity, LaunchController.class);
                intent.putExtra("UserSignedOut", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Handles the app's own links (t2wappcmd://acceptoffer?scheduleshiftofferid=N opens that
     * offer). Returns false for any other URL.
     */
    public static boolean processHyperLink(String url) {
        Matcher matcher = ACCEPT_OFFER_PATTERN.matcher(url);
        if (!matcher.find()) {
            return false;
        }

        final Activity activity = CURRENT_ROOT_CONTROLLER;
        int scheduleShiftOfferID = Integer.parseInt(matcher.group(1));

        // OfferedShiftsController hides this once its list has loaded
        AlertView.show(activity, "Loading offered shift…", AlertView.Mode.LOADING);
        OfferedShift.loadOfferedShiftFromScheduleShiftOfferID(scheduleShiftOfferID, new ResultHandler<OfferedShift>() {
            @Override
            public void onResult(OfferedShift result, Exception error) {
                if (result != null) {
                    // The offers screen opens the offer matching this shift once it has loaded
                    ((NavigationController) activity).pushViewController(OfferedShiftsController.newInstance(result.scheduleShiftID));
                } else {
                    AlertView.show(activity, "Unable to open offered shift", (error != null ? error.getLocalizedMessage() : "This shift is no longer available."), AlertView.Mode.FAILURE, "OK", null, null);
                }
            }
        });
        return true;
    }
}
