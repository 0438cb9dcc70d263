/*
 * Represents a user and handles sign-in, either online through the HTTP client or offline from
 * user JSON cached in shared preferences. A successful credential sign-in stores that JSON, which
 * offline sign-in later reads back. The signed-in user is kept in a static field that
 * setAuthenticatedUser() manages, and clearing it also clears stored authentication data.
 * getDocumentMap() and createUserFromDocument() convert a user to and from a key-value document.
 */
package com.selronia.libcore.android.models;

import android.util.Log;

import com.selronia.libcore.android.App;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.util.HashMap;

import net.velbeza.android.utilities.json.JsonObject;

import org.joda.time.DateTimeZone;

public class User implements Serializable {
    public int id;
    public String username;
    public String forename;
    public String surname;
    public DateTimeZone workingTimeZone;
    /**
     * Process-wide current user, set and cleared only through setAuthenticatedUser().
     */
    private static User authenticatedUser;

    public static boolean hasStoredAuthenticationData() {
        HTTPClient httpClient = HTTPClient.getInstance();
        return httpClient.hasStoredAuthenticationData();
    }

    /**
     * Offline sign-in uses only the cached JSON, and the 0 id is not used on that path. Online,
     * the handler receives the result of the user lookup made with the id that authentication
     * returns.
     */
    public static void authenticateViaStoredData(boolean offline, final ResultHandler<User> resultHandler) {
        if (offline) {
            User.getUser(true, 0, resultHandler);
        }
        else {
            HTTPClient.getInstance().authenticate(new HTTPClient.ResultHandler<Integer>() {
                @Override
                public void onResult(Integer result, String digest, Exception error) {
                    User.getUser(result, resultHandler);
                }
            });
        }
    }

    /**
     * Online-only form: it authenticates with stored data, then fetches the user by the returned
     * id.
     */
    public static void authenticateViaStoredData(final ResultHandler<User> resultHandler) {
        HTTPClient.getInstance().authenticate(new HTTPClient.ResultHandler<Integer>() {
            @Override
            public void onResult(Integer result, String digest, Exception error) {
                User.getUser(result, resultHandler);
            }
        });
    }

    /**
     * Neither stores the token nor marks the device as confirmed.
     */
    public static void authenticate(String subdomain, String username, String password, ResultHandler<User> resultHandler) {
        authenticate(subdomain, username, password, false, false, resultHandler);
    }

    public static void authenticate(String subdomain, String username, String password, boolean storeAuthenticationToken, boolean deviceConfirmed, final ResultHandler<User> resultHandler) {
        HTTPClient httpClient = HTTPClient.getInstance();

        httpClient.authenticate(subdomain, username, password, storeAuthenticationToken, deviceConfirmed, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject userJson, String digest, Exception error) {
                User user = null;
                if (userJson != null) {
                    user = new User(userJson);

                    // Caching the raw JSON here is what makes a later offline sign-in possible.
                    App.getSharedPreferences().edit().putString("UserJson", userJson.toString()).apply();
                }
                resultHandler.onResult(user, error);
            }
        });
    }

    /**
     * In the offline branch userID is ignored. A missing cache is reported as an error with a null
     * user.
     */
    private static void getUser(boolean offline, int userID, final ResultHandler<User> resultHandler) {
        if (offline) {
            JsonObject userJson = User.getOfflineUserJson();
            if (userJson == null) {
                resultHandler.onResult(null, new Exception("User data not found for offline login"));
                return;
            }

            User user = new User(userJson);
            resultHandler.onResult(user, null);
        }
        else {
            User.getUser(userID, resultHandler);
        }
    }

    /**
     * The user is built only when JSON comes back, and the error is forwarded either way.
     */
    private static void getUser(int userID, final ResultHandler<User> resultHandler) {
        HTTPClient httpClient = HTTPClient.getInstance();

        httpClient.getUser(userID, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject userJson, String digest, Exception error) {
                User user = null;
                if (userJson != null) {
                    user = new User(userJson);
                }
                resultHandler.onResult(user, error);
            }
        });
    }

    public static User getAuthenticatedUser() {
        return authenticatedUser;
    }

    /**
     * Passing null is the sign-out path: it also clears the stored credentials, so
     * hasStoredAuthenticationData() no longer sees them.
     */
    public static void setAuthenticatedUser(User user) {
        authenticatedUser = user;
        if (user == null) HTTPClient.getInstance().clearStoredAuthenticationData();
    }

    /**
     * Returns null when no user has signed in online and had its JSON cached.
     */
    public static JsonObject getOfflineUserJson() {
        String userJsonString = App.getSharedPreferences().getString("UserJson", null);
        if (userJsonString == null) return null;

        return JsonObject.fromString(userJsonString);
    }

    /**
     * Only id and forename are set, with the display name used as the forename; other fields stay
     * null.
     */
    public static User createUnknownOfflineUser(int userID, String displayName) {
        User user = new User();
        
        user.id = userID;
        user.forename = displayName;

        return user;
    }

    /**
     * Reads back the keys that getDocumentMap writes, expecting id as a Long. A missing id or a
     * value of the wrong type is caught, logged and turned into a null return. Joda's forID
     * returns the default zone for a null id, so an absent time zone key does not fail.
     */
    public static User createUserFromDocument(HashMap<String, Object> userDocMap) {
        User instance = null;
        try {
            instance = new User();
            
            instance.id = ((Long)userDocMap.get("id")).intValue();
            instance.username = (String)userDocMap.get("username");
            instance.forename = (String)userDocMap.get("forename");
            instance.surname = (String)userDocMap.get("surname");
            instance.workingTimeZone = DateTimeZone.forID((String)userDocMap.get("workingTimeZone"));
        }
        catch (Exception e) {
            Log.e("User", "Error constructing from document: " + e.getMessage());
            instance = null;
        }
        
        return instance;
    }
    
    private User() {
        
    }

    /**
     * Copies each field by reference; the time zone and strings are shared with the source.
     */
    public User(User user) {
        id = user.id;
        username = user.username;
        forename = user.forename;
        surname = user.surname;
        workingTimeZone = user.workingTimeZone;
    }
    
    /**
     * A non-null cleaned PreferedName replaces the forename, so display names use the preferred
     * name when one is set.
     */
    public User(JsonObject json) {
        id = json.getInt("UserID");
        username = Utils.StringUtils.clean(json.getString("Username"));
        forename = Utils.StringUtils.clean(json.getString("Forename"));
        String preferedName = Utils.StringUtils.clean(json.getString("PreferedName"));
        if (preferedName != null) forename = preferedName;
        surname = Utils.StringUtils.clean(json.getString("Surname"));
        workingTimeZone = DateTimeZone.forID(json.getString("OlsenTZKey"));
    }
    
    /**
     * True when at least one leave type is derived from the entitlements held in AppData.
     */
    public boolean hasLeaveEntitlements() {
        return ActivityType.allLeaveTypesForEntitlements(AppData.getInstance().entitlements).size() > 0;
    }
    
    /**
     * Null parts become empty strings before the combined name is cleaned.
     */
    public String fullName() {
        return Utils.StringUtils.clean(String.format("%s %s", forename == null ? "" : forename, surname == null ? "" : surname));
    }
    
    /**
     * The type entry tags the document as a User. The time zone is stored by its id and left out
     * when null.
     */
    public HashMap<String, Object> getDocumentMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", "User");
        map.put("id", id);
        map.put("username", username);
        map.put("forename", forename);
        map.put("surname", surname);
        
        if (workingTimeZone != null) {
            map.put("workingTimeZone", workingTimeZone.getID());
        }
        
        return map;
    }
    
    /**
     * For example id 42 gives "User_42".
     */
    public String getCouchbaseID() {
        return String.format("User_%d", id);
    }
}
