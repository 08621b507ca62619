/*
 * Binds one BillingManager to the SKU details callback and passes it, with the response code and
 * the raw, untyped list, to the static BillingManager._lambda$checkItems$1.
 */
package com.obsazo.telescope;

import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public final class BillingSkuDetailsListener implements SkuDetailsResponseListener {

    private final BillingManager manager;

    public BillingSkuDetailsListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
        BillingManager._lambda$checkItems$1(this.manager, responseCode, skuDetailsList);
    }
}
