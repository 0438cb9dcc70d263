/*
 * Holds the user's server-defined preferences and turns each JSON record into a Preference with a
 * value of the matching Java type. The shared list lives in AppData, so all() and saveAll() read
 * and replace the same app-wide state. saveAll() sends that list to the server and, on success,
 * installs the server's returned copy in its place.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class Preference {
    public enum Type
    {
        BOOL(10),
        INTEGER(11),
        DECIMAL(12),
        STRING(21),
        DATE(31),
        TIME(32),
        DATETIME(33),
        DAYOFWEEK(34);

        private final int value;

        private Type(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Codes with no matching constant fall back to STRING, so 99 gives STRING and the value is
         * kept as the raw JSON value.
         */
        public static Type fromValue(int value) {
            for (Type t : Type.values()) {
                if (t.value == value) return t;
            }
            return STRING;
        }
    }

    public Type dataType;
    public Object currentValue;
    public String section;
    public String description;
    public String key;

    public static List<Preference> all() {
        return AppData.getInstance().preferences;
    }
    
    /**
     * On error the existing list in AppData is left untouched and only the error goes to the
     * handler. On success the list is rebuilt from the response, then the first day of week is
     * recomputed from it, so that step always sees the new list.
     */
    public static void saveAll(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().savePreferences(all(), new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                if (error == null) {
                    List<Preference> preferences = new ArrayList<Preference>();
                    for (JsonObject preferenceJson: result) {
                        Preference preference = new Preference(preferenceJson);
                        preferences.add(preference);
                    }
                    AppData.getInstance().preferences = preferences;
                    AppData.getInstance().updateFirstDayOfWeek();
                }
                
                resultHandler.onResult(error);
            }
        });
    }

    public Preference(JsonObject json) {
        dataType = Type.fromValue(json.getInt("DataType"));
        
        // The stored value follows dataType: INTEGER becomes a Long, DECIMAL a Double, and date
        // kinds are parsed in the working time zone. A missing CurrentValue stays null.
        switch (dataType) {
            case INTEGER: {
                currentValue = json.get("CurrentValue") != null ? json.getLong("CurrentValue") : null;
                break;
            }
            case DECIMAL: {
                currentValue = json.get("CurrentValue") != null ? json.getDouble("CurrentValue") : null;
                break;
            }
            case DATE:
            case TIME:
            case DATETIME: {
                currentValue = json.get("CurrentValue") != null ? Date.dateFromWorkingTimeZoneString(json.getString("CurrentValue")) : null;
                break;
            }
            // BOOL, STRING and DAYOFWEEK keep the JSON value as given, with no conversion.
            default: {
                currentValue = json.get("CurrentValue");
                break;
            }
        }
        
        section = json.getString("Section");
        description = json.getString("Description");
        key = json.getString("PreferenceKey");

        // This override runs after the switch, so the value was already parsed by the server's
        // type; an INTEGER day value stays a Long but is now shown as DAYOFWEEK under Calendar.
        if (key.contains("web.localisation.firstdow")) {
            section = "Calendar";
            dataType = Type.DAYOFWEEK;
        }
    }
}
