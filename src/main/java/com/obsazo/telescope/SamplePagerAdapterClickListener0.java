/*
 * Click listener that passes its bound pager adapter and the clicked view to the static
 * SamplePagerAdapter.onPhotoClick; the adapter reference is its only state.
 */
package com.obsazo.telescope;

import android.view.View;

public final class SamplePagerAdapterClickListener0 implements View.OnClickListener {

    private final PhotoViewActivity.SamplePagerAdapter adapter;

    public SamplePagerAdapterClickListener0(PhotoViewActivity.SamplePagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        PhotoViewActivity.SamplePagerAdapter.onPhotoClick(this.adapter, view);
    }
}
