/*
 * Success callback for a task that yields a LocationSettingsResponse; it passes its bound
 * MainActivity and that response to the static MainActivity.onLocationSettingsSatisfied.
 */
package com.obsazo.telescope;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The type parameter limits this listener to tasks whose result is a LocationSettingsResponse.
 */
public final class MainActivityLocationSuccessListener implements OnSuccessListener<LocationSettingsResponse> {

    private final MainActivity activity;

    public MainActivityLocationSuccessListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(final LocationSettingsResponse locationSettingsResponse) {
        MainActivity.onLocationSettingsSatisfied(this.activity, locationSettingsResponse);
    }
}
