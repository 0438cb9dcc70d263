package com.selronia.libcore.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named broadcasts to registered listeners. An observer may register several listeners, and
 * removeObserver drops all of them. Broadcasts are delivered at once on the posting thread (the
 * main thread for every poster in the app).
 */
public class BroadcastCenter {

    private static final BroadcastCenter INSTANCE = new BroadcastCenter();

    public static BroadcastCenter getInstance() {
        return INSTANCE;
    }

    public interface OnReceiveListener {
        void onReceive(Broadcast broadcast);
    }

    private static class Registration {
        Object observer;
        String name;
        OnReceiveListener listener;
    }

    private List<Registration> _registrations = new ArrayList<>();

    public void addObserver(Object observer, String name, OnReceiveListener listener) {
        Registration registration = new Registration();
        registration.observer = observer;
        registration.name = name;
        registration.listener = listener;
        _registrations.add(registration);
    }

    public void removeObserver(Object observer) {
        for (int i = _registrations.size() - 1; i >= 0; i--) {
            if (_registrations.get(i).observer == observer) {
                _registrations.remove(i);
            }
        }
    }

    public void postBroadcast(String name, Serializable object) {
        Broadcast broadcast = new Broadcast(name, object);
        // A copy, so a listener may add or remove observers while being told.
        for (Registration registration : new ArrayList<>(_registrations)) {
            if (registration.name.equals(name)) {
                registration.listener.onReceive(broadcast);
            }
        }
    }
}
