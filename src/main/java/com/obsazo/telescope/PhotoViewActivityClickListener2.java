/*
 * Click listener that calls the static PhotoViewActivity.onShareClick with the activity captured
 * at construction and the clicked view.
 */
package com.obsazo.telescope;

import android.view.View;

public final class PhotoViewActivityClickListener2 implements View.OnClickListener {

    private final PhotoViewActivity activity;

    public PhotoViewActivityClickListener2(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PhotoViewActivity.onShareClick(this.activity, view);
    }
}
