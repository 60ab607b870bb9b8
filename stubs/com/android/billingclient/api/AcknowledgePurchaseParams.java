/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }
        /**
         * Returns the same object each time and never checks for a token; Play Billing's build
         * throws when none was set.
         */
        public AcknowledgePurchaseParams build() { return params; }
    }
}
