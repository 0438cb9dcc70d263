/*
 * Represents one user's application for an advertised adjustment, built from JSON or left with
 * default fields by the no-argument constructor, and sends itself to the server to apply or
 * cancel.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;

import java.io.Serializable;

import net.velbeza.android.utilities.json.JsonObject;

public class AdvertisedAdjustmentApplication implements Serializable {
    public int id;
    public int advertisedAdjustmentID;
    public int userID;
    public Date from;
    public Date to;

    // Constructor
    public AdvertisedAdjustmentApplication() {

    }
    public AdvertisedAdjustmentApplication(JsonObject json) {
        id = json.getInt("AdvertisedAdjustmentApplicationID");
        advertisedAdjustmentID = json.getInt("AdvertisedAdjustmentID");
        userID = json.getInt("UserID");
        // Both dates are read as working-time-zone strings, unlike the UTC parsing used by
        // AdvertisedAdjustment.
        from = Date.dateFromWorkingTimeZoneString(json.getString("ApplicationFrom"));
        to = Date.dateFromWorkingTimeZoneString(json.getString("ApplicationTo"));

        // A 1-1-1970 date from the server stands for no value
        if (from != null && from.equals(Date.firstOfJanuary1970())) {
            from = null;
        }
        if (to != null && to.equals(Date.firstOfJanuary1970())) {
            to = null;
        }
    }

    // Interactions
    public void apply(final EmptyResultHandler resultHandler) {
        // The whole object is passed to the client; the callback drops result and digest and
        // forwards only the exception, so null means success. resultHandler must not be null, as
        // it is called without a check.
        HTTPClient.getInstance().applyForAdvertisedAdjustment(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception exception) {
                resultHandler.onResult(exception);
            }
        });
    }
    public void cancel(final EmptyResultHandler resultHandler) {
        // Same forwarding as apply: only the exception reaches the handler.
        HTTPClient.getInstance().cancelAdvertisedAdjustmentApplication(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception exception) {
                resultHandler.onResult(exception);
            }
        });
    }
}
