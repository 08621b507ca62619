/*
 * Click listener that captures a gallery adapter and one row holder when built, then calls
 * GalleryAdapter.onItemClick with both plus the clicked view.
 */
package com.obsazo.telescope;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GalleryAdapterClickListener implements View.OnClickListener {

    private final GalleryActivity.GalleryAdapter adapter;
    /**
     * Fixed for the life of the listener, so each holder needs its own listener instance.
     */
    private final RecyclerView.ViewHolder holder;

    public GalleryAdapterClickListener(GalleryActivity.GalleryAdapter adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        GalleryActivity.GalleryAdapter.onItemClick(this.adapter, this.holder, view);
    }
}
