package com.obsazo.telescope;

import android.view.View;

public final class SamplePagerAdapterClickListener1 implements View.OnClickListener {

    private final PhotoViewActivity.SamplePagerAdapter adapter;

    public SamplePagerAdapterClickListener1(PhotoViewActivity.SamplePagerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Each of the three adapter listeners calls a different handler; this one plays the video.
     */
    @Override
    public final void onClick(View view) {
        PhotoViewActivity.SamplePagerAdapter.onPlayClick(this.adapter, view);
    }
}
