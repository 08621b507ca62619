package com.obsazo.telescope;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

public final class MainActivityLocationSuccessListener implements OnSuccessListener {

    private final MainActivity activity;

    public MainActivityLocationSuccessListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(final Object locationSettingsResponse) {
        // The cast throws ClassCastException if the task yields anything other than a
        // LocationSettingsResponse.
        MainActivity.onLocationSettingsSatisfied(this.activity, (LocationSettingsResponse) locationSettingsResponse);
    }
}
