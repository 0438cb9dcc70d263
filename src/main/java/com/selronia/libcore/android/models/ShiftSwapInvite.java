/*
 * Represents one invitation to take part in a shift swap, parsed from JSON. It can build a display
 * name from its two name parts and send an accept or reject response for itself to the server.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;

import net.velbeza.android.utilities.json.JsonObject;

public class ShiftSwapInvite implements Serializable {
    public int id;
    public int shiftSwapID;
    public int userID;
    public String forename;
    public String surname;
    public int scheduleShiftID;
    public Date startTime;
    public Date finishTime;
    
    public ShiftSwapInvite() {
    
    }

    /**
     * Names are cleaned after parsing; ids and times are read unconditionally.
     */
    public ShiftSwapInvite(JsonObject json) {
        id = json.getInt("ShiftSwapInviteID");
        shiftSwapID = json.getInt("ShiftSwapID");
        userID = json.getInt("UserID");
        scheduleShiftID = json.getInt("ScheduleShiftID");
        startTime = Date.dateFromWorkingTimeZoneString(json.getString("StartTime"));
        finishTime = Date.dateFromWorkingTimeZoneString(json.getString("FinishTime"));
        forename = Utils.StringUtils.clean(json.getString("Forename"));
        surname = Utils.StringUtils.clean(json.getString("Surname"));
    }
    
    /**
     * A null part is replaced by an empty string before the result is cleaned; forename Ann with a
     * null surname formats as "Ann " first.
     */
    public String fullName() {
        return Utils.StringUtils.clean(String.format("%s %s", forename == null ? "" : forename, surname == null ? "" : surname));
    }

    /**
     * getValue() gives the integer code for each response: NONE 0, ACCEPT 1, REJECT 2.
     */
    public enum ResponseType {
        NONE(0),
        ACCEPT(1),
        REJECT(2);
        
        private final int value;
        private ResponseType(int value) { this.value = value; }

        public int getValue() { return value; }
    }
    
    /**
     * Sends this invite with the chosen response and passes only the error back.
     */
    public void respond(ResponseType type, final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().respondToShiftSwapInvite(this, type, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception error) {
                resultHandler.onResult(error);
            }
        });
    }
}
