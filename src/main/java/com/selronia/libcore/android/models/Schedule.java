/*
 * Loads the user's schedules for a date range and builds each one from JSON into its list of Shift
 * objects.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class Schedule {
    private List<Shift> _shifts;

    /**
     * The handler always receives a non-null list, empty when the response is null. Any error is
     * passed alongside that list rather than in place of it.
     */
    public static void load(Date start, Date end, final ResultHandler<List<Schedule>> resultHandler) {
        HTTPClient.getInstance().getUserSchedule(start, end, new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                List<Schedule> schedules = new ArrayList<Schedule>();
                if (result != null) {
                    for (JsonObject scheduleJSON: result)
                    {
                        Schedule schedule = new Schedule(scheduleJSON);
                        schedules.add(schedule);
                    }
                }
                resultHandler.onResult(schedules, error);
            }
        });
    }

    /**
     * Every record must carry a Shifts array; each entry becomes a Shift in the same order.
     */
    public Schedule(JsonObject json) {
        List<Shift> shifts = new ArrayList<Shift>();
        for (JsonObject shiftJson : json.getArray("Shifts")) {
            Shift shift = new Shift(shiftJson);
            shifts.add(shift);
        }
        _shifts = shifts;
    }

    public List<Shift> shifts() { return _shifts; }
}
