package com.selronia.employeeapp.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.selronia.libcore.android.App;

/**
 * Tracks the device location through the GPS and network providers and keeps the latest fix.
 */
public class LocationManager implements LocationListener {

    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private static LocationManager _instance;

    private final android.location.LocationManager _locationManager;
    private Location _location;

    public static LocationManager getInstance() {
        if (_instance == null) {
            _instance = new LocationManager();
        }
        return _instance;
    }

    private LocationManager() {
        _locationManager = (android.location.LocationManager) App.CONTEXT.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean locationServicesAvailable() {
        return _locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || _locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts updates from each enabled provider; a repeated call replaces the earlier requests.
     * Without the location permission nothing is started.
     */
    public void startUpdatingLocation() {
        if (ContextCompat.checkSelfPermission(App.CONTEXT, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String[] providers = {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (_locationManager.isProviderEnabled(provider)) {
                _locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());

                // Start from the provider's last fix until a fresh one arrives
                Location lastKnown = _locationManager.getLastKnownLocation(provider);
                if (lastKnown != null && (_location == null || lastKnown.getTime() > _location.getTime())) {
                    _location = lastKnown;
                }
            }
        }
    }

    public void stopUpdatingLocation() {
        _locationManager.removeUpdates(this);
    }

    /**
     * The latest fix, or null when none has been received.
     */
    public Location currentLocation() {
        return _location;
    }

    @Override
    public void onLocationChanged(Location location) {
        _location = location;
    }

    // Declared for devices before API 30, where these have no default implementation
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
