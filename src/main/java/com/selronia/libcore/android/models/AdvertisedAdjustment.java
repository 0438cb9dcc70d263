/*
 * Models an advertised adjustment offer with its time windows, texts and the applications already
 * made against it, all read from JSON. loadAdjustments fetches the full list over HTTP and keeps
 * it in static fields shared by every caller, so the parsed list is reused until the server
 * reports different content.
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

public class AdvertisedAdjustment implements Serializable  {
    public int id;
    public Date startTime;
    public Date finishTime;
    public Date availableStartTime;
    public Date availableFinishTime;
    public String message;
    public String description;
    public String shortDescription;
    public boolean hasApplied;

    public List<AdvertisedAdjustmentApplication> applications;

    // Constructor
    public AdvertisedAdjustment(JsonObject json) {
        id = json.getInt("AdvertisedAdjustmentID");
        message = Utils.StringUtils.clean(json.getString("Message"));
        startTime = Date.dateFromISO8601UTCString(json.getString("StartTime"));
        finishTime = Date.dateFromISO8601UTCString(json.getString("FinishTime"));
        availableStartTime = Date.dateFromISO8601UTCString(json.getString("AvailableStartTime"));
        availableFinishTime = Date.dateFromISO8601UTCString(json.getString("AvailableFinishTime"));
        hasApplied = json.getBoolean("HasApplied");
        description = Utils.StringUtils.clean(json.getString("Description"));
        shortDescription = Utils.StringUtils.clean(json.getString("ShortDescription"));
        applications = new ArrayList<AdvertisedAdjustmentApplication>();
        // The Applications array must be present; each entry becomes an
        // AdvertisedAdjustmentApplication.
        for (JsonObject jsonApplication : json.getArray("Applications")) {
            applications.add(new AdvertisedAdjustmentApplication(jsonApplication));
        }
    }

    // Statics
    private static String allDigest = null;
    private static List<AdvertisedAdjustment> all = null;
    public static void loadAdjustments(final ResultHandler<List<AdvertisedAdjustment>> resultHandler) {
        HTTPClient.getInstance().getAdvertisedAdjustments(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> json, String digest, Exception exception) {
                // The list is rebuilt only when a response arrived and its digest is missing or
                // differs from the stored one; for example, two loads returning the same digest
                // reuse the first parsed list, and a failed load with null json leaves the earlier
                // list in place.
                if (json != null && (digest == null || !digest.equals(allDigest))) {
                    allDigest = digest;
                    List<AdvertisedAdjustment> adjustments = new ArrayList<AdvertisedAdjustment>();
                    for (JsonObject jsonObject: json) {
                        adjustments.add(new AdvertisedAdjustment(jsonObject));
                    }
                    all = adjustments;
                }
                if (resultHandler != null) {
                    // The handler gets the cached list even when exception is set, and that list
                    // is null if no load has ever succeeded.
                    resultHandler.onResult(all, exception);
                }
            }
        });
    }
}
