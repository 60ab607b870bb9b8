/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;

    Purchase(String productId) { this.productId = productId; }

    public String getSku() { return productId; }
    public ArrayList<String> getSkus() { return new ArrayList<>(Collections.singletonList(productId)); }
    public List<String> getProducts() { return getSkus(); }
    /**
     * Always PURCHASED, never PENDING, whereas Play Billing reports the actual state.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    /** A recorded purchase is not acknowledged yet. */
    public boolean isAcknowledged() { return false; }
    public String getPurchaseToken() { return "token-" + productId; }
}
