/*
 * Models a shift offered to the logged-in staff member, loaded from the server either as a list or
 * by offer ID. Only terms marked active are kept. respond sends acceptance or refusal together
 * with this object, and getShiftTermAcceptanceArray builds a JSON object that maps each term ID to
 * "true" or "false".
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

/**
 * Class model for a Shift Offered to Staff
 */
@SuppressWarnings("ALL")
public class OfferedShift implements Serializable {
    public int scheduleShiftID;
    public Date startTime;
    public Date finishTime;
    public List<ShiftTerm> offeredShiftTerms;
    public int statusDescriptionColor;
    public String locationName;

    // Load the offers available for the currently logged-in staff
    public static void loadOfferedShifts(final ResultHandler<List<OfferedShift>> resultHandler) {
        // Uses the two-argument ResultHandler, not HTTPClient's: the caller gets the list, or null
        // with the error.
        HTTPClient.getInstance().getOfferedShifts(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                if (error == null && result != null) {
                    List<OfferedShift> offers = new ArrayList<OfferedShift>();
                    for (JsonObject o : result)
                        offers.add(new OfferedShift(o));
                    resultHandler.onResult(offers, null);
                } else
                    resultHandler.onResult(null, error);
            }
        });
    }

    public static void loadOfferedShiftFromScheduleShiftOfferID(int scheduleShiftOfferID, final ResultHandler<OfferedShift> resultHandler) {
        HTTPClient.getInstance().getOfferedShift(scheduleShiftOfferID, new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                // An empty array is treated as failure, so the handler may get null with a null
                // error.
                if (error == null && result != null && result.size() > 0) {
                    OfferedShift offeredShift = new OfferedShift(result.getObject(0));
                    resultHandler.onResult(offeredShift, null);
                } else
                    resultHandler.onResult(null, error);
            }
        });
    }

    // A constructor designed for making prototypes
    public OfferedShift(Shift shiftPrototype) {
        // statusDescriptionColor stays 0, and the terms list is shared with the prototype shift
        // rather than copied.
        scheduleShiftID = shiftPrototype.scheduleShiftID;
        startTime = shiftPrototype.startTime;
        finishTime = shiftPrototype.finishTime;
        offeredShiftTerms = shiftPrototype.offeredShiftTerms;
        locationName = shiftPrototype.locationName;
    }
    public OfferedShift(JsonObject jo) {
        scheduleShiftID = jo.getInt("ScheduleShiftID");
        startTime = Date.dateFromWorkingTimeZoneString(jo.getString("StartTime"));
        finishTime = Date.dateFromWorkingTimeZoneString(jo.getString("FinishTime"));
        // The colour is parsed from the hex string in StatusDescriptionColourHex.
        statusDescriptionColor = Color.parseColor(jo.getString("StatusDescriptionColourHex"));

        offeredShiftTerms = new ArrayList<ShiftTerm>();
        if (jo.containsKey("Terms")) {
            for (JsonObject joTerm : jo.getArray("Terms")){
                ShiftTerm term = new ShiftTerm(joTerm);
                // only active terms are offered
                if(term.termActive) {
                    offeredShiftTerms.add(term);
                }
            }
        }
        // Optional shift facility name
        if (jo.containsKey("LocationName"))
            locationName = jo.getString("LocationName");
    }

    /**
     * The response body is dropped; the handler receives only the error.
     */
    public void respond(boolean accept, final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().respondOfferedShift(accept, this, new HTTPClient.ResultHandler<JsonObject>() {
            @Override
            public void onResult(JsonObject data, String digest, Exception error) {
                resultHandler.onResult(error);
            }
        });
    }

    public JsonObject getShiftTermAcceptanceArray() {
        JsonObject json = new JsonObject();
        // A null terms list, which the prototype constructor can copy in, gives an empty object.
        if(this.offeredShiftTerms != null) {
            for (ShiftTerm term : this.offeredShiftTerms) {
                // Keys are term IDs as strings and values are the strings "true" or "false", for
                // example term 12 accepted gives {"12": "true"}.
                json.put(String.valueOf(term.scheduleShiftTermID), (term.termIsAccepted) ? "true" : "false");
            }
        }
        return json;
    }
}
