/*
 * Holds the app-wide reference data (activity types, skills, leave, availability, entitlements,
 * preferences, menu items and white-label styling), parsed from one JSON document into a single
 * static instance. refresh replaces that instance, either from the server or, offline, from the
 * copy the constructor saved to shared preferences on the previous parse. Other models read their
 * lists through getInstance, so they see nothing until a refresh has run, and nothing again after
 * purge. After an online load, the first day of the week from preferences is pushed into the
 * calendar widget library.
 */
package com.selronia.libcore.android.models;

import com.telerik.widget.calendar.CalendarTools;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.velbeza.android.utilities.json.JsonObject;

public class AppData {

    /**
     * Static flag read by AppWhitelabelContent to choose between two sets of default colors; being
     * static, it is unaffected by purge and refresh.
     */
    public static boolean clockOnApp;

    /**
     * Lazily built fallback styling, returned when there is no instance or no parsed content.
     */
    private static AppWhitelabelContent appWhitelabelContentDefault;

    private static AppData instance;
    /**
     * Initialized empty so an instance built from null JSON still exposes empty lists.
     */
    public List<ActivityType> activityTypes = new ArrayList<ActivityType>();
    public List<Skill> skills = new ArrayList<Skill>();
    public List<UserSkill> userSkills = new ArrayList<UserSkill>();
    public List<UserLeave> userLeave = new ArrayList<UserLeave>();
    public List<UserAvailability> userAvailability = new ArrayList<UserAvailability>();
    public List<Entitlement> entitlements = new ArrayList<Entitlement>();
    public List<Preference> preferences = new ArrayList<Preference>();
    public List<AppMenuItem> menuItems = new ArrayList<AppMenuItem>();

    public boolean defaultUnavailable = false;
    /**
     * These stay null unless the JSON carries the matching keys.
     */
    public Date defaultAvailFrom = null;
    public Date defaultAvailTo = null;

    public AppWhitelabelContent appWhitelabelContent;
    public int resourcesVersion;

    // Statics
    public static AppData getInstance() {
        return instance;
    }


    // Constructor
    AppData(JsonObject json) {

        // A null document, such as offline with nothing saved, yields an instance with only the
        // field defaults. Otherwise the raw JSON is saved under AppDataJson before any parsing,
        // and getOfflineAppDataJson later reads that copy back.
        if (json == null) {
            return;
        }

        // Store
        App.getSharedPreferences().edit().putString("AppDataJson", json.toString()).apply();

        JsonObject jsonTemp;

        // Activity Types
        List<ActivityType> tmpActivityTypes = new ArrayList<ActivityType>();
        // Each section is a wrapper object holding an array under its own key. Every list is built
        // in a temporary and assigned only after its loop ends. All wrappers must be present,
        // since each is dereferenced without a null check.
        jsonTemp = json.getObject("ActivityTypes");
        for (JsonObject object : jsonTemp.getArray("ActivityTypes")) {
            tmpActivityTypes.add(new ActivityType(object));
        }
        activityTypes = tmpActivityTypes;

        // Skills
        List<Skill> tmpSkills = new ArrayList<Skill>();
        jsonTemp = json.getObject("Skills");
        for (JsonObject object : jsonTemp.getArray("Skills")) {
            tmpSkills.add(new Skill(object));
        }
        skills = tmpSkills;

        // User skills
        List<UserSkill> tmpUserSkills = new ArrayList<UserSkill>();
        jsonTemp = json.getObject("UserSkills");
        for (JsonObject object : jsonTemp.getArray("UserSkills")) {
            tmpUserSkills.add(new UserSkill(object));
        }
        userSkills = tmpUserSkills;

        // User Leave
        List<UserLeave> tmpUserLeave = new ArrayList<UserLeave>();
        jsonTemp = json.getObject("Leave");
        for (JsonObject object : jsonTemp.getArray("UserLeave")) {
            tmpUserLeave.add(new UserLeave(object));
        }
        userLeave = tmpUserLeave;

        // User Availability
        List<UserAvailability> tmpUserAvailability = new ArrayList<UserAvailability>();
        jsonTemp = json.getObject("Availability");
        for (JsonObject object : jsonTemp.getArray("UserAvailability")) {
            tmpUserAvailability.add(new UserAvailability(object));
        }
        userAvailability = tmpUserAvailability;

        // Entitlements
        List<Entitlement> tmpEntitlements = new ArrayList<Entitlement>();
        jsonTemp = json.getObject("Entitlements");
        for (JsonObject object : jsonTemp.getArray("Entitlements")) {
            tmpEntitlements.add(new Entitlement(object));
        }
        entitlements = tmpEntitlements;

        // Preferences
        List<Preference> tmpPreferences = new ArrayList<Preference>();
        jsonTemp = json.getObject("Settings");
        for (JsonObject object : jsonTemp.getArray("Preferences")) {
            tmpPreferences.add(new Preference(object));
        }
        preferences = tmpPreferences;

        // Menu items
        List<AppMenuItem> tmpMenuItems = new ArrayList<AppMenuItem>();
        jsonTemp = json.getObject("UIFormat");
        for (JsonObject object : jsonTemp.getArray("MenuItems")) {
            tmpMenuItems.add(new AppMenuItem(object));
        }
        menuItems = tmpMenuItems;

        // Whitelabelling
        appWhitelabelContent = new AppWhitelabelContent(json.getObject("UIFormat").getObject("WhiteLabeling"));

        // Resource version
        resourcesVersion = json.getObject("UIFormat").getInt("ResourceVersion");

        // Default availability
        if (json.containsKey("DefaultUnavailable")) {
            defaultUnavailable = json.getBoolean("DefaultUnavailable");
        } else {
            defaultUnavailable = false;
        }

        if (json.containsKey("DefaultAvailFrom")) {
            defaultAvailFrom = Date.dateFromISO8601UTCString(json.getString("DefaultAvailFrom"));
        }

        if (json.containsKey("DefaultAvailTo")) {
            defaultAvailTo = Date.dateFromISO8601UTCString(json.getString("DefaultAvailTo"));
        }
    }

    public static AppWhitelabelContent getWhiteLabelContent() {
        // Parsed content wins; otherwise the same default object is reused across calls.
        if (instance != null && instance.appWhitelabelContent != null) {
            return instance.appWhitelabelContent;
        }
        if (appWhitelabelContentDefault == null) {
            appWhitelabelContentDefault = new AppWhitelabelContent(null);
        }
        return appWhitelabelContentDefault;
    }

    public static void purge() {
        instance = null;
    }

    // Refresh
    public static void refresh(boolean offline, EmptyResultHandler resultHandler) {
        // Offline builds from the saved JSON synchronously and reports success with a null
        // exception, but does not apply the first day of the week; resultHandler must not be null
        // here.
        if (offline) {
            JsonObject json = getOfflineAppDataJson();
            instance = new AppData(json);

            resultHandler.onResult(null);

        } else {
            refresh(resultHandler);
        }
    }
    public static void refresh(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().getAppData(new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject json, String digest, Exception exception) {
                // A failed request leaves the current instance, possibly null, untouched and only
                // forwards the exception.
                if(json != null) {
                    instance = new AppData(json);
                    // Called after assignment, so the calendar uses the freshly parsed
                    // preferences.
                    instance.updateFirstDayOfWeek();
                }

                if (resultHandler != null) {
                    resultHandler.onResult(exception);
                }
            }
        });
    }
    private static JsonObject getOfflineAppDataJson() {
        String json = App.getSharedPreferences().getString("AppDataJson", null);
        // A missing key returns null, which the constructor turns into an instance with default
        // fields.
        if (json == null) {
            return null;
        }
        return JsonObject.fromString(json);
    }

    public int getFirstDayOfWeek() {
        if (preferences != null) {
            for (Preference preference: preferences) {
                // Only the first DAYOFWEEK preference counts, and its value must be a Long. The
                // stored value is zero-based, so it is shifted by one before mapping: 0 becomes 1,
                // Sunday, and 1 becomes 2, Monday.
                if (preference.dataType == Preference.Type.DAYOFWEEK) {
                    Long value = (Long)preference.currentValue;
                    return numberToFirstDayOfWeek(value.intValue() + 1);
                }
            }
        }
        // Sunday is also the result when there are no preferences or none of that type.
        return Calendar.SUNDAY;
    }

    public void updateFirstDayOfWeek() {
        try {
            // Reaches the workCalendar field of the Telerik calendar tools by reflection;
            // field.get(null) reads it as a static field. If the field is missing or access is
            // denied, the error is only logged and the calendar keeps its own first day.
            Field field = CalendarTools.class.getDeclaredField("workCalendar");
            field.setAccessible(true);
            Calendar calendar = (Calendar)field.get(null);
            calendar.setFirstDayOfWeek(getFirstDayOfWeek());
        } catch (NoSuchFieldException e) {
            // The field does not exist
            App.log("Unable to set the first day of the week internally in calendar");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // The field cannot be accessed
            App.log("Unable to set the first day of the week internally in calendar");
            e.printStackTrace();
        }
    }
    /**
     * Maps 1 to 7 onto Calendar.SUNDAY through SATURDAY; any other number, including 0 or 8, falls
     * back to Sunday.
     */
    public int numberToFirstDayOfWeek(int number) {
        switch (number) {
            case 1:
                return Calendar.SUNDAY;
            case 2:
                return Calendar.MONDAY;
            case 3:
                return Calendar.TUESDAY;
            case 4:
                return Calendar.WEDNESDAY;
            case 5:
                return Calendar.THURSDAY;
            case 6:
                return Calendar.FRIDAY;
            case 7:
                return Calendar.SATURDAY;
        }
        return Calendar.SUNDAY;
    }
}
