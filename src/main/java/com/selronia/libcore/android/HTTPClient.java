package com.selronia.libcore.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.selronia.libcore.android.models.AdvertisedAdjustmentApplication;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Attendance;
import com.selronia.libcore.android.models.ClockonAppScheduleShift;
import com.selronia.libcore.android.models.Notification;
import com.selronia.libcore.android.models.OfferedShift;
import com.selronia.libcore.android.models.Preference;
import com.selronia.libcore.android.models.ScheduleShift;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.models.UserAvailability;
import com.selronia.libcore.android.models.UserLeave;
import com.selronia.libcore.android.models.UserSkill;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.http.BitmapResultHandler;
import net.velbeza.android.utilities.http.Error;
import net.velbeza.android.utilities.http.JsonObjectResultHandler;
import net.velbeza.android.utilities.http.JsonRequestSerializer;
import net.velbeza.android.utilities.http.OperationManager;
import net.velbeza.android.utilities.http.Request;
import net.velbeza.android.utilities.http.RequestSerializer;
import net.velbeza.android.utilities.http.Response;
import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

/**
 * A client for communicating with the API. Uses request serializers for serializing parameters to be sent in
 * HTTP requests to the API. Uses a {@link net.velbeza.android.utilities.http.OperationManager} instance for
 * communicating with the API itself.
 */
public class HTTPClient {

    /**
     * Created eagerly when the class is initialised. The constructor reads shared preferences, so
     * App must be able to supply them before HTTPClient is first touched.
     */
    private static final HTTPClient INSTANCE = new HTTPClient();
    protected static final String API_BASE_PATH = "/restAPI";
    public static final String EXCEPTION_USER_ERROR = "User no longer exists";

    public static HTTPClient getInstance () {
        return INSTANCE;
    }

    /**
     * Serializes parameters to be URL-encoded in a GET request query string or POST request body.
     */
    protected RequestSerializer keyValueRequestSerializer;

    /**
     * Serializes parameters to be sent in a JSON body in a POST request.
     */
    protected JsonRequestSerializer jsonRequestSerializer;

    protected OperationManager apiOperationManager;

    protected HTTPClient () {
        keyValueRequestSerializer = new RequestSerializer();
        keyValueRequestSerializer.setHeader("Accept", "application/json");
        jsonRequestSerializer = new JsonRequestSerializer();
        jsonRequestSerializer.setHeader("Accept", "application/json");
        // The operation manager can only be created once a base URL has been stored.
        URL baseURL = getBaseURL();
        // With no stored URL, apiOperationManager stays null. setBaseURL must then be called
        // before any request.
        if (baseURL != null) {
            createAPIOperationManager(baseURL);
        }
    }

    /**
     * Gets the currently stored API base URL.
     * @return The URL.
     */
    public URL getBaseURL () {
        try {
            // A missing key gives new URL(null), which throws. That case, like a malformed value,
            // ends up as null.
            return new URL(App.getSharedPreferences().getString("BaseURL", null));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Stores a new API base URL to be used.
     * @param baseURL The URL to be used.
     */
    public void setBaseURL (URL baseURL) {
        // commit() writes synchronously, so the URL is persisted before the new manager replaces
        // the old one.
        App.getSharedPreferences().edit().putString("BaseURL", baseURL.toExternalForm()).commit();
        createAPIOperationManager(baseURL);
    }

    protected void createAPIOperationManager (URL baseURL) {
        // A new manager starts on the JSON serializer. The authentication headers are held by the
        // serializers, not the manager, so they carry over.
        apiOperationManager = new OperationManager(Uri.parse(baseURL.toString()));
        apiOperationManager.setRequestSerializer(jsonRequestSerializer);
    }

    /**
     * Get current HTTP authentication token from local storage.  This is used to make authenticated HTTP requests.
     * @return The token, or null if none with a valid expiry time is found.
     */
    protected String getAuthenticationToken () {

        SharedPreferences prefs = getLocalSharedPreferences();

        String token = prefs.getString("AuthenticationToken", null);

        // If expiration date/time is stored and the token has expired, return null.
        if (token != null) {
            Date expirationDate = Date.dateFromWorkingTimeZoneString(getLocalSharedPreferences().getString("AuthenticationExpiration", null));
            // An expired token reads as absent. If no expiry parses to a date, the stored token is
            // returned as is.
            if (expirationDate != null && expirationDate.isBefore(new Date())) {
                return null;
            }
        }

        return token;

    }

    /**
     * Gets the user ID of the user who is authenticated with the current token.
     * @return The ID, or 0 if no authentication has been made.
     */
    protected Integer getAuthenticationUserID () {
        // Returns 0, never null, when no user ID is stored.
        return getLocalSharedPreferences().getInt("AuthenticationUserID", 0);
    }

    /**
     * Gets the username of the current authenticated user (without accessing the server).
     * @return The username, or null if no authenticated user exists.
     */
    public String getAuthenticationUsername () {
        return getLocalSharedPreferences().getString("AuthenticationUsername", null);
    }

    /**
     * Checks if an authentication token and user ID exist in storage and an API base URL is available. This
     * does a quick local auth check and should be used to decide if an initial authentication login screen
     * is to be shown.
     * @return True if the required data is available, otherwise false.
     */
    public boolean hasStoredAuthenticationData () {
        return getAuthenticationToken() != null && getAuthenticationUserID() != null && getBaseURL() != null;
    }

    /**
     * Checks authentication details and updates the request token accordingly.
     * @param username The username required for authentication.
     * @param password The password required for authentication.
     * @param pushToken The push notification token required for embedded authentication.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void authenticate (final String username, String password, String pushToken, final boolean clockingAuth, final ResultHandler<JsonObject> resultHandler) {
        authenticate(username, password, pushToken, clockingAuth, false, resultHandler);
    }

    /**
     * Checks authentication details and updates the request token accordingly.
     * @param username The username required for authentication.
     * @param password The password required for authentication.
     * @param pushToken The push notification token required for embedded authentication.
     * @param sharedDeviceLogin Whether or not this is a shared device login (for cases where the logged in user on the
     * device is different to the user who's logged into the API).
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void authenticate (final String username, String password, String pushToken, final boolean clockingAuth, final boolean sharedDeviceLogin, final ResultHandler<JsonObject> resultHandler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Username", username);
        params.put("Password", password);
        if (AppData.clockOnApp ) {
            params.put("AuthenticationMethod", sharedDeviceLogin ? "1" : "0");
        }
        if (clockingAuth) {
            params.put("CheckManager", "true");
        }
        if (pushToken != null && !pushToken.isEmpty()) {
            // If we have a valid push token, include it in case this device needs to be registered for push notifications.
            params.put("DeviceToken", pushToken);
        }
        apiOperationManager.setRequestSerializer(keyValueRequestSerializer);
        apiOperationManager.post(String.format("%s/Authenticate", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                if (result != null && result.getBoolean("Authenticated")) {
                    // With clockingAuth, a non-manager gets ErrorAuthenticateManager and nothing
                    // is stored. Token, user ID and headers are only written on this branch.
                    if (!clockingAuth || result.getBoolean("IsManager")) {
                        String token = result.getString("AuthenticationToken");
                        Integer userID = result.getInt("UserID");
                        String dateString = result.getString("TokenExpires");
                        // A server expiry beginning with year 0001 means "no expiry" and is stored
                        // as null. getAuthenticationToken then returns the token without checking
                        // an expiry.
                        if (dateString.startsWith("0001")) {
                            // No expiry date/time.
                            dateString = null;
                        }
                        SharedPreferences.Editor prefEditor = getLocalSharedPreferences().edit();
                        prefEditor.putString("AuthenticationToken", token);
                        prefEditor.putInt("AuthenticationUserID", userID);
                        prefEditor.putString("AuthenticationUsername", username);
                        prefEditor.putString("AuthenticationExpiration", dateString);
                        // apply() writes to disk in the background, but the in-memory preferences
                        // change at once. That lets setAuthenticationHeaders and later reads see
                        // the new values straight away.
                        prefEditor.apply();
                        // And set authentication headers so we can make authenticated requests.
                        setAuthenticationHeaders(token, userID);

                        JsonObject userJson = null;

                        if (result.containsKey("user"))
                        {
                            userJson = result.getObject("user");
                        }

                        // User details are returned only when "Users" is an array of exactly one
                        // entry. In every other case the result is null, even though the token has
                        // already been stored and the headers set.
                        if (userJson != null && userJson.get("Users") != null && userJson.get("Users") instanceof JsonArray && ((JsonArray) userJson.get("Users")).size() == 1) {
                            // Return User object as result.
                            resultHandler.onResult(userJson.getArray("Users").getObject(0), null, processError(error, response));
                        } else {
                            // Couldn't get User details, so just return null.
                            resultHandler.onResult(null, null, processError(error, response));
                        }
                    } else {
                        // Not a manager.
                        resultHandler.onResult(null, null, new ErrorAuthenticateManager());
                    }
                } else {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
        apiOperationManager.setRequestSerializer(jsonRequestSerializer);
    }

    /**
     * Checks the authentication token stored locally and updates the request token accordingly.
     */
    public void authenticate (final ResultHandler<Integer> resultHandler) {
        // Fetch and set authentication headers so we can make authenticated requests.
        setAuthenticationHeaders(getAuthenticationToken(), getAuthenticationUserID());
        // Should only be called if token and userID already exist in local storage.
        resultHandler.onResult(getAuthenticationUserID(), null, null);
    }

    /**
     * Headers are set on both serializers because requests switch between them. A later call with
     * new values replaces these.
     */
    public void setAuthenticationHeaders (String token, Integer userID) {
        keyValueRequestSerializer.setHeader("AuthenticationToken", token);
        keyValueRequestSerializer.setHeader("UserID", userID.toString());
        jsonRequestSerializer.setHeader("AuthenticationToken", token);
        jsonRequestSerializer.setHeader("UserID", userID.toString());
    }

    /**
     * Used for re-registration of the push token when using embedded authentication.
     * @param pushToken the new token.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void registerPushTokenForEmbeddedAuth (String pushToken, final ResultHandler<JsonObject> resultHandler) {
        // Null or empty tokens make no request. The error is delivered synchronously, before this
        // method returns.
        if (pushToken != null && !pushToken.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            // If we have a valid push token, include it in case this device needs to be registered for push notifications.
            params.put("DeviceToken", pushToken);
            apiOperationManager.setRequestSerializer(keyValueRequestSerializer);
            apiOperationManager.post(String.format("%s/Reregister", API_BASE_PATH), params, new JsonObjectResultHandler() {
                @Override
                public void onResult (Request request, Response response, JsonObject result, Error error) {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            });
            apiOperationManager.setRequestSerializer(jsonRequestSerializer);
        } else {
            // This error has no cause and is not passed through processError.
            resultHandler.onResult(null, null, new Exception ("No push notification token."));
        }
    }

    /**
     * Checks what authentication mode is in use.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void authenticationMode (boolean from_login, final ResultHandler<JsonObject> resultHandler) {
        Map<String, String> params = new HashMap<String, String>();

        if (AppData.clockOnApp) {
            params.put("AppName", from_login ? "TabletInitialLogin" : "TabletClockIn");
        }


        apiOperationManager.setRequestSerializer(keyValueRequestSerializer);
        // Without clockOnApp the map is empty, and null is passed so that no query parameters are
        // sent.
        apiOperationManager.get(String.format("%s/MobileAuthenticationMode", API_BASE_PATH), params.size() <= 0 ? null : params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                // Return the result.
                if (result != null) {
                    resultHandler.onResult(result, null, processError(error, response));
                } else {
                    // A 404 is passed back unprocessed.
                    Exception errorToReturn = error;
                    // The raw error is kept for a 404 so the caller can still read its code.
                    // processError could otherwise replace it with a message built from the
                    // response body. This path requires a non-null error whenever the result is
                    // null.
                    if (error.getCode() != 404) {
                        errorToReturn = processError(error, response);
                    }
                    resultHandler.onResult(null, null, errorToReturn);
                }
            }
        });
        apiOperationManager.setRequestSerializer(jsonRequestSerializer);
    }

    /**
     * Checks what authentication mode is in use for authentication by a specific user.
     * @param username The username of the user to get authentication mode for.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void authenticationMode (String username, boolean from_login, final ResultHandler<JsonObject> resultHandler) {
        authenticationMode(username, -1, from_login, resultHandler);
    }

    /**
     * Checks what authentication mode is in use for authentication by a specific user.
     * @param username The username of the user to get authentication mode for.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void authenticationMode (String username, int user_id, boolean from_login, final ResultHandler<JsonObject> resultHandler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Username", username);

        // Only positive IDs are sent, so the -1 from the shorter overload leaves UserID out.
        if (user_id > 0)
        {
            params.put("UserID", String.format("%d", user_id));
        }

        if (AppData.clockOnApp) {
            params.put("AppName", from_login ? "TabletInitialLogin" : "TabletClockIn");
        }


        apiOperationManager.setRequestSerializer(keyValueRequestSerializer);
        apiOperationManager.post(String.format("%s/MobileAuthenticationMode", API_BASE_PATH), params.size() <= 0 ? null : params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                // Return the result.
                if (result != null) {
                    resultHandler.onResult(result, null, processError(error, response));
                } else {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
        apiOperationManager.setRequestSerializer(jsonRequestSerializer);
    }

    /**
     * Fetches user details for a single user.
     * @param userID The ID of the user to be fetched.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getUser (int userID, final ResultHandler<JsonObject> resultHandler) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Attachment-Data", "false");
        headers.put("Include-Child-Data", "false");
        // Only a single user in "Users" counts as success. The headers ask the server to leave out
        // attachment and child data.
        apiOperationManager.get(String.format("%s/User/%d", API_BASE_PATH, userID), null, headers, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                if (result != null && result.get("Users") != null && result.get("Users") instanceof JsonArray && ((JsonArray) result.get("Users")).size() == 1) {
                    // Return User object.
                    resultHandler.onResult(result.getArray("Users").getObject(0), response != null ? response.getDigest() : null, processError(error, response));
                } else {
                    // Couldn't get User details.
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
    }

    /**
     * Finds out version details of the server.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getVersion (final ResultHandler<JsonObject> resultHandler) {
        apiOperationManager.get(String.format("%s/Version", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Fetches general app data.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getAppData (final ResultHandler<JsonObject> resultHandler) {
        apiOperationManager.get(String.format("%s/BulkData", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Fetches notification data to be displayed in the notification list, etc.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getNotifications (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/Notification/User", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Notifications") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Sets the "read" timestamp of an existing notification.
     * @param notification The Notification to be updated.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void markNotificationAsRead (Notification notification, final ResultHandler resultHandler) {
        JsonObject params = new JsonObject();
        Date newReadTimestamp = new Date();
        params.put("Read", newReadTimestamp.iso8601UTCString());
        apiOperationManager.put(String.format("%s/Notification/%d", API_BASE_PATH, notification.id), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    /**
     * Deletes an existing notification.
     * @param notification The Notification to be deleted.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void deleteNotification (Notification notification, final ResultHandler resultHandler) {
        apiOperationManager.delete(String.format("%s/Notification/%d", API_BASE_PATH, notification.id), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    public void getSkills (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/Skill", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Skills") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    public void getUserSkills (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/UserSkill", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("UserSkills") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    public void saveUserSkill (final UserSkill userSkill, final ResultHandler<JsonObject> resultHandler) {
        // Parameters, including the Base64 encoding of the image bytes, are built on a background
        // thread. The POST itself is issued from the main thread.
        Async.doOnBackgroundThread(new Async.Task() {
            @Override
            public void execute (Context context) {
                final JsonObject params = new JsonObject();
                params.put("UserID", User.getAuthenticatedUser().id);
                params.put("SkillID", userSkill.skillID);
                params.put("EffectiveFrom", userSkill.effectiveFrom.iso8601DateString());
                params.put("EffectiveTo", userSkill.effectiveTo != null ? userSkill.effectiveTo.iso8601DateString() : null);
                params.put("Comments", userSkill.comments != null ? userSkill.comments : null);
                // Base64.DEFAULT inserts line breaks in long output. A null image is sent as an
                // explicit null.
                params.put("ImageMIME", userSkill.imageMIME != null ? Base64.encodeToString(userSkill.imageMIME, Base64.DEFAULT) : null);
                // Skills saved from here are always marked self-certified and always belong to the
                // authenticated user.
                params.put("SelfCertified", true);

                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute (Context context) {
                        apiOperationManager.post(String.format("%s/UserSkill", API_BASE_PATH), params, new JsonObjectResultHandler() {
                            @Override
                            public void onResult (Request request, Response response, JsonObject result, Error error) {
                                resultHandler.onResult(result != null ? result.getObject("UserSkills") : null, response != null ? response.getDigest() : null, processError(error, response));
                            }
                        });
                    }
                });
            }
        });
    }

    public void deleteUserSkill (UserSkill userSkill, final ResultHandler resultHandler) {
        apiOperationManager.delete(String.format("%s/UserSkill/%d", API_BASE_PATH, userSkill.id), new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            protected void onResult (Request request, Response response, byte[] bytes, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    /**
     * Fetches schedule data for a single user.
     * @param startDate The start date of the range of schedule data to be fetched.
     * @param finishDate The finish date of the range of schedule data to be fetched.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getUserSchedule (Date startDate, Date finishDate, final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        Date firstDate = Date.firstOfJanuary1900();
        Map<String, String> params = new HashMap();
        // Dates go out as day counts from 1 January 1900 rather than as date strings. The same
        // base is used by getUserCalendar and getSwappableShiftOptions.
        params.put("start", String.valueOf(Date.numberOfDaysBetween(firstDate, startDate)));
        params.put("finish", String.valueOf(Date.numberOfDaysBetween(firstDate, finishDate)));
        apiOperationManager.get(String.format("%s/Schedule/User/0", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Schedules") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Fetches calendar data for a single user. Calendar data includes user schedule shifts, staff availability data etc.
     * @param startDate The start date of the range of calendar data to be fetched.
     * @param finishDate The finish date of the range of calendar data to be fetched.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getUserCalendar (Date startDate, Date finishDate, final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        String start = "default";
        String finish = "default";
        // Each bound is converted on its own. A null start or finish is sent as the literal
        // "default", so one side can be given while the other is left to the server.
        if (startDate != null || finishDate != null) {
            Date firstDate = Date.firstOfJanuary1900();
            if (startDate != null) {
                start = String.valueOf(Date.numberOfDaysBetween(firstDate, startDate));
            }
            if (finishDate != null) {
                finish = String.valueOf(Date.numberOfDaysBetween(firstDate, finishDate));
            }
        }
        Map<String, String> params = new HashMap();
        params.put("start", start);
        params.put("finish", finish);
        apiOperationManager.get(String.format("%s/Calendar/User/0", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Days") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Fetches logged-in user's paid leave and unpaid absence data. These represent approved requests for time off.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getUserLeave (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/UserLeave", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("UserLeave") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Submits paid leave and unpaid absence data. This creates one or more pending leave requests.
     * @param userLeave The UserLeave object to be processed.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void saveUserLeave (UserLeave userLeave, final ResultHandler<JsonObject> resultHandler) {
        JsonObject params = new JsonObject();
        params.put("ActivityTypeID", userLeave.activityTypeID);
        params.put("LeaveFrom", userLeave.from.iso8601DateTimeStringForWorkingTimezone());
        params.put("LeaveTo", userLeave.to.iso8601DateTimeStringForWorkingTimezone());
        params.put("Comments", userLeave.comments);
        apiOperationManager.post(String.format("%s/UserLeave", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Deletes an existing (approved) absence period.
     * @param userLeave The leave to be deleted.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void deleteUserLeave (UserLeave userLeave, final ResultHandler resultHandler) {
        apiOperationManager.delete(String.format("%s/UserLeave/%d", API_BASE_PATH, userLeave.id), new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            protected void onResult (Request request, Response response, byte[] bytes, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    /**
     * Fetches logged-in user's availability and preference details.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getUserAvailability (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/UserAvailability", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("UserAvailability") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Submits user availability and preference data. This is typically used when altering general availability/preferences.
     * Modifications to specific date availability can be made without using the API, since the modification will only
     * matter at the point of generating or editing schedules - when the data will have been submitted separately.
     * @param userAvailability The UserAvailability object to be processed.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void saveUserAvailability (UserAvailability userAvailability, final ResultHandler<JsonObject> resultHandler) {
        Date date;
        // General availability is anchored to 1 January 1900, so only its time offsets carry
        // meaning. Specific-date availability uses its own date.
        if (userAvailability.isGeneral) {
            // If this is a general availability period, we use 1900-01-01 as the date.
            date = Date.firstOfJanuary1900();
        } else {
            date = userAvailability.date;
        }
        JsonObject params = new JsonObject();
        params.put("UserAvailabilityID", userAvailability.id);
        // The cast binds before the multiplication, so the fraction of startTime is dropped and
        // the product is an int. For example, 32400.0 gives 32,400,000 ms, i.e. 09:00 on the
        // anchor date. Values above 2,147,483 exceed the int range.
        params.put("AvailabilityStart", date.addMilliseconds((int) userAvailability.startTime * 1000).iso8601DateTimeStringForWorkingTimezone());
        params.put("AvailabilityFinish", date.addMilliseconds((int) userAvailability.finishTime * 1000).iso8601DateTimeStringForWorkingTimezone());
        params.put("DayOfWeek", userAvailability.dayOfWeek);
        params.put("IsUnavailable", userAvailability.isUnavailable);
        params.put("IsPreference", userAvailability.isPreference);
        params.put("Latitude", userAvailability.latitude);
        params.put("Longitude", userAvailability.longitude);
        apiOperationManager.post(String.format("%s/UserAvailability", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Deletes an existing availability period.
     * @param userAvailability The availability to be deleted.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void deleteUserAvailability (UserAvailability userAvailability, final ResultHandler<JsonObject> resultHandler) {
        apiOperationManager.delete(String.format("%s/UserAvailability/%d", API_BASE_PATH, userAvailability.id), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    /**
     * Fetches shift swap requests sent or received by the logged-in user.
     * @param resultHandler The callback to be invoked when the operation completes. result will be shift swap requests (or null if error).
     */
    public void getShiftSwaps (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        Map<String, String> headers = new HashMap();
        headers.put("Include-Child-Data", "true");
        // Child data is requested so swaps come back together with their related records.
        apiOperationManager.get(String.format("%s/ShiftSwap/User/%d", API_BASE_PATH, User.getAuthenticatedUser().id), null, headers, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("ShiftSwaps") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Gets the available shift swap options for the current user. This will include lists of users you might offer
     * the shift to etc, together with whether these are preferred/pooled/tradeable/etc.
     * @param dateToCheck The date to check for swap options.
     * @param shift The Shift to be swapped.
     * @param resultHandler The callback to be invoked when the operation completes. result will be shift swap options (or null if error).
     */
    public void getSwappableShiftOptions (Date dateToCheck, Shift shift, final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        Map<String, String> params = new HashMap();
        params.put("userid", String.valueOf(User.getAuthenticatedUser().id));
        params.put("shiftid", String.valueOf(shift.scheduleShiftID));
        // The map is passed in the three-argument get(), the same position getUserSchedule uses
        // for query parameters, not the header map of the four-argument form. The date is sent as
        // a day count from 1 January 1900.
        params.put("date", String.valueOf(Date.numberOfDaysBetween(Date.firstOfJanuary1900(), dateToCheck)));
        apiOperationManager.get(String.format("%s/ShiftSwap/Options", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Options") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Creates a new shift swap request. Can also be used for as-yet unstored tradeable shifts (which will be created behind the scenes).
     * @param shiftSwap The Shift swap to be processed.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void saveShiftSwap (ShiftSwap shiftSwap, final ResultHandler<JsonObject> resultHandler) {
        JsonObject params = new JsonObject();
        params.put("ShiftSwapID", shiftSwap.id);
        params.put("UserID", shiftSwap.userID);
        params.put("SwapType", shiftSwap.type.getValue());
        params.put("ScheduleShiftID", shiftSwap.scheduleShiftID);
        // Invites are only sent for SWAP requests. Other types send just the shift swap fields.
        if (shiftSwap.type == ShiftSwap.Type.SWAP) {
            // If this is a swap for another shift, need to add in details of swap invitation.
            JsonArray invites = new JsonArray<>();
            for (ShiftSwapInvite invite : shiftSwap.getInvites()) {
                JsonObject inviteData = new JsonObject();
                inviteData.put("ShiftSwapInviteID", invite.id);
                inviteData.put("ShiftSwapID", shiftSwap.id);
                inviteData.put("UserID", invite.userID);
                inviteData.put("ScheduleShiftID", invite.scheduleShiftID);
                invites.add(inviteData);
            }
            params.put("Invites", invites);
        }
        apiOperationManager.post(String.format("%s/ShiftSwap", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Accepts/declines a swap request (if we're the person being asked to swap.
     * @param invite The ShiftSwapInvite object being responded to.
     * @param responseType Yes/No/Pending.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void respondToShiftSwapInvite (ShiftSwapInvite invite, ShiftSwapInvite.ResponseType responseType, final ResultHandler resultHandler) {
        JsonObject params = new JsonObject();
        params.put("ShiftSwapInviteID", invite.id);
        params.put("ShiftSwapID", invite.shiftSwapID);
        params.put("UserID", User.getAuthenticatedUser().id);
        params.put("ScheduleShiftID", invite.scheduleShiftID);
        // This method always sends InviteType 0.
        params.put("InviteType", 0);
        params.put("Response", responseType.getValue());
        apiOperationManager.post(String.format("%s/ShiftSwapInvite", API_BASE_PATH), params, new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            public void onResult (Request request, Response response, byte[] bytes, Error error) {
                // The raw response bytes are handed back as the result, not parsed JSON.
                resultHandler.onResult(bytes, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Deletes an existing shift swap request. This is used only when we're cancelling our request to swap. Any
     * Tradeable shifts related to this request are unavailable for swapping anymore as a result.
     * @param shiftSwap The Shift swap to be deleted.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void deleteShiftSwap (ShiftSwap shiftSwap, final ResultHandler resultHandler) {
        apiOperationManager.delete(String.format("%s/ShiftSwap/%d", API_BASE_PATH, shiftSwap.id), new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            protected void onResult (Request request, Response response, byte[] bytes, Error error) {
                resultHandler.onResult(null, null, processError(error, response));
            }
        });
    }

    /**
     * Gets offered shift data for the logged-in user. Offered shifts are essentially already pending tentative shift approvals,
     * awaiting just the final user confirmation to be set to "approved".
     * @param resultHandler The callback to be invoked when the operation completes. result will be offered shifts (or null if error).
     */
    public void getOfferedShift (int scheduleShiftId, final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/OfferedShift/ScheduleShiftOffer/%d", API_BASE_PATH, scheduleShiftId), null, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Shifts") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Gets offered shift data for the logged-in user. Offered shifts are essentially already pending tentative shift approvals,
     * awaiting just the final user confirmation to be set to "approved".
     * @param resultHandler The callback to be invoked when the operation completes. result will be offered shifts (or null if error).
     */
    public void getOfferedShifts (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/OfferedShift", API_BASE_PATH), null, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Shifts") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Confirm or reject an offered shift. If no is specified, the explicit reason for rejection is not needed.
     * @param yes If we're accepting the shift.
     * @param shift The OfferedShift object being responded to.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void respondOfferedShift (boolean yes, OfferedShift shift, final ResultHandler<JsonObject> resultHandler) {
        JsonObject params = new JsonObject();
        params.put("ScheduleShiftID", shift.scheduleShiftID);
        // Acceptance is sent as 1 or 0, not as a JSON boolean.
        params.put("ShiftAccepted", yes ? 1 : 0);
        params.put("ShiftTerms", shift.getShiftTermAcceptanceArray());
        params.put("StartTime", shift.startTime.iso8601DateTimeStringForWorkingTimezone());
        params.put("FinishTime", shift.finishTime.iso8601DateTimeStringForWorkingTimezone());
        apiOperationManager.post(String.format("%s/OfferedShift", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Fetches current clocking status for logged-in user. This will also retrieve scheduled shift information if relevant.
     * @param shiftAttendanceID The ID of the Attendance record to get. Can be 0 to get current status.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getAttendanceStatus (int shiftAttendanceID, final ResultHandler<JsonObject> resultHandler) {
        // Zero or a negative ID asks for current status, using the path without an ID.
        if (shiftAttendanceID <= 0) {
            apiOperationManager.get(String.format("%s/Attendance/Status", API_BASE_PATH), new JsonObjectResultHandler() {
                @Override
                public void onResult (Request request, Response response, JsonObject result, Error error) {
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
                }
            });
        } else {
            apiOperationManager.get(String.format("%s/Attendance/Status/%d", API_BASE_PATH, shiftAttendanceID), new JsonObjectResultHandler() {
                @Override
                public void onResult (Request request, Response response, JsonObject result, Error error) {
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
                }
            });
        }
    }

    /**
     * Create a new clocking event. If the intention is to clock on for a scheduled shift, scheduledShift should not be null.
     * If just clocking in for a non-shift, this should be null, and ScheduledShiftID should also be excluded.
     * @param userLocation The user's location where applicable. If null, location should be omitted when processing clocking.
     * @param scheduledShift The scheduled shift being clocked on for, if any. May be null.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void clockOn (Location userLocation, ScheduleShift scheduledShift, final ResultHandler<JsonObject> resultHandler) {
        JsonObject params = new JsonObject();
        // Without a scheduled shift, the clocking is for the authenticated user and
        // ScheduleShiftID is sent as an explicit null.
        params.put("UserID", scheduledShift != null ? scheduledShift.userID : getAuthenticationUserID());
        params.put("ScheduleShiftID", scheduledShift != null ? scheduledShift.id : null);
        // A single Date instance feeds both the local and the UTC stamps, so they describe the
        // same instant.
        Date date = new Date();
        params.put("StartTime", date.iso8601DateTimeStringForWorkingTimezone());
        params.put("StartTimeUTC", date.iso8601UTCString());
        if (userLocation != null) {
            params.put("Longitude", userLocation.getLongitude());
            params.put("Latitude", userLocation.getLatitude());
            // AccurateTo is sent only when the location reports an accuracy.
            if(userLocation.hasAccuracy())
            {
                params.put("AccurateTo", userLocation.getAccuracy());
            }
        }

        // The default is an empty string, so the AdhocFields block is omitted unless an external
        // device ID has been stored.
        String deviceID = App.getSharedPreferences().getString("ExternalDeviceId", "");

        if (deviceID != null && !deviceID.isEmpty()) {
            JsonArray adhocFields = new JsonArray();
            JsonObject deviceIDadhocField = new JsonObject();
            deviceIDadhocField.put("FieldName", "DeviceID");
            deviceIDadhocField.put("Value", deviceID);
            adhocFields.add(deviceIDadhocField);
            params.put("AdhocFields", adhocFields);
        }

        apiOperationManager.post(String.format("%s/ClockOn", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Create a new clocking off event. If the intention is to clock off a specific shift, shiftAttendance should not be null.
     * @param userLocation The user's location where applicable. If null, location should be omitted when processing clocking.
     * @param shiftAttendance The Attendance for this shift, if any. May be null.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void clockOff (Location userLocation, Attendance shiftAttendance, final ResultHandler<JsonObject> resultHandler) {
        JsonObject params = new JsonObject();
        ScheduleShift scheduledShift = shiftAttendance != null ? shiftAttendance.scheduleShift : null;
        params.put("UserID", scheduledShift != null ? scheduledShift.userID : getAuthenticationUserID());
        params.put("ScheduleShiftID", scheduledShift != null ? scheduledShift.id : null);
        // ScheduleShiftAttendanceID is sent only when there is no scheduled shift. It is 0 when
        // there is no attendance record at all.
        if (scheduledShift == null) {
            params.put("ScheduleShiftAttendanceID", shiftAttendance != null ? shiftAttendance.scheduledShiftAttendanceID : 0L);
        }
        Date date = new Date();
        params.put("FinishTime", date.iso8601DateTimeStringForWorkingTimezone());
        params.put("FinishTimeUTC", date.iso8601UTCString());
        if (userLocation != null) {
            params.put("Longitude", userLocation.getLongitude());
            params.put("Latitude", userLocation.getLatitude());
            if(userLocation.hasAccuracy())
            {
                params.put("AccurateTo", userLocation.getAccuracy());
            }
        }

        String deviceID = App.getSharedPreferences().getString("ExternalDeviceId", "");

        if (deviceID != null && !deviceID.isEmpty()) {
            JsonArray adhocFields = new JsonArray();
            JsonObject deviceIDadhocField = new JsonObject();
            deviceIDadhocField.put("FieldName", "DeviceID");
            deviceIDadhocField.put("Value", deviceID);
            adhocFields.add(deviceIDadhocField);
            params.put("AdhocFields", adhocFields);
        }

        apiOperationManager.post(String.format("%s/ClockOff", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Gets all current advertised adjustments.
     * @param resultHandler The callback to be invoked when the operation completes. result will be advertised adjustments (or null if error).
     */
    public void getAdvertisedAdjustments (final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        apiOperationManager.get(String.format("%s/AdvertisedAdjustment/User", API_BASE_PATH), new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("AdvertisedAdjustments") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Applies for an advertised adjustment.
     * @param application A new AdvertisedAdjustmentApplication to be processed.
     * @param resultHandler The callback to be invoked when the operation completes. result will be tentative approval response from server (or null if error).
     */
    public void applyForAdvertisedAdjustment (AdvertisedAdjustmentApplication application, final ResultHandler resultHandler) {
        JsonObject params = new JsonObject();
        params.put("AdvertisedAdjustmentID", application.advertisedAdjustmentID);
        params.put("UserID", application.userID);
        params.put("ApplicationFrom", application.from.iso8601DateTimeStringForWorkingTimezone());
        params.put("ApplicationTo", application.to.iso8601DateTimeStringForWorkingTimezone());
        apiOperationManager.post(String.format("%s/AdvertisedAdjustmentApplication", API_BASE_PATH), params, new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            public void onResult (Request request, Response response, byte[] bytes, Error error) {
                resultHandler.onResult(bytes, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Cancels an advertised adjustment application that hasn't yet been processed.
     * @param application The AdvertisedAdjustmentApplication to be cancelled.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void cancelAdvertisedAdjustmentApplication (AdvertisedAdjustmentApplication application, final ResultHandler resultHandler) {
        // The ID is formatted with %s, so it goes into the path in its string form.
        apiOperationManager.delete(String.format("%s/AdvertisedAdjustmentApplication/%s", API_BASE_PATH, application.id), new net.velbeza.android.utilities.http.ResultHandler() {
            @Override
            public void onResult (Request request, Response response, byte[] bytes, Error error) {
                resultHandler.onResult(bytes, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Saved modified preferences. Send list of preferences with their new values.
     * @param preferences Preferences with updated values.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void savePreferences (List<Preference> preferences, final ResultHandler<JsonArray<JsonObject>> resultHandler) {
        JsonArray preferencesParam = new JsonArray();
        for (Preference preference : preferences) {
            Object value = preference.currentValue;
            if (value != null) {
                switch (preference.dataType) {
                    case DATE:
                        value = ((Date)value).iso8601DateString();
                        break;
                    case TIME:
                        Date dateValue = (Date)value;
                        // Only the time of day is kept. It is the offset from the value's own
                        // start of day, re-based onto 1 January 1900. A value of 14:30 gives
                        // 52,200,000 ms and is sent as 14:30 on 1900-01-01. The offset is always
                        // under 86,400,000, so the int cast holds.
                        value = Date.firstOfJanuary1900().addMilliseconds((int)dateValue.millisecondsSinceDate(dateValue.dateAtStartOfDay())).iso8601DateTimeStringForWorkingTimezone();
                        break;
                    case DATETIME:
                        value = ((Date)value).iso8601DateTimeStringForWorkingTimezone();
                        break;
                    default:
                        break;
                }
            }
            JsonObject preferenceParam = new JsonObject();
            preferenceParam.put("PreferenceKey", preference.key);
            preferenceParam.put("CurrentValue", value);
            // Day-of-week preferences are reported to the server with the INTEGER type code. The
            // value itself is sent unchanged.
            preferenceParam.put("DataType", (preference.dataType == Preference.Type.DAYOFWEEK ? Preference.Type.INTEGER : preference.dataType).getValue());
            preferencesParam.add(preferenceParam);
        }
        JsonObject params = new JsonObject();
        params.put("Preferences", preferencesParam);
        apiOperationManager.post(String.format("%s/AppSettings", API_BASE_PATH), params, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                resultHandler.onResult(result != null ? result.getArray("Preferences") : null, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    protected Exception processClockingError (Exception error, Response response) {
        if (error != null && response != null) {
            switch (response.getStatusCode()) {
                case 200:
                    // Successful request - change the error to nil.
                    error = null;
                    break;
                case 404:
                    // The userID does not exist in the database, so we can't set up this event.
                    // Notify the user.
                    error = new Exception(EXCEPTION_USER_ERROR);
                    break;
                default:
                    // For every other status code, if we have error data, show it (formatted to remove quotes).
                    if (response.getData() != null && response.getData().length > 0) {
                        // For status codes other than 200 and 404, a non-empty body becomes the
                        // message with every double quote removed. With an empty body the original
                        // error is kept.
                        error = new Exception(new String(response.getData()).replaceAll("\"", ""));
                    }
                    break;
            }

        }

        if (response == null) {
            // Without a response (a timeout or a failed connection), try our general error parsing.
            error = processError(error, response);
        }
        return error;
    }

    protected Exception processError (Exception error, Response response) {
        // If error not already nil, check response code.
        boolean alwaysShowErrorData = false;
        // This method only ever changes a non-null error. A null error is returned as null
        // whatever the response holds, so a success never turns into a failure here.
        if (error != null) {
            if (response != null) {
                // For some status codes, we should treat the result as successful, processing as normal.
                switch (response.getStatusCode()) {
                    case 200:
                        // Successful request - change the error to nil.
                        error = null;
                        break;
                    case 403:
                        // Forbidden - invalid username or password, or disabled account.
                        error = new Exception("Invalid username or password.");
                        break;
                    case 406:
                        // The error string returned in the result for this code is always shown, even on app store builds.
                        alwaysShowErrorData = true;
                        break;
                }

            }

            // Only errors that carry a cause are rewritten below. The 403 replacement above has no
            // cause, so it passes through untouched. A 406 body is only substituted when the
            // original error has a cause.
            if (error != null && error.getCause() != null) {
                if (error.getCause() instanceof TimeoutError || error.getCause() instanceof NoConnectionError) {
                    if (apiOperationManager.getProxy() != null) {
                        error = new Exception(String.format("Couldn't connect to proxy server: %s", apiOperationManager.getProxy().address().toString()));
                    } else {
                        error = new Exception("Couldn't connect to server.");
                    }
                } else {
                    // Display above-mentioned errors. Otherwise, handle errors during development by showing the data we get back.
                    if ((!App.IS_APP_STORE_BUILD || alwaysShowErrorData) && response != null && response.getData() != null && response.getData().length > 0) {
                        if (alwaysShowErrorData) {
                            error = new Exception(new String(response.getData()).replaceAll("^\"|\"$", ""));
                        } else {
                            // On non-app-store builds the raw body is shown with a "Server error:
                            // " prefix. On app-store builds the original error is kept instead.
                            error = new Exception("Server error: " + new String (response.getData()));
                        }
                    }
                }
            }
        }

        return error;
    }

    /**
     * Grabs a bitmap from a URL. Unlike other methods, this doesn't check the response for structured
     * API data.
     * @param imageURL The URL of the image to be fetched.
     * @param resultHandler The callback to be invoked when the operation completes.
     */
    public void getAppImage(final String imageURL, final BitmapResultHandler resultHandler)
    {
        App.log("About to download image from URL : " + imageURL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "image/*");
        // imageURL is passed to the operation manager as is, and the Accept header is set for this
        // request only.
        apiOperationManager.get(imageURL, null, headers, resultHandler);
    }


    public void postSignOut(String pushToken, final ResultHandler<JsonObject> resultHandler)
    {
        JsonObject params = new JsonObject();

        // The token is read through the expiry check, so an expired token is sent as null.
        params.put("UserID", getAuthenticationUserID());
        params.put("AuthenticationToken", getAuthenticationToken());

        // An empty push token is still sent here, unlike authenticate, which skips empty tokens.
        if (pushToken != null)
        {
            params.put("DeviceToken", pushToken);
        }

        apiOperationManager.post(String.format("%s/SignOut", API_BASE_PATH), params,  new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result, response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Removes authentication data from local storage.
     */
    public void clearStoredAuthenticationData () {
        // The username is not removed, so getAuthenticationUsername() still returns it after this
        // call.
        SharedPreferences.Editor prefEditor = getLocalSharedPreferences().edit();
        prefEditor.remove("AuthenticationToken");
        prefEditor.remove("AuthenticationUserID");
        prefEditor.remove("AuthenticationExpiration");
        prefEditor.apply();
    }




    /**
     * Clockon Specific WebService Calls
     * Get the list of users to clock in when being shown a list to select from after
     * Specifying the location to find users for.
     */
    public void clockonApp_getUsersForLocation(String nodes, int idOrFilterFallback, String mode, String allStaff, int offlineDays, final ResultHandler<JsonArray<JsonObject>> resultHandler){

        Map<String, String> params = new HashMap<String, String>();

        // Offline mode is requested only for a positive day count. Zero or a negative count asks
        // for live data.
        if(offlineDays > 0)
        {
            params.put("goOffline", "true");
            params.put("offlineDays", String.valueOf(offlineDays));
        }

        // Non-empty nodes select the LocationAdhocUsers filter. mode and allStaff are only sent in
        // that case. Otherwise the numeric fallback is sent as the filter.
        if(nodes != null && !nodes.isEmpty())
        {
            params.put("nodes", nodes);
            params.put("idorfilter", "LocationAdhocUsers");
            if(mode != null)
            {
                params.put("mode", mode);
            }

            if (allStaff != null) {
                params.put("allStaff", allStaff);
            }
        }
        else
        {
            params.put("idorfilter", String.valueOf(idOrFilterFallback));
        }

        apiOperationManager.get(String.format("%s/User", API_BASE_PATH), params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                // Anything but a "Users" array yields a null result and no ETag.
                if (result != null && result.get("Users") != null && result.get("Users") instanceof JsonArray) {
                    // Return Users array.
                    resultHandler.onResult(result.getArray("Users"), response != null ? response.getDigest() : null, processError(error, response));
                } else {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
    }

    public void clockonApp_getUserLocation(int userID, final ResultHandler<JsonArray<JsonObject>> resultHandler)
    {
        Map<String, String> params = new HashMap<String, String>();

        params.put("idorfilter", "LocationAdhocUsers");
        params.put("nodes", "1");

        // A positive user ID selects the managed path with the ID appended, e.g. 42 gives
        // /restAPI/UserLocation/managed/42. Otherwise the location path is used with no ID.
        String urlPath = String.format("%s/UserLocation/%s", API_BASE_PATH, userID > 0 ? "managed" : "location");

        if (userID > 0)
        {
            urlPath += String.format("/%d",userID);
        }

        apiOperationManager.get(urlPath, params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                if (result != null && result.get("ChildNodes") != null && result.get("ChildNodes") instanceof JsonArray) {
                    // Return Locations object.
                    resultHandler.onResult(result.getArray("ChildNodes"), response != null ? response.getDigest() : null, processError(error, response));
                } else {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
    }

    /**
     * Gets the scheduled shifts (with attendance) for the given location nodes, or for the ID/filter fallback
     * when no nodes are given.
     */
    public void clockonApp_getScheduledShifts(Date date, String nodes, int idOrFilterFallback, int offlineDays, final ResultHandler<JsonObject> resultHandler){
        Map<String, String> params = new HashMap<String, String>();

        if(offlineDays > 0)
        {
            params.put("goOffline", "true");
            params.put("offlineDays", String.valueOf(offlineDays));
        }

        if(nodes != null && !nodes.isEmpty())
        {
            params.put("idorfilter", "LocationShifts");
            params.put("nodes", nodes);
        }
        else
        {
            params.put("idorfilter", String.valueOf(idOrFilterFallback));
        }


        // shiftdate is sent together with the format it is written in. Without a date, neither
        // parameter is sent.
        if(date != null)
        {
            params.put("dateformat", "yyyyMMdd");
            params.put("shiftdate", date.ClockingAppShiftDateString());
        }

        apiOperationManager.get(String.format("%s/ScheduleShiftWithAttendance", API_BASE_PATH), params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, JsonObject result, Error error) {
                // The whole object is returned, not just the array, once "ScheduleShifts" is
                // confirmed to be an array.
                if (result != null && result.get("ScheduleShifts") != null && result.get("ScheduleShifts") instanceof JsonArray) {
                    // Return the whole result containing the schedule shifts.
                    resultHandler.onResult(result    , response != null ? response.getDigest() : null, processError(error, response));
                } else {
                    resultHandler.onResult(null, null, processError(error, response));
                }
            }
        });
    }

    /**
     * Processes a collection of offline clocking events.
     */
    public void clockonApp_offlineClocking(JsonObject offlineClockingRequest, final ResultHandler<JsonObject> resultHandler){
        apiOperationManager.post(String.format("%s/OfflineAttendance", API_BASE_PATH), offlineClockingRequest, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                // On failure the result is still passed on next to the error, so the caller can
                // see any API message. processClockingError maps a 404 to EXCEPTION_USER_ERROR.
                if (error != null) {
                    //Need to return the api message along with the error where one exists in the response
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, processClockingError(error, response));
                } else {
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, null);
                }
            }
        });
    }

    /**
     * Helper method to determine if offline clocking is available.
     * It leverages the same api as the real calls. A 404 implies it isn't available.
     */
    public void clockonApp_determineOfflineClockingAvailable(final ResultHandler<JsonObject> resultHandler){

        apiOperationManager.post(String.format("%s/OfflineAttendance", API_BASE_PATH), null, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                // Sending an empty POST to the real endpoint works as a probe. Only a 404 counts
                // as "not available". Any other outcome, including other errors, reports
                // availability with a null error.
                if (error != null && error.getCode() == 404) {
                    //Offline Clocking isn't available and this is deemed an exception
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, new Exception ());
                } else {
                    //For anything except a 404 the error is ignored and null is returned,
                    //which tells the caller offline clocking is available
                    resultHandler.onResult(result, response != null ? response.getDigest() : null, null);
                }
            }
        });
    }

    /**
     * Clock onto an attendance record that can be manipulated by a manager at any date and time later. Where a unique manager created attendance record already exists,
     * they can either clock the user onto THAT attendance record, or clock them onto a tagged shift. Either of those has been determined and the resulting IDs are passed to this function.
     */
    public void clockonApp_clockOn(int userID, long locationID, String deviceType, final ResultHandler<JsonObject> resultHandler)
    {
        JsonObject params = new JsonObject();
        params.put("UserID", userID);
        Date date = new Date();
        params.put("StartTime", date.iso8601DateTimeStringForWorkingTimezone());
        params.put("StartTimeUTC", date.iso8601UTCString());

        // Zero is a valid location ID here. Only negative values leave LocationID out.
        if(locationID >= 0)
        {
            params.put("LocationID", locationID);
        }

        if(deviceType != null && !deviceType.isEmpty())
        {
            params.put("Node", deviceType);
        }

        // The shift and attendance IDs are always sent as explicit nulls for this kind of
        // clocking.
        params.put("ScheduleShiftID", null);
        params.put("ScheduleShiftAttendanceID", null);


        apiOperationManager.post(String.format("%s/ClockOn", API_BASE_PATH), params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result    , response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Clock onto an attendance record that can be manipulated by a manager at any date and time later. Where a unique manager created attendance record already exists,
     * they can either clock the user onto THAT attendance record, or clock them onto a tagged shift. Either of those has been determined and the resulting IDs are passed to this function.
     */
    public void clockonApp_clockOn(ClockonAppScheduleShift shiftData, final ResultHandler<JsonObject> resultHandler)
    {
        JsonObject params = new JsonObject();

        // A null shiftData posts an empty object. IDs of 0 are sent as null rather than 0.
        if (shiftData != null)
        {
            params.put("UserID", shiftData.userID);
            params.put("ScheduleShiftID", shiftData.id != 0 ? shiftData.id : null);
            params.put("ScheduleShiftAttendanceID", shiftData.attendanceID != 0 ? shiftData.attendanceID : null);
            Date date = new Date();
            params.put("StartTime", date.iso8601DateTimeStringForWorkingTimezone());
            params.put("StartTimeUTC", date.iso8601UTCString());
        }

        apiOperationManager.post(String.format("%s/ClockOn", API_BASE_PATH), params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result    , response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }

    /**
     * Clock out of an existing attendance that can be manipulated by a manager at any date and time later.
     */
    public void clockonApp_clockOff(ClockonAppScheduleShift shiftData, final ResultHandler<JsonObject> resultHandler)
    {
        JsonObject params = new JsonObject();

        // This follows the same rules as clockonApp_clockOn: null shiftData posts an empty object
        // and zero IDs become null.
        if (shiftData != null) {
            params.put("UserID", shiftData.userID);
            params.put("ScheduleShiftID", shiftData.id != 0 ? shiftData.id : null);
            params.put("ScheduleShiftAttendanceID", shiftData.attendanceID != 0 ? shiftData.attendanceID : null);
            Date date = new Date();
            params.put("FinishTime", date.iso8601DateTimeStringForWorkingTimezone());
            params.put("FinishTimeUTC", date.iso8601UTCString());
        }

        apiOperationManager.post(String.format("%s/ClockOff", API_BASE_PATH), params, null, new JsonObjectResultHandler() {
            @Override
            public void onResult (Request request, Response response, final JsonObject result, Error error) {
                resultHandler.onResult(result    , response != null ? response.getDigest() : null, processError(error, response));
            }
        });
    }


    /**
     * All authentication keys go through this method, whereas BaseURL and ExternalDeviceId always
     * use App.getSharedPreferences() directly. Overriding it moves only the authentication data.
     */
    protected SharedPreferences getLocalSharedPreferences () {
        return App.getSharedPreferences();
    }

    public interface ResultHandler<T> {
        /**
         * etag receives the response digest when a response exists. Most failure paths pass null.
         * error is null on success.
         */
        void onResult(T result, String etag, Exception error);
    }

}
