/*
 * Short-lived activity that reads a "deviceId" string extra from the intent that started it. If
 * present, it is stored in shared preferences under "ExternalDeviceId"; the activity then finishes
 * without showing anything.
 */
package com.selronia.employeeapp.android.controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.selronia.libcore.android.App;

public class ApplicationDataController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ApplicationDataCon", "Received Data from external app");

        // get data
        String extra = getIntent().getStringExtra("deviceId");
        if (extra != null) {
            App.getSharedPreferences().edit().putString("ExternalDeviceId", extra).apply();
        }

        // quit activity
        finish();
    }

}
