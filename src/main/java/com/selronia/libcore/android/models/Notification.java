/*
 * Keeps one process-wide list of the user's notifications, sorted by sent date, and sends read and
 * delete requests for single notifications. refresh rebuilds the list only when the response
 * digest differs from the last one, then posts the unread-count broadcast so listeners can call
 * unreadCount again. markAsRead and delete post the same broadcast and pass the request error to
 * the caller.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.BroadcastCenter;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.HTTPClient;
import com.selronia.libcore.android.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velbeza.android.utilities.json.JsonArray;
import net.velbeza.android.utilities.json.JsonObject;

@SuppressWarnings("ALL")
public class Notification {
    /**
     * Digest of the last list kept; a null digest from the server always causes a rebuild.
     */
    private static String allDigest = null;
    private static List<Notification> all = new ArrayList<Notification>();

    public static void refresh(final EmptyResultHandler resultHandler) {
        HTTPClient.getInstance().getNotifications(new HTTPClient.ResultHandler<JsonArray<JsonObject>>() {
            @Override
            public void onResult(JsonArray<JsonObject> result, String digest, Exception error) {
                // For example, a second response with the same digest skips the rebuild and the
                // broadcast, but the handler is still called.
                if (result != null && (digest == null || !digest.equals(allDigest))) {
                    allDigest = digest;
                    List<Notification> notifications = new ArrayList<Notification>(result.size());
                    for (JsonObject jo : result)
                        notifications.add(new Notification(jo));
                    // Sorts in the reverse order of Date.compare, with notifications that have no
                    // sent date placed last.
                    Collections.sort(notifications, new Comparator<Notification>() {
                        @Override
                        public int compare(Notification notification, Notification other) {
                            if (notification.sent == null && other.sent == null)
                                return 0;
                            else if (notification.sent == null)
                                return 1;
                            else if (other.sent == null)
                                return -1;
                            else
                                return other.sent.compare(notification.sent);
                        }
                    });
                    // The whole list is swapped in one assignment, so readers never see a
                    // half-built list.
                    all = notifications;
                    BroadcastCenter.getInstance().postBroadcast(UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, null);
                }
                // The handler is optional here, and it is called on error and when nothing changed
                // as well.
                if (resultHandler != null)
                    resultHandler.onResult(error);
            }
        });
    }

    public static List<Notification> all() { return all; }

    public static List<Notification> mostRecent() {
        // With the list sorted, this gives the first three entries, or all of them when there are
        // three or fewer.
        return all.size() > 3 ? all.subList(0, 3) : all;
    }

    public static int unreadCount() {
        int count = 0;
        for (Notification notification : all) {
            if (!notification.hasBeenRead)
                count++;
        }
        return count;
    }

    public static String unreadCountString() {
        return Integer.toString(unreadCount());
    }

    public int id;
    public String title;
    public String message;
    public Date sent;
    public boolean hasBeenRead;

    private Notification(JsonObject jo) {
        id = jo.getInt("NotificationID");
        title = Utils.StringUtils.clean(jo.getString("Title"));
        // A null title after cleaning is replaced by this default.
        if (title == null)
            title = "Notification";
        message = Utils.StringUtils.clean(jo.getString("Message"));
        sent = Date.dateFromISO8601UTCString(jo.getString("SentUTC"));
        hasBeenRead = jo.getBoolean("IsRead");
    }

    public void markAsRead(final EmptyResultHandler resultHandler) {
        // hasBeenRead is not changed locally, so unreadCount only goes down after a later refresh
        // reloads the flags.
        BroadcastCenter.getInstance().postBroadcast(UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, null);
        HTTPClient.getInstance().markNotificationAsRead(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception error) {
                BroadcastCenter.getInstance().postBroadcast(UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, null);
                // Unlike refresh, this handler must not be null.
                resultHandler.onResult(error);
            }
        });
    }

    public void delete(final EmptyResultHandler resultHandler) {
        // The notification is not removed from the local list; a later refresh rebuilds the list
        // from the server.
        HTTPClient.getInstance().deleteNotification(this, new HTTPClient.ResultHandler() {
            @Override
            public void onResult(Object result, String digest, Exception error) {
                BroadcastCenter.getInstance().postBroadcast(UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, null);
                resultHandler.onResult(error);
            }
        });
    }

    public static final String UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST = "UnreadNotificationCountChanged";
}
