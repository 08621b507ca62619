/*
 * Click listener that calls the static PhotoViewActivity.onBackClick with the activity captured at
 * construction and the clicked view.
 */
package com.obsazo.telescope;

import android.view.View;

public final class PhotoViewActivityClickListener0 implements View.OnClickListener {

    private final PhotoViewActivity activity;

    public PhotoViewActivityClickListener0(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PhotoViewActivity.onBackClick(this.activity, view);
    }
}
