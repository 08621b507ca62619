/*
 * Stateless singleton consume callback that passes each billing response code and purchase token
 * unchanged to the static BillingManager._lambda$consumePurchase$0.
 */
package com.obsazo.telescope;

import com.android.billingclient.api.ConsumeResponseListener;

public final class BillingConsumeListener implements ConsumeResponseListener {

    /**
     * Holds no state, so this one shared instance can serve every consume call.
     */
    public final static BillingConsumeListener INSTANCE = new BillingConsumeListener();

    private BillingConsumeListener() {
    }

    @Override
    public final void onConsumeResponse(final int responseCode, final String purchaseToken) {
        BillingManager._lambda$consumePurchase$0(responseCode, purchaseToken);
    }
}
