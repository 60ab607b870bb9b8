/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Purchases the store knows of: none, unless a test records one. */
    private static final List<String> purchasedProductIds = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    /** For tests only: the store now knows that this product was bought. */
    public static void recordPurchaseForTest(String productId) {
        purchasedProductIds.add(productId);
    }

    /** For tests only: forget every recorded purchase. */
    public static void clearPurchasesForTest() {
        purchasedProductIds.clear();
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        /**
         * The listener is dropped, so no purchase update is ever delivered, unlike Play Billing.
         */
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        // Ready at once with OK and never disconnected; Play Billing connects to the Play service
        // and may fail.
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    /** No product is for sale here. */
    private static BillingResult unavailable() { return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE); }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(unavailable(), null));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        handler.post(() -> listener.onProductDetailsResponse(unavailable(), null));
    }

    /**
     * skuType is ignored: every recorded id comes back.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String id : purchasedProductIds) records.add(new PurchaseHistoryRecord(id));
        handler.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String id : purchasedProductIds) purchases.add(new Purchase(id));
        handler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    /**
     * No purchase screen opens; Play Billing's call launches one.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }
}
