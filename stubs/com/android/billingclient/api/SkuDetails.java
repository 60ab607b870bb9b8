/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

public class SkuDetails {
    private SkuDetails() {}
}
