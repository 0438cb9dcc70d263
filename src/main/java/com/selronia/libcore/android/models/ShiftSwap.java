/*
 * Models a shift swap request and the invites sent for it. Each request is built from server JSON
 * with cleaned text, times in the working time zone and a parsed status colour. load() fetches all
 * swaps and can keep only those starting on a given day. save() and delete() send this instance to
 * the server and report only the error back.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

public class ShiftSwap implements Serializable {
    public enum Type {
        UNKNOWN(0),
        SWAP(1),
        RELEASE(2),
        TAKE_OVER(3);

        private final int value;
        private Type(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Any unlisted code maps to UNKNOWN, for example 7 gives UNKNOWN.
         */
        static public Type fromValue(int value) {
            for (Type type : Type.values()) {
                if (type.value == value) return type;
            }
            return UNKNOWN;
        }
    }
    
    public int id;
    public Type type;
    public int scheduleShiftID;
    public int userID;
    public String staffName;
    public String shiftDescription;
    public Date startTime;
    public Date finishTime;
    public String notes;
    public String fullName;
    public String statusDescription;
    public int statusDescriptionColor;

    /**
     * Initialised at declaration, so every instance, including one from the no-argument
     * constructor, starts with an empty, non-null list.
     */
    private List<ShiftSwapInvite> _invites = new ArrayList<ShiftSwapInvite>();
    
    /**
     * A null date keeps every swap; otherwise only swaps whose startTime falls on the same day as
     * date are kept. An empty result after filtering is reported as an error with a null list, so
     * the handler sees either a non-empty list or an error.
     */
    public static void load(final Date date, final ResultHandler<List<ShiftSwap>> resultHandler) {
        HTTPClient.getInstance().getShiftSwaps(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                if (error == null) {
                    List<ShiftSwap> shiftSwaps = new ArrayList<ShiftSwap>();
                    for (JsonObject shiftSwapJson: result) {
                        ShiftSwap shiftSwap = new ShiftSwap(shiftSwapJson);
                        if (date == null || shiftSwap.startTime.isSameDay(date)) {
                            shiftSwaps.add(shiftSwap);
                        }
                    }
                    
                    if (shiftSwaps.size() == 0) {
                        resultHandler.onResult(null, new Exception("No shift swap found"));
                        return;
                    }

                    resultHandler.onResult(shiftSwaps, null);
                }
                else {
                    resultHandler.onResult(null, error);
                }
            }
        });
    }
    
    /**
     * Loads every swap without filtering by day.
     */
    public static void load(ResultHandler<List<ShiftSwap>> resultHandler) {
        load(null, resultHandler);
    }
    
    public ShiftSwap() {
        
    }

    /**
     * Every listed key is read unconditionally, including the Invites array, whose entries are
     * appended in order to the list set up by the field initialiser.
     */
    public ShiftSwap(JsonObject json) {
        this();
        
        id = json.getInt("ShiftSwapID");
        type = ShiftSwap.Type.fromValue(json.getInt("SwapType"));
        scheduleShiftID = json.getInt("ScheduleShiftID");
        userID = json.getInt("UserID");
        staffName = Utils.StringUtils.clean(json.getString("StaffName"));
        shiftDescription = Utils.StringUtils.clean(json.getString("ShiftDescription"));
        startTime = Date.dateFromWorkingTimeZoneString(json.getString("StartTime"));
        finishTime = Date.dateFromWorkingTimeZoneString(json.getString("FinishTime"));
        notes = Utils.StringUtils.clean(json.getString("Notes"));
        fullName = Utils.StringUtils.clean(json.getString("FullName"));
        statusDescription = Utils.StringUtils.clean(json.getString("StatusDescription"));
        // The colour comes from the hex string field and is stored as a packed int.
        statusDescriptionColor = Color.parseColor(json.getString("StatusDescriptionColourHex"));
        for (JsonObject object : json.getArray("Invites")) _invites.add(new ShiftSwapInvite(object));
    }

    public List<ShiftSwapInvite> getInvites() {
        return _invites;
    }

    /**
     * The server's returned JSON is ignored; only the error reaches the handler, null on success.
     */
    public void save(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().saveShiftSwap(this, new HTTPClient.ResultHandler<JsonObject>() {

            @Override
            public void onResult(JsonObject result, String digest, Exception error) {
                resultHandler.onResult(error);
            }
        });
    }
    
    /**
     * As with save, only the error is forwarded to the handler.
     */
    public void delete(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().deleteShiftSwap(this, new HTTPClient.ResultHandler() {

            @Override
            public void onResult(Object result, String digest, Exception error) {
                resultHandler.onResult(error);
            }
        });
    }
}
