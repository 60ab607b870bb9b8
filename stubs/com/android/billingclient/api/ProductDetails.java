/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

import java.util.List;

/** No product is ever sold by the stand-in, so none of these is ever made. */
public class ProductDetails {
    private ProductDetails() {}

    /**
     * Every getter here returns null; Play Billing's give the product's id, offers and prices.
     */
    public String getProductId() { return null; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return null; }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return null; }
    }

    public static class SubscriptionOfferDetails {
        public String getBasePlanId() { return null; }
        public String getOfferToken() { return null; }
        public PricingPhases getPricingPhases() { return null; }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() { return null; }
    }

    public static class PricingPhase {
        public String getFormattedPrice() { return null; }
    }
}
