/*
 * Click listener that hands its bound GalleryActivity and the clicked view to the static
 * GalleryActivity.onCloseClick, keeping no other state.
 */
package com.obsazo.telescope;

import android.view.View;

public final class GalleryActivityClickListener implements View.OnClickListener {

    private final GalleryActivity activity;

    public GalleryActivityClickListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GalleryActivity.onCloseClick(this.activity, view);
    }
}
