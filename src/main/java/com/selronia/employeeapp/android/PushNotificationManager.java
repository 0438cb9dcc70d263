package com.selronia.employeeapp.android;

import com.selronia.libcore.android.App;

/**
 * Holds the push registration ID and the push notification the app was opened from.
 */
public class PushNotificationManager {

    // Set by LaunchController when the launch intent carries a notification_id
    public static boolean APP_OPENED_FROM_PUSH_NOTIFICATION = false;
    public static int NOTIFICATION_ID = -1;

    private static final String REGISTRATION_ID_KEY = "PushRegistrationID";

    private static PushNotificationManager _instance;

    public static PushNotificationManager getInstance() {
        if (_instance == null) {
            _instance = new PushNotificationManager();
        }
        return _instance;
    }

    /**
     * Asks the push service for a registration ID. No push service is linked in this build, so
     * the ID kept from an earlier registration (if any) stays in use.
     */
    public void registerForPushNotifications() {
        App.logDebug("Push registration ID: " + getRegistrationID());
    }

    /**
     * The hook for the push service: it hands over each new registration ID here.
     */
    void setRegistrationID(String registrationID) {
        App.getSharedPreferences().edit().putString(REGISTRATION_ID_KEY, registrationID).apply();
    }

    /**
     * Null until the push service has registered this device.
     */
    public String getRegistrationID() {
        return App.getSharedPreferences().getString(REGISTRATION_ID_KEY, null);
    }
}
