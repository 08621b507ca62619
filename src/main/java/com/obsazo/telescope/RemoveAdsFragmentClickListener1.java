/*
 * Click listener that passes its bound RemoveAdsFragment and the clicked view to the static
 * RemoveAdsFragment._lambda$onViewCreated$1, holding no other state.
 */
package com.obsazo.telescope;

import android.view.View;

public final class RemoveAdsFragmentClickListener1 implements View.OnClickListener {

    private final RemoveAdsFragment fragment;

    public RemoveAdsFragmentClickListener1(RemoveAdsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RemoveAdsFragment._lambda$onViewCreated$1(this.fragment, view);
    }
}
