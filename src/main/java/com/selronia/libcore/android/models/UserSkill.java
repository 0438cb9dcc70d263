/*
 * Holds the user's skills: refresh() fetches the server list and, when its digest differs from the
 * last one, rebuilds the shared AppData list from the JSON records. save() and delete() send one
 * skill to the server and only pass the outcome on, so the shared list changes only on a later
 * refresh.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class UserSkill {

    /**
     * Digest of the last list applied; null at first, so the first result is taken.
     */
    private static String allDigest;

    public int id;
    public int userID;
    public int skillID;
    public String description;
    public String statusText;
    public int statusColor;
    public Date effectiveFrom;
    public Date effectiveTo;
    public boolean canDelete;
    /**
     * imageMIME and comments are not read by the JSON constructor, so they stay null unless set
     * directly.
     */
    public byte[] imageMIME;
    public String comments;

    public static List<UserSkill> all() {
        // Returns the live list held by AppData.
        return AppData.getInstance().userSkills;
    }

    public static void refresh(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().getUserSkills(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception exception) {
                // A null result or a repeated digest leaves the current list and its objects in
                // place.
                if (result != null && !digest.equals(allDigest)) {
                    allDigest = digest;
                    List<UserSkill> userSkills = new ArrayList<UserSkill>();
                    for (JsonObject object: result) {
                        userSkills.add(new UserSkill(object));
                    }
                    AppData.getInstance().userSkills = userSkills;
                }
                resultHandler.onResult(exception);
            }
        });
    }

    public UserSkill() {
    }

    public UserSkill(JsonObject jsonObject) {
        id = jsonObject.getInt("UserSkillID");
        userID = jsonObject.getInt("UserID");
        skillID = jsonObject.getInt("SkillID");
        description = Utils.StringUtils.clean(jsonObject.getString("SkillDescription"));
        statusText = Utils.StringUtils.clean(jsonObject.getString("Status"));
        statusColor = Color.parseColor(jsonObject.getString("StatusColourHex"));
        effectiveFrom = Date.dateFromWorkingTimeZoneString(jsonObject.getString("EffectiveFrom"));
        effectiveTo = Date.dateFromWorkingTimeZoneString(jsonObject.getString("EffectiveTo"));
        canDelete = jsonObject.getBoolean("CanDelete");
    }

    public void save(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().saveUserSkill(this, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject result, String digest, Exception exception) {
                // The reply is ignored, so the id of a newly saved skill stays as it was until a
                // refresh.
                resultHandler.onResult(exception);
            }
        });
    }

    public void delete(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().deleteUserSkill(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception exception) {
                // The deleted skill remains in all() until a refresh returns a changed digest.
                resultHandler.onResult(exception);
            }
        });
    }

}// END OF CLASS
