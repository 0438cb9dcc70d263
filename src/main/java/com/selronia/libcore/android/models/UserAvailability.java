/*
 * Loads a user's availability slots from the server, parses each JSON record into a
 * UserAvailability, and stores the list in the shared AppData, where the static query methods read
 * it. A slot is either general, with a time range that may be tied to a day of the week, or tied
 * to one calendar date; the constructor decides which from the start and finish values. refresh()
 * has to run before the queries give results, since they all read AppData's list. save() and
 * delete() send a single slot and report only the outcome, leaving the shared list as it is.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class UserAvailability {

    /**
     * Digest of the last list applied; it starts null, so the first non-null result always counts
     * as changed.
     */
    private static String allDigest;

    public int id;
    public boolean isGeneral;
    public Integer dayOfWeek; // If it is a general availability for a specific day of the week.
    /**
     * Start of the slot's day for date-specific slots; left null for general ones.
     */
    public Date date;
    public double startTime; // In seconds.
    public double finishTime; // In seconds.
    public boolean isUnavailable;
    public boolean isPreference;
    public Double latitude;
    public Double longitude;

    public static void refresh(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().getUserAvailability(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception exception) {
                // A result whose digest matches the last one is skipped, keeping the existing
                // objects; a null result leaves the list untouched whatever the exception.
                if (result != null && !digest.equals(allDigest)) {
                    allDigest = digest;
                    List<UserAvailability> userAvailabilities = new ArrayList<UserAvailability>();
                    for (JsonObject object: result) {
                        userAvailabilities.add(new UserAvailability(object));
                    }
                    // Replaces the list reference as a whole, so lists returned earlier by all()
                    // keep the old entries.
                    AppData.getInstance().userAvailability = userAvailabilities;
                }
                // Called on every response, with a null exception on success.
                resultHandler.onResult(exception);
            }
        });
    }

    // region List-related static methods:

    public static List<UserAvailability> all() {
        // Returns AppData's live list, not a copy.
        return AppData.getInstance().userAvailability;
    }

    public static boolean isGeneralAvailabilitySet() {
        return allGeneralAvailability().size() > 0;
    }

    public static List<UserAvailability> allGeneralAvailability() {
        List<UserAvailability> userAvailabilities = new ArrayList<UserAvailability>();
        for (UserAvailability userAvailability: UserAvailability.all()) {
            if (userAvailability.isGeneral)  {
                userAvailabilities.add(userAvailability);
            }
        }
        // Sorted by start time ascending, e.g. 32400 (09:00) before 48600 (13:30);
        // Collections.sort is stable, so equal start times keep their order from the shared list.
        Collections.sort(userAvailabilities, new Comparator<UserAvailability>() {
            public int compare(UserAvailability availability1, UserAvailability availability2) {
                return Double.compare(availability1.startTime, availability2.startTime);
            }
        });
        return userAvailabilities;
    }

    public static List<UserAvailability> generalAvailabilityForDayOfWeek(int dayOfWeek) {
        List<UserAvailability> result = new ArrayList<UserAvailability>();
        // Keeps the start-time order of allGeneralAvailability(); general slots with no day of
        // week never match.
        for (UserAvailability availability: UserAvailability.allGeneralAvailability()) {
            // The null check comes first because comparing the Integer with an int unboxes it.
            if (availability.dayOfWeek != null && availability.dayOfWeek == dayOfWeek)  {
                result.add(availability);
            }
        }
        return result;
    }

    public static List<UserAvailability> availabilityForDate(Date date) {
        List<UserAvailability> userAvailabilities = new ArrayList<UserAvailability>();
        for (UserAvailability userAvailability: UserAvailability.all()) {
            // The isGeneral test runs first, so isSameDay is only called on date-specific slots,
            // whose date is set; general slots have a null date.
            if (!userAvailability.isGeneral && userAvailability.date.isSameDay(date))  {
                userAvailabilities.add(userAvailability);
            }
        }
        Collections.sort(userAvailabilities, new Comparator<UserAvailability>() {
            public int compare(UserAvailability availability1, UserAvailability availability2) {
                return Double.compare(availability1.startTime, availability2.startTime);
            }
        });
        return userAvailabilities;
    }

    // endregion

    public UserAvailability() {
    }

    public UserAvailability(JsonObject jsonObject) {
        id = jsonObject.getInt("UserAvailabilityID");

        Date start = Date.dateFromWorkingTimeZoneString(jsonObject.getString("AvailabilityStart"));
        Date finish = Date.dateFromWorkingTimeZoneString(jsonObject.getString("AvailabilityFinish"));

        // A slot is general only when both start and finish pass isOnFirstOfJanuary1970; otherwise
        // it belongs to the day of its start.
        if (start.isOnFirstOfJanuary1970() && finish.isOnFirstOfJanuary1970()) { // General availability
            isGeneral = true;
            // A missing DayOfWeek leaves dayOfWeek null, so the slot appears in
            // allGeneralAvailability() but in no generalAvailabilityForDayOfWeek() result.
            dayOfWeek = (jsonObject.get("DayOfWeek") == null) ? null : jsonObject.getInt("DayOfWeek");
        } else { // Availability for a specific day
            isGeneral = false;
            date = start.dateAtStartOfDay();
        }

        // Each time is the offset from the start of its own day, in milliseconds divided by 1000;
        // e.g. an offset of 34,200,000 ms gives 34200 (09:30). Since each value is measured from
        // its own day, only the time of day is kept.
        startTime = start.millisecondsSinceDate(start.dateAtStartOfDay()) / 1000L;
        finishTime = finish.millisecondsSinceDate(finish.dateAtStartOfDay()) / 1000L;

        isUnavailable = jsonObject.getBoolean("IsUnavailable");
        isPreference = jsonObject.getBoolean("IsPreference");
        // Coordinates stay null when the JSON holds null for them.
        latitude = jsonObject.get("Latitude") == null ? null : jsonObject.getDouble("Latitude");
        longitude = jsonObject.get("Longitude") == null ? null : jsonObject.getDouble("Longitude");
    }

    public void save(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().saveUserAvailability(this, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject result, String digest, Exception exception) {
                if (exception == null && result != null) {
                    // Stores the id the server returned, so a newly created slot gets its id; the
                    // shared list is not updated here.
                    id = result.getInt("UserAvailabilityID");
                }
                resultHandler.onResult(exception);
            }
        });
    }

    public void delete(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().deleteUserAvailability(this, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject result, String digest, Exception exception) {
                // Only forwards the outcome; the slot stays in AppData's list until a refresh
                // brings a changed digest.
                resultHandler.onResult(exception);
            }
        });
    }

}// END OF CLASS
