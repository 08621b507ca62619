/*
 * Click listener that passes its bound RemoveAdsFragment and the clicked view to the static
 * RemoveAdsFragment._lambda$onViewCreated$2, holding no other state.
 */
package com.obsazo.telescope;

import android.view.View;

public final class RemoveAdsFragmentClickListener2 implements View.OnClickListener {

    private final RemoveAdsFragment fragment;

    public RemoveAdsFragmentClickListener2(RemoveAdsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RemoveAdsFragment._lambda$onViewCreated$2(this.fragment, view);
    }
}
