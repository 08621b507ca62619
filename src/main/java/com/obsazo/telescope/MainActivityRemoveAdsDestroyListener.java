package com.obsazo.telescope;

import android.view.View;

/**
 * Notifies {@link MainActivity} with the given view once the remove ads fragment is destroyed.
 */

public final class MainActivityRemoveAdsDestroyListener implements RemoveAdsFragment.RemoveAdsFragmentDestroyListener {

    private final View view;

    public MainActivityRemoveAdsDestroyListener(View view) {
        this.view = view;
    }

    @Override
    public final void onDestroy() {
        // Only the view is kept, not the activity; MainActivity's static handler receives just
        // that view.
        MainActivity.onRemoveAdsClosed(this.view);
    }
}
