/*
 * Long-click listener that returns the result of PhotoViewActivity.onTitleLongClick for its bound
 * activity; Android reads true as the press being consumed.
 */
package com.obsazo.telescope;

import android.view.View;

public final class PhotoViewActivityLongClickListener implements View.OnLongClickListener {

    private final PhotoViewActivity activity;

    public PhotoViewActivityLongClickListener(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return PhotoViewActivity.onTitleLongClick(this.activity, view);
    }
}
