/*
 * Describes a kind of work or absence, read from JSON, with flags for leave, break, productive and
 * paid time. The static lookups search the list held by the current AppData instance, so they only
 * work after AppData has been loaded.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Utils;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonObject;

public class ActivityType {
    public int id;
    public String description;
    public boolean isLeave;
    public boolean isBreak;
    public boolean isProductive;
    public boolean isPaid;

    // Statics
    public static List<ActivityType> all() {
        return AppData.getInstance().activityTypes;
    }
    /**
     * Linear search that returns the first match, or null when no loaded type has this ID.
     */
    public static ActivityType activityTypeWithID(int ID) {
        for (ActivityType activityType : all()) {
            if (ID == activityType.id) {
                return activityType;
            }
        }
        return null;
    }
    /**
     * The argument must not be null, since equals is called on it; a type with a null description
     * never matches.
     */
    public static ActivityType activityTypeWithDescription(String description) {
        for (ActivityType activityType : all()) {
            if (description.equals(activityType.description)) {
                return activityType;
            }
        }
        return null;
    }
    public static List<ActivityType> allLeaveTypesForEntitlements(List<Entitlement> entitlements) {
        List<ActivityType> activityTypes = new ArrayList<ActivityType>();
        for (Entitlement entitlement : entitlements) {
            ActivityType activityType = activityTypeWithID(entitlement.activityTypeID);
            // Entitlements whose type is unknown or not leave are skipped, and contains keeps one
            // entry per type even when several entitlements share it, in first-seen order.
            if (activityType != null && activityType.isLeave && !activityTypes.contains(activityType)) {
                activityTypes.add(activityType);
            }
        }
        return activityTypes;
    }

    // Constructors
    public ActivityType(JsonObject json) {
        id = json.getInt("ActivityTypeID");
        description = Utils.StringUtils.clean(json.getString("Description"));
        isLeave = json.getBoolean("IsLeave");
        isBreak = json.getBoolean("IsBreak");
        isProductive = json.getBoolean("IsProductive");
        isPaid = json.getBoolean("IsPaid");
    }
}
