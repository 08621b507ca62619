/*
 * Long-click listener that returns whatever MainActivity.onTurnOnLongClick returns for its bound
 * activity and the view.
 */
package com.obsazo.telescope;

import android.view.View;

public final class MainActivityLongClickListener implements View.OnLongClickListener {

    private final MainActivity activity;

    public MainActivityLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Android reads true as the long click being consumed.
        return MainActivity.onTurnOnLongClick(this.activity, view);
    }
}
