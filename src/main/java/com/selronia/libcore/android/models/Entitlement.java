/*
 * Holds one entitlement record for an activity type over a date range, read field by field from a
 * JSON object; all() hands back the list held by the AppData singleton and loads nothing itself.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Utils;

import java.util.List;

import net.velbeza.android.utilities.json.JsonObject;

public class Entitlement {
    public Date from;
    public Date to;
    public int activityTypeID;
    public String unitDescription;
    public int accrueUnit;
    public int entitlement;
    public int taken;
    public int pending;
    public int accrued;
    public int carried;
    public int remaining;
    public int adjustment;
    public boolean userHidden;

    /**
     * Returns AppData's list directly; no copy is made here.
     */
    public static List<Entitlement> all() { return AppData.getInstance().entitlements; }

    public Entitlement(JsonObject jo) {
        from = Date.dateFromWorkingTimeZoneString(jo.getString("From"));
        to = Date.dateFromWorkingTimeZoneString(jo.getString("To"));
        activityTypeID = jo.getInt("ActivityTypeID");
        unitDescription = Utils.StringUtils.clean(jo.getString("UnitDescription"));
        accrueUnit = jo.getInt("AccrueUnit");
        // Entitlement, Taken and Pending are optional and stay 0 when missing, while the other
        // numeric fields are read without a key check.
        if (jo.containsKey("Entitlement"))
            entitlement = jo.getInt("Entitlement");
        if (jo.containsKey("Taken"))
            taken = jo.getInt("Taken");
        if (jo.containsKey("Pending"))
            pending = jo.getInt("Pending");
        accrued = jo.getInt("Accrued");
        carried = jo.getInt("Carried");
        remaining = jo.getInt("Remaining");
        adjustment = jo.getInt("Adjustment");
        userHidden = jo.getBoolean("UserHidden");
    }
}
