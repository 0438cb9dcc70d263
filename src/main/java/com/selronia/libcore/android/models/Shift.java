/*
 * Models one of the user's shifts, with times, allocation status, offered terms and location.
 * load() fetches the schedules for a single day through Schedule and flattens their shifts into
 * one list. status() places the current moment as before, during or after the shift.
 */
package com.selronia.libcore.android.models;

import android.util.Log;

import com.selronia.libcore.android.Date;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonObject;

public class Shift implements Serializable {
    public static final int ALLOCATION_OFFERED = 2;

    public int scheduleShiftID;
    public Date startTime;
    public Date finishTime;
    public int allocationStatus;
    public List<ShiftTerm> offeredShiftTerms;
    public String locationName;
    
    public enum Status
    {
        PRE,
        MID,
        POST
    }
    
    /**
     * A null handler is logged and the request is skipped. The range runs from date to the next
     * day, and shifts from every returned schedule are merged in order. On error the list is empty
     * and the error is passed with it.
     */
    public static void load(Date date, final ResultHandler<List<Shift>> resultHandler) {
        if (resultHandler == null) {
            Log.e("Time2Work", "resultHandler can not be null.");
            return;
        }
        Schedule.load(date, date.addDays(1), new ResultHandler<List<Schedule>>() {
            @Override
            public void onResult(List<Schedule> schedules, Exception error) {
                List<Shift> shifts = new ArrayList<Shift>();
                if (error == null) {
                    for (Schedule schedule: schedules) {
                        for (Shift shift : schedule.shifts()) shifts.add(shift);
                    }
                }
                resultHandler.onResult(shifts, error);
            }
        });
    }
    
    public Shift(JsonObject json) {
        scheduleShiftID = json.getInt("ScheduleShiftID");
        startTime = Date.dateFromWorkingTimeZoneString(json.getString("StartTime"));
        finishTime = Date.dateFromWorkingTimeZoneString(json.getString("FinishTime"));
        allocationStatus = json.getInt("AllocationStatus");        
        
        // The list is never null; it stays empty without Terms, and only terms marked active are
        // kept.
        offeredShiftTerms = new ArrayList<ShiftTerm>();
        if (json.containsKey("Terms")) {
            for (JsonObject shiftTermJson : json.getArray("Terms")) {
                ShiftTerm shiftTerm = new ShiftTerm(shiftTermJson);
                if (shiftTerm.termActive) offeredShiftTerms.add(shiftTerm);
            }
        }

        // locationName stays null when the key is absent.
        if (json.containsKey("LocationName")) {
            locationName = json.getString("LocationName");
        }
    }
    
    /**
     * Same checks as ScheduleShift: MID needs now strictly inside the range, then PRE, else POST.
     */
    public Status status() {
        Date now = new Date();
        
        if (now.isAfter(startTime) && now.isBefore(finishTime)) return Status.MID;
        if (now.isBefore(startTime)) return Status.PRE;
        return Status.POST;
    }
}
