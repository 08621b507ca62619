/*
 * Failure callback for a location settings task that forwards its bound MainActivity, a flag fixed
 * at construction and the exception to MainActivity.onLocationSettingsFailed.
 */
package com.obsazo.telescope;

import com.google.android.gms.tasks.OnFailureListener;

public final class MainActivityLocationFailureListener implements OnFailureListener {

    private final MainActivity activity;
    /**
     * Not read here; it is passed through unchanged on every failure.
     */
    private final boolean allowForPressedBtn;

    public MainActivityLocationFailureListener(MainActivity activity, boolean allowForPressedBtn) {
        this.activity = activity;
        this.allowForPressedBtn = allowForPressedBtn;
    }

    @Override
    public final void onFailure(Exception exception) {
        MainActivity.onLocationSettingsFailed(this.activity, this.allowForPressedBtn, exception);
    }
}
