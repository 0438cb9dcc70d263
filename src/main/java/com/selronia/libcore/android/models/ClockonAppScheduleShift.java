/*
 * Models one scheduled shift together with its clock-on and clock-off record. It can be built from
 * a server JSON response, from a stored document map, from ad hoc JSON, or by copying another
 * shift. The static loaders send HTTPClient's scheduled-shift request and pass the parsed list to
 * the caller's handler; getClockingShifts also keeps that list in a static field shared by all
 * callers. Instance methods compare the start, finish and clock times with the current time to
 * work out status, lateness, due time and overtime, and they format each as display text through
 * one interval formatter. getDocumentMap writes the same keys that
 * CreateClockonAppScheduleShiftFromDocument reads, with every time stored as milliseconds since
 * 1970.
 */
package com.selronia.libcore.android.models;

import android.util.Log;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

/**
 * Clockon application version ScheduleShift class
 */
public class ClockonAppScheduleShift implements Serializable {
    /**
     * Returned by getClockingStatus, where a clock-off time gives CLOCKED_OFF even if no clock-on
     * time was recorded.
     */
    public enum ClockingStatus {
        CLOCKED_PENDING,
        CLOCKED_ON,
        CLOCKED_OFF,
    }

    public int id;
    public int userID;
    public int attendanceID;
    public int locationID;
    public String fullName;
    public String userName;
    public Date startTime;
    public Date finishTime;
    public double latitude;
    public double longitude;
    public Date clockOnTime;
    public Date clockOffTime;

    /**
     * Shared by every caller: getClockingShifts replaces it before each request and again on each
     * response, so after a failed response it holds an empty list.
     */
    public static ArrayList<ClockonAppScheduleShift> scheduleShifts;

    /**
     * Passes -1 as the page size where getOfflineClockingShifts passes the caller's value; the
     * handler gets the parsed list, or null with the request error.
     */
    public static void getClockingShifts(final Date dateFilter, final String nameFilter, final int pageIndex, final HTTPClient.ResultHandler<List<ClockonAppScheduleShift>> resultHandler) {
        // Callers that read the field while the request is in flight see an empty list, not the
        // previous results.
        scheduleShifts = new ArrayList<>();
            HTTPClient.getInstance().clockonApp_getScheduledShifts(
                    dateFilter,
                    nameFilter,
                    pageIndex,
                    -1,
                    new HTTPClient.ResultHandler<JsonObject>() {
                @Override
                public void onResult(JsonObject data, String digest, Exception error) {
                    // Starting a new list on each response means a repeated callback replaces the
                    // results instead of adding to them.
                    scheduleShifts = new ArrayList<>();
                    if (error == null && data != null) {
                        JsonArray<JsonObject> array = data.getArray("AttendanceResponses");
                        // A response without an "AttendanceResponses" array still counts as
                        // success and delivers an empty list.
                        if (array != null) {
                            for (JsonObject jo : array) {
                                scheduleShifts.add(new ClockonAppScheduleShift(jo));
                            }
                        }
                        // The handler receives the same list object that scheduleShifts now holds.
                        resultHandler.onResult(scheduleShifts, null, null);
                    } else {
                        // When both error and data are null, the handler gets a null list and a
                        // null error.
                        resultHandler.onResult(null, null, error);
                    }
                }
            });
    }

    /**
     * Builds numberOfWords random lowercase words joined by single spaces; a count of zero or less
     * returns an empty string.
     */
    public static String generateRandomWords(int numberOfWords)
    {
        String randomStrings = "";
        Random random = new Random();
        for(int i = 0 ;i < numberOfWords;i++)
        {
            char[] word = new char[random.nextInt(8)+3]; // words of length 3 through 10
            for(int j = 0; j < word.length; j++)
            {
                // Adding 0 to 25 to 'a' gives a letter from 'a' to 'z'.
                word[j] = (char)('a' + random.nextInt(26));
            }

            // The space goes only between words, so the result has no leading or trailing space.
            if (!randomStrings.isEmpty())
                randomStrings += " ";

            randomStrings += new String(word);
        }
        return randomStrings;
    }

    /**
     * Parses the response the same way as getClockingShifts, but into a new local list for each
     * call, so the shared scheduleShifts field is left unchanged.
     */
    public static void getOfflineClockingShifts(final Date dateFilter, final String nameFilter, final int pageIndex, final int pageSize, final HTTPClient.ResultHandler<List<ClockonAppScheduleShift>> resultHandler) {
        final ArrayList<ClockonAppScheduleShift> offlineScheduledShifts = new ArrayList<>();
        HTTPClient.getInstance().clockonApp_getScheduledShifts(
                dateFilter,
                nameFilter,
                pageIndex,
                pageSize,
                new HTTPClient.ResultHandler<JsonObject>() {
                    @Override
                    public void onResult(JsonObject data, String digest, Exception error) {
                        if (error == null && data != null)
                        {
                            JsonArray<JsonObject> array = data.getArray("AttendanceResponses");
                            if (array != null)
                            {
                                for (JsonObject jo : array)
                                {
                                    offlineScheduledShifts.add(new ClockonAppScheduleShift(jo));
                                }
                            }
                            resultHandler.onResult(offlineScheduledShifts, null, null);
                        }
                        else
                            resultHandler.onResult(null, null, error);
                    }
                }
        );
    }

    /**
     * Copies references, so the copy and the source share the same Date objects.
     */
    public ClockonAppScheduleShift(ClockonAppScheduleShift copy)
    {
        id = copy.id;
        userID = copy.userID;
        attendanceID = copy.attendanceID;
        locationID = copy.locationID;
        fullName = copy.fullName;
        userName = copy.userName;
        startTime = copy.startTime;
        finishTime = copy.finishTime;
        latitude = copy.latitude;
        longitude = copy.longitude;
        clockOnTime = copy.clockOnTime;
        clockOffTime = copy.clockOffTime;
    }

    /**
     * Here the JSON StartTime and FinishTime fill clockOnTime and clockOffTime, so id stays 0 and
     * startTime and finishTime stay null, which makes the due, late and overtime strings empty.
     */
    public static ClockonAppScheduleShift CreateClockonAppScheduleShiftAdHoc(JsonObject json) {
        ClockonAppScheduleShift clockonAppScheduleShift = new ClockonAppScheduleShift();
        clockonAppScheduleShift.userID = json.getInt("UserID");
        clockonAppScheduleShift.userName = json.getString("Username");
        clockonAppScheduleShift.fullName = json.getString("Fullname");
        clockonAppScheduleShift.locationID = json.getInt("LocationID");

        String startTimeString = json.getString("StartTime");
        if (startTimeString != null) {
            clockonAppScheduleShift.clockOnTime = Date.dateFromWorkingTimeZoneString(startTimeString);
        }
        String endTimeString = json.getString("FinishTime");
        if (endTimeString != null) {
            clockonAppScheduleShift.clockOffTime = Date.dateFromWorkingTimeZoneString(endTimeString);
        }
        return clockonAppScheduleShift;

    }

    // this method constructs a ClockingOnAppScheduleShift from a Couchbase document if it's valid
    public static ClockonAppScheduleShift CreateClockonAppScheduleShiftFromDocument(HashMap<String, Object> doc) {
        // A missing id, userID or attendanceID (unboxing null) or a wrong value type throws here;
        // it is logged and null is returned instead.
        try {
            ClockonAppScheduleShift clockon = new ClockonAppScheduleShift();
            clockon.id = ((Long) doc.get("id")).intValue();
            clockon.userID = ((Long) doc.get("userID")).intValue();
            clockon.attendanceID = ((Long) doc.get("attendanceID")).intValue();
            // locationID is optional and defaults to 0; whole numbers are expected as Long.
            clockon.locationID = doc.containsKey("locationID") ? ((Long) doc.get("locationID")).intValue() : 0;
            clockon.fullName = (String) doc.get("fullName");
            clockon.userName = (String) doc.get("userName");
            // Only the key is checked here, whereas the clock times below also check that the
            // value is non-null.
            if (doc.containsKey("startTime")) {
                clockon.startTime = new Date((Long) doc.get("startTime"));
            }
            if (doc.containsKey("finishTime")) {
                clockon.finishTime = new Date((Long) doc.get("finishTime"));
            }
            if (doc.containsKey("latitude")) {
                Object latitudeValue = doc.get("latitude");
                // A whole-number coordinate can come back as Long instead of Double, so both types
                // are turned into a double.
                if (latitudeValue instanceof Long) {
                    clockon.latitude = ((Long) latitudeValue).doubleValue();
                } else {
                    clockon.latitude = ((Double) latitudeValue).doubleValue();
                }
            }
            if (doc.containsKey("longitude")) {
                Object longitudeValue = doc.get("longitude");
                if (longitudeValue instanceof Long) {
                    clockon.longitude = ((Long) longitudeValue).doubleValue();
                } else {
                    clockon.longitude = ((Double) longitudeValue).doubleValue();
                }

            }
            if (doc.containsKey("clockOffTime") && doc.get("clockOffTime") != null) {
                clockon.clockOffTime = new Date((Long) doc.get("clockOffTime"));
            }
            if (doc.containsKey("clockOnTime") && doc.get("clockOnTime") != null) {
                clockon.clockOnTime = new Date((Long) doc.get("clockOnTime"));
            }
            return clockon;

        } catch (Exception e) {
            Log.e("ClockOnAppScheduleShift", "Error constructing from document: " + e.getMessage());
        }
        return null;
    }

    /**
     * Used only by the factory methods; every field keeps its default value until they set it.
     */
    private ClockonAppScheduleShift()
    {
    }

    /**
     * Reads an attendance response: shift details come from the nested "ScheduleShift" object,
     * while userID, the attendance ID and the clock times come from the outer object.
     */
    private ClockonAppScheduleShift(JsonObject jo) {
        JsonObject scheduleShift = jo.getObject("ScheduleShift");

        userID = jo.getInt("UserID");
        if (scheduleShift != null) {
            // id stays 0 when the nested shift has no ScheduleShiftID.
            id = scheduleShift.containsKey("ScheduleShiftID") ? scheduleShift.getInt("ScheduleShiftID") : 0;
            userName = scheduleShift.getString("Username");
        }

        // Name order: nested FullName, then outer FullName, then Forename + " " + Surname,
        // otherwise "-"; for example, Forename "A" and Surname "B" give "A B".
        if (scheduleShift != null && scheduleShift.containsKey("FullName"))
            fullName = Utils.StringUtils.clean(scheduleShift.getString("FullName"));
        else if (jo.containsKey("FullName"))
            fullName = Utils.StringUtils.clean(jo.getString("FullName"));
        else if (scheduleShift != null) {
            fullName = Utils.StringUtils.clean(scheduleShift.getString("Forename"))
                    + " "
                    + Utils.StringUtils.clean(scheduleShift.getString("Surname"));
        } else
            fullName = "-";

        if (scheduleShift != null && scheduleShift.containsKey("StartTime"))
            startTime = Date.dateFromWorkingTimeZoneString(scheduleShift.getString("StartTime"));

        if (scheduleShift != null && scheduleShift.containsKey("FinishTime"))
            finishTime = Date.dateFromWorkingTimeZoneString(scheduleShift.getString("FinishTime"));

        if (scheduleShift != null && scheduleShift.containsKey("LocationID"))
            locationID = scheduleShift.getInt("LocationID");

        // Both coordinates must be present and non-null; otherwise both stay 0.0.
        if (scheduleShift != null && scheduleShift.containsKey("LocationLatitude") && scheduleShift.containsKey("LocationLongitude")
                && scheduleShift.get("LocationLatitude") != null
                && scheduleShift.get("LocationLongitude") != null)
        {
            latitude = scheduleShift.getDouble("LocationLatitude");
            longitude = scheduleShift.getDouble("LocationLongitude");
        }

        if (jo.containsKey("ScheduleShiftAttendanceID"))
            attendanceID = jo.getInt("ScheduleShiftAttendanceID");

        // A ClockedOn key with a null value leaves clockOnTime null, which counts as not clocked
        // on.
        if (jo.containsKey("ClockedOn")) {
            String clockOnString = jo.getString("ClockedOn");
            if (clockOnString != null)
                clockOnTime = Date.dateFromWorkingTimeZoneString(clockOnString);
        }
        if (jo.containsKey("ClockedOff")) {
            String clockOffString = jo.getString("ClockedOff");
            if (clockOffString != null)
                clockOffTime = Date.dateFromWorkingTimeZoneString(clockOffString);
        }
    }

    public boolean hasClockedOn() {
        return clockOnTime != null;
    }
    /**
     * Example with a 17:00 finish: a clock-off at 16:30 returns true and one at 17:00 returns
     * false; no finish time always returns true. The method does not check hasClockedOn.
     */
    public boolean canClockOn() {
        // the user cannot clock on again if they have clocked off at or after the finish time of their shift
        if (!hasClockedOff() || (clockOffTime != null && finishTime == null) || (clockOffTime != null && finishTime != null && clockOffTime.millisecondsSince1970() < finishTime.millisecondsSince1970()))
            return true;
        else
            return false;
    }
    public boolean hasClockedOff() {
        return clockOffTime != null;
    }

    // The string displayed to the user describing the interval during which they have to work
    public String getShiftTimeString(){
        // "EE" gives the short weekday name in the default locale.
        String dateString = startTime != null ? new SimpleDateFormat("EE").format(startTime.toNativeDate()) : ""; // get the weekday name from the shift start time
        // Yields "<weekday> <start> - <finish>", with nothing after the dash when finishTime is
        // null and "" when startTime is null.
        return startTime != null ? dateString + " " + startTime.mediumTimeString() + " - " + (finishTime != null ? finishTime.mediumTimeString() : "") : "";
    }

    // The string displayed to the user describing their clock on time
    public String getClockOnTimeString() {
        if (clockOnTime != null)
            return "Clocked on " + clockOnTime.mediumTimeString();
        else
            return "";
    }

    // The string displayed to the user describing their clock off time
    public String getClockOffTimeString(){
        if (clockOffTime != null)
            return "Clocked off " + clockOffTime.mediumTimeString();
        else
            return "";
    }

    // Whether the user is late to start their shift
    public boolean isUserLate() {
        // A shift counts as late only when its start has passed and neither clock time is set, so
        // a clock-off without a clock-on is not late.
        Date now = new Date();
        if (startTime != null && now.isAfter(startTime) && clockOnTime == null && clockOffTime == null)
            return true;
        else
            return false;
    }
    // The string displayed to the user describing how late they are according to when their shift started
    public String getUserLateString(){

        // isUserLate makes sure startTime is non-null here; for example, a start 25 minutes ago
        // gives "25 minutes late".
        if (isUserLate())
            return getIntervalString(new Date().millisecondsSince1970() - startTime.millisecondsSince1970()) + " late";
        else
            return "";
    }
    // Whether the user has clocked on and not yet off
    private boolean isClockedOn() {
        if (hasClockedOn() && !hasClockedOff())
            return true;
        else
            return false;
    }

    // The string displayed to the user describing how long until they have to clock on
    public String getUserDueString() {
        // The checks run in order: clocked on, no start, late, less than a minute to go, then "Due
        // in".
        if (hasClockedOn())
            return "";
        // if the startTime is nil return an empty string
        if (startTime == null)
            return "";
        Date now = new Date();
        // This can be negative without being late, for example a clock-off with no clock-on after
        // the start; a negative value is below one minute, so it reads "Due now".
        long interval = startTime.millisecondsSince1970() - now.millisecondsSince1970();
        if (isUserLate())
            return getUserLateString();
        else if (interval < (60*1000))
            return "Due now";
        else
            return "Due in " + getIntervalString(interval);
    }

    public ClockingStatus getClockingStatus() {
        // The clock-off check comes first, so a shift with both times set is CLOCKED_OFF.
        if (clockOffTime != null)
            return ClockingStatus.CLOCKED_OFF;
        if (clockOnTime != null)
            return ClockingStatus.CLOCKED_ON;
        return ClockingStatus.CLOCKED_PENDING;
    }

    // Whether the user is working past the finish time of their shift
    public boolean isUserInOvertime() {
        // if the finish date is not set (somehow) return false
        if (finishTime == null)
            return false;

        Date now = new Date();
        // Overtime counts only while clocked on and not yet clocked off, and only once the current
        // time is past finishTime.
        if (isClockedOn() && now.millisecondsSince1970() > finishTime.millisecondsSince1970())
            return true;
        else
            return false;

    }


    // The string displayed to the user describing how much overtime they've done according to when their shift finished
    public String getUserOvertimeString(){

        if (!isUserInOvertime())
            return "";
        // if the finish time is not set (somehow) return an empty string
        if (finishTime == null)
            return "";
        return getIntervalString(new Date().millisecondsSince1970() - finishTime.millisecondsSince1970()) + " overtime";

    }

    // Helper method to provide consistency in describing different intervals
    private String getIntervalString(long intervalIn_ms){
        // Integer division truncates, so 2,700,000 ms becomes 2700 s and 45 min, which prints as
        // "45 minutes".
        long intervalIn_s = intervalIn_ms/1000;
        long interval_min = intervalIn_s/60;
        long interval_hou = interval_min/60;
        long interval_hou_mod = interval_min%60;

        // Anything under 120 s, including negative and sub-minute values, prints as "1 minute".
        if (intervalIn_s < 2*60)
            return "1 minute";
        if (intervalIn_s < 60*60)
            return interval_min + " minutes";
        else
            return interval_hou + "hr " + interval_hou_mod + "min";
    }

    @Override
    public String toString() {
        return "ClockonAppScheduleShift [Name=" + this.userName + ", shiftStart =" + ((startTime != null) ? startTime.mediumDateString() : "-") + "]";
    }

    // returns the ScheduleShift and ScheduleShift associated data as a dictionary
    public HashMap<String, Object> getDocumentMap() {
        // The "type" entry tags the map; null times are left out, so the document reader's
        // containsKey checks leave them null. latitude and longitude are always written, as 0.0 if
        // never set.
        HashMap<String, Object> documentMap = new HashMap<String, Object>();
        documentMap.put("type", "ScheduleShift");
        documentMap.put("id", id);
        documentMap.put("userID", userID);
        documentMap.put("attendanceID", attendanceID);
        documentMap.put("locationID", locationID);
        documentMap.put("fullName", fullName);
        documentMap.put("userName", userName);
        if (startTime != null) {
            documentMap.put("startTime", startTime.millisecondsSince1970());
        }
        if (finishTime != null) {
            documentMap.put("finishTime", finishTime.millisecondsSince1970());
        }
        documentMap.put("latitude", latitude);
        documentMap.put("longitude", longitude);
        if (clockOnTime != null) {
            documentMap.put("clockOnTime", clockOnTime.millisecondsSince1970());
        }
        if (clockOffTime != null) {
            documentMap.put("clockOffTime", clockOffTime.millisecondsSince1970());
        }
        return documentMap;
    }

    public String getCouchbaseID() {
        // Builds the key from id and userID, for example id 42 and userID 7 give
        // "ClockonAppScheduleShift_42_7".
        return getCouchbaseID(id, userID);
    }
    public static String getCouchbaseID(int id, int userID) {
        return String.format("ClockonAppScheduleShift_%d_%d", id, userID);
    }
}
