/*
 * Robolectric shadow of GoogleApiAvailability that reports Play services as present, returning
 * ConnectionResult.SUCCESS for any context and minimum version, so availability checks pass.
 */
package com.selronia.employeeapp.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host has Play services: they answer available. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesAvailable
{
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion)
    {
        return ConnectionResult.SUCCESS;
    }
}
