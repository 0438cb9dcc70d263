/*
 * Represents another shift that can be offered for a swap, parsed from JSON with names cleaned and
 * times read in the working time zone. swappableShiftOptions() fetches these options for a given
 * shift, and status() places the current moment relative to the shift times.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class ScheduleShift implements Serializable {
    public int id;
    public int userID;
    public String fullName;
    public Date startTime;
    public Date finishTime;

    public ScheduleShift(JsonObject json) {
        id = json.getInt("ScheduleShiftID");
        userID = json.getInt("UserID");
        fullName = Utils.StringUtils.clean(json.getString("FullName"));
        startTime = Date.dateFromWorkingTimeZoneString(json.getString("StartTime"));
        finishTime = Date.dateFromWorkingTimeZoneString(json.getString("FinishTime"));
    }
    
    /**
     * On success the handler gets the parsed list and a null error; on error it gets a null list
     * and the error, never both.
     */
    public static void swappableShiftOptions(Date todayDate, Shift shift, final ResultHandler<List<ScheduleShift>> resultHandler) {
        HTTPClient.getInstance().getSwappableShiftOptions(todayDate, shift, new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                if (error == null) {
                    List<ScheduleShift> shifts = new ArrayList<ScheduleShift>();
                    for (JsonObject scheduleShiftJson: result) {
                        ScheduleShift scheduleShift = new ScheduleShift(scheduleShiftJson);
                        shifts.add(scheduleShift);
                    }
                    
                    resultHandler.onResult(shifts, null);
                }
                else {
                    resultHandler.onResult(null, error);
                }
            }
        });
    }
    
    /**
     * MID is tested first and needs now to be after the start and before the finish. Otherwise it
     * is PRE if now is before the start, and POST in every remaining case.
     */
    public Shift.Status status() {
        Date now = new Date();
        
        if (now.isAfter(startTime) && now.isBefore(finishTime)) return Shift.Status.MID;
        if (now.isBefore(startTime)) return Shift.Status.PRE;
        return Shift.Status.POST;
    }
}
