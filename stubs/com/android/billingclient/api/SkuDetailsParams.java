/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        /**
         * Skus and type are dropped, unlike Play Billing.
         */
        public Builder setSkusList(List<String> skus) { return this; }
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(); }
    }
}
