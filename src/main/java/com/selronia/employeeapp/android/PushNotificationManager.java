package com.selronia.employeeapp.android;

import com.google.firebase.iid.FirebaseInstanceId;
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
     * Asks the push service (Firebase) for this device's registration ID and keeps it; until it
     * answers, the ID kept from an earlier registration (if any) stays in use.
     */
    public void registerForPushNotifications() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> setRegistrationID(result.getToken()));
    }

    /**
     * Keeps the registration ID the push service handed over.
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
