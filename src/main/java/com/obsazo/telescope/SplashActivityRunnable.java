/*
 * Runnable that, each time it runs, calls SplashActivity.onDelayFinished with the activity
 * captured at construction.
 */
package com.obsazo.telescope;

public final class SplashActivityRunnable implements Runnable {

    private final SplashActivity activity;

    public SplashActivityRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SplashActivity.onDelayFinished(this.activity);
    }
}
