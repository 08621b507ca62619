/*
 * Click listener that calls the static PhotoViewActivity.onDeleteClick with the activity captured
 * at construction and the clicked view.
 */
package com.obsazo.telescope;

import android.view.View;

public final class PhotoViewActivityClickListener3 implements View.OnClickListener {

    private final PhotoViewActivity activity;

    public PhotoViewActivityClickListener3(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PhotoViewActivity.onDeleteClick(this.activity, view);
    }
}
