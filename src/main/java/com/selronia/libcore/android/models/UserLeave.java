/*
 * Keeps the user's leave records in AppData: refresh() replaces the whole list from the server
 * when the digest changes, while save() and delete() patch the shared list in place after each
 * successful call. Records are matched by id, and the constructor maps one server JSON object,
 * cleaning the text fields and parsing the status colour from its hex string. Because save() and
 * delete() edit AppData's list directly, refresh() has to have set that list first.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class UserLeave implements Serializable {

    /**
     * Digest of the last list applied; null at start, so the first result is applied.
     */
    private static String allDigest;

    public int id;
    public int activityTypeID;
    public Date from;
    public Date to;
    public String description;
    public String comments;
    public String statusDescription;
    /**
     * Colour value parsed by Color.parseColor from the server's hex string.
     */
    public int statusDescriptionColor;
    public boolean canEdit;
    public boolean canDelete;
    public String additionalInfo;

    public static void refresh(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().getUserLeave(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception exception) {
                // An unchanged digest or a null result keeps the current list and its objects.
                if (result != null && !digest.equals(allDigest)) {
                    allDigest = digest;
                    List<UserLeave> userLeaves = new ArrayList<UserLeave>();
                    for (JsonObject object: result) {
                        userLeaves.add(new UserLeave(object));
                    }
                    AppData.getInstance().userLeave = userLeaves;
                }
                resultHandler.onResult(exception);
            }
        });
    }

    public static List<UserLeave> all() {
        return AppData.getInstance().userLeave;
    }

    public UserLeave() {
    }

    public UserLeave(JsonObject jsonObject) {
        id = jsonObject.getInt("UserLeaveID");
        activityTypeID = jsonObject.getInt("ActivityTypeID");
        from = Date.dateFromWorkingTimeZoneString(jsonObject.getString("LeaveFrom"));
        to = Date.dateFromWorkingTimeZoneString(jsonObject.getString("LeaveTo"));
        description = Utils.StringUtils.clean(jsonObject.getString("LeaveDescription"));
        comments = Utils.StringUtils.clean(jsonObject.getString("Comments"));
        statusDescription = Utils.StringUtils.clean(jsonObject.getString("StatusDescription"));
        statusDescriptionColor = Color.parseColor(jsonObject.getString("StatusDescriptionColourHex"));
        canEdit = jsonObject.getBoolean("CanEdit");
        canDelete = jsonObject.getBoolean("CanDelete");
        additionalInfo = Utils.StringUtils.clean(jsonObject.getString("AdditionalInfo"));
    }

    public void save(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().saveUserLeave(this, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject result, String digest, Exception exception) {
                if (exception == null && result != null) {
                    // The stored record is built from the server's reply, not from this object, so
                    // values returned by the server replace what the caller sent.
                    UserLeave userLeave = new UserLeave(result);
                    // Update UserLeave records if needed.
                    UserLeave matched = null;
                    // Stops at the first record with the same id; a leave whose id is not yet
                    // present is simply appended below.
                    for (UserLeave item: AppData.getInstance().userLeave) {
                        if (item.id == userLeave.id) {
                            matched = item;
                            break;
                        }
                    }
                    if (matched != null) {
                        AppData.getInstance().userLeave.remove(matched);
                    }
                    // The saved record is appended, so an edited leave moves from its old position
                    // to the end of the list.
                    AppData.getInstance().userLeave.add(userLeave);
                }
                resultHandler.onResult(exception);
            }
        });
    }

    public void delete(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().deleteUserLeave(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception exception) {
                // Removal depends only on the exception being null; the reply body is ignored.
                if (exception == null) {
                    // Remove the user leave record from the AppData.
                    UserLeave matched = null;
                    for (UserLeave item: AppData.getInstance().userLeave) {
                        // Compares with this object's id, so the caller's copy need not be the
                        // instance held in the list.
                        if (item.id == id) {
                            matched = item;
                            break;
                        }
                    }
                    if (matched != null) {
                        AppData.getInstance().userLeave.remove(matched);
                    }
                }
                resultHandler.onResult(exception);
            }
        });
    }

}// END OF CLASS
