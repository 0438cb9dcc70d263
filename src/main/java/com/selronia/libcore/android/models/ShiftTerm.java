/*
 * Holds one term attached to a shift, read from JSON.
 */
package com.selronia.libcore.android.models;

import java.io.Serializable;

import net.velbeza.android.utilities.json.JsonObject;

public class ShiftTerm implements Serializable {
    public int scheduleShiftTermID;
    public String termDescription;
    public boolean termMandatory;
    public boolean termActive;
    public boolean termIsAccepted;

    public ShiftTerm(JsonObject json) {
        scheduleShiftTermID = json.getInt("ScheduleShiftTermID");
        termDescription = json.getString("TermDescription");
        termMandatory = json.getBoolean("Mandatory");
        termActive = json.getBoolean("Active");
        // Not read from JSON; every term starts unaccepted and callers set it.
        termIsAccepted = false;
    }
}
