/*
 * Forwards each click, with the bound MainActivity, to the static MainActivity.onRemoveAdsClick;
 * that one reference is the listener's only state.
 */
package com.obsazo.telescope;

import android.view.View;

/**
 * A click listener for {@link MainActivity}.
 */

public final class MainActivityClickListener2 implements View.OnClickListener {

    private final MainActivity activity;

    public MainActivityClickListener2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onRemoveAdsClick(this.activity, view);
    }
}
