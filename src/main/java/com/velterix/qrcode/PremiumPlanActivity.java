/*
 * Runs the premium upgrade screen. It connects to the Play Billing client, loads the one-time and
 * subscription product details, shows their prices and starts a purchase when a price view is
 * tapped. Once setup succeeds, queryProducts runs once for in-app products and once for
 * subscriptions. Each run fetches details for the price views and then calls queryPurchases, which
 * sends owned purchases to setPremium. setPremium stores the premium flag through PremiumStore and
 * removes the banner ad the first time premium switches on. New purchases arrive through
 * onPurchasesUpdated and are acknowledged before premium is granted, and every view update is
 * posted to a main-looper Handler.
 */
package com.velterix.qrcode;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdSize;
import com.velterix.qrcode.barcode.reader.scanner.R;

import ads.AdAvailability;
import ads.AdChecker;
import ads.BannerAd;
import databinding.PremiumPlanBinding;
import billing.PremiumStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static kotlin.collections.CollectionsKt.first;
import static kotlin.collections.CollectionsKt.listOf;

/**
 * The activity is its own purchase listener: startBillingConnection registers it with
 * setListener(this), so results of launchBillingFlow come back to onPurchasesUpdated.
 */
public final class PremiumPlanActivity extends BaseActivity implements PurchasesUpdatedListener {
    private PremiumPlanBinding binding;
    private BillingClient billingClient;
    /**
     * Set only when the returned in-app details include the product id "app_item_no_ads"; other
     * in-app products are only logged.
     */
    private ProductDetails productDetailsInAppItem;
    /**
     * Overwritten for each subscription product returned, so it holds the last one; only
     * "app_subs" is requested.
     */
    private ProductDetails productDetailsSubs;
    private BannerAd bannerAd;

    /**
     * This flag and subsQueried are set only when the matching purchase query returns OK with a
     * non-null list. Both must be true before a missing purchase can clear the stored premium
     * flag.
     */
    private boolean inAppQueried;
    /**
     * In-memory copy of the last value passed to setPremium, read once both purchase queries have
     * finished.
     */
    private boolean hasPremium;
    private boolean subsQueried;
    /**
     * Makes the banner removal post at most once. startBillingConnection resets it, and it is
     * carried across recreation through the saved instance state.
     */
    private boolean needToRemoveAds;
    /**
     * Chosen by base plan id ("basic" for this one, "year" for the next) while subscription
     * details are parsed. They stay null until a matching offer arrives, and the show methods
     * return early on null.
     */
    private ProductDetails.SubscriptionOfferDetails subsMonthOffer;
    private ProductDetails.SubscriptionOfferDetails subsYearOffer;


    public enum PlanType { InApp, SubsMonth, SubsYear }
    private final String tag = getClass().getSimpleName();

    /**
     * Always saves the new value, but removes the banner only on a false-to-true change of the
     * stored flag. For example, stored false and value true posts the removal; stored true and
     * value true saves and does nothing else. The removal pauses and destroys the ad, then nulls
     * the field so onPause, onResume and onDestroy skip it afterwards.
     */
    private void setPremium(boolean value) {
        PremiumStore iap = new PremiumStore(this);
        boolean wasPremium = iap.isPremium();
        iap.savePremium(value);
        hasPremium = value;

        if (!needToRemoveAds && !wasPremium && value) { // Remove ads
            needToRemoveAds = true;
            Handler handler = new Handler(Looper.getMainLooper());
            // The catch covers only exceptions thrown by post itself; the lambda runs later on the
            // main thread, outside this try.
            try {
                handler.post(() -> {
                    binding.bannerContainer.removeView(bannerAd.getView());
                    bannerAd.pause();
                    bannerAd.destroy();
                    bannerAd = null;
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the client for purchases of one product type and calls setPremium(true) for each
     * purchase whose first product id PremiumStore reports as owned. A purchase that is not
     * recognized there is ignored even if the store returned it.
     */
    private void queryPurchases(String productType) {
        assert billingClient != null;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list != null) {
                            PremiumStore iap = new PremiumStore(PremiumPlanActivity.this);
                            for (Purchase p : list) {
                                if (p != null) {
                                    if (iap.isProductOwned(first(p.getProducts()))) {
                                        Log.d(tag, "onPurchaseHistoryResponse(): response " + p);
                                        setPremium(true);
                                    }
                                }
                            }

                            // Anything other than INAPP counts as the subscription query, which
                            // matches the two types queryProducts is called with.
                            if (Objects.equals(productType, BillingClient.ProductType.INAPP)) {
                                inAppQueried = true;
                            } else {
                                subsQueried = true;
                            }
                        }
                    }

                    // Premium is cleared only after both queries have succeeded without finding an
                    // owned product. If either query fails, its flag stays false and the stored
                    // value is left as it was.
                    if (inAppQueried && subsQueried) {
                        if (!hasPremium) {
                            setPremium(false);
                        }
                    }
                }
        );
    }

    /**
     * Converts the display width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the product list for one type, asks for details asynchronously and then calls
     * queryPurchases straight away. Because both calls are asynchronous, price display and the
     * ownership check can finish in either order.
     */
    private void queryProducts(String productType) {
        PremiumStore iap = new PremiumStore(this);
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        if (Objects.equals(productType, BillingClient.ProductType.INAPP)) {
            // in-app purchases
            int count = iap.getProductCount();
            // In-app ids come from PremiumStore by index, 0 to count-1; a count of zero sends an
            // empty product list.
            for (int i = 0; i < count; i++) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(iap.getProductIdAt(i)).setProductType(productType).build()
                );
            }
        } else {
            // subscriptions
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("app_subs").setProductType(BillingClient.ProductType.SUBS).build()
            );
        }

        // If billingClient is null the details query is skipped, but queryPurchases below still
        // runs.
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder().setProductList(productList);
        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(
                    builder.build(),
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (Objects.equals(productType, BillingClient.ProductType.INAPP)) {
                                Log.d(tag, "InApp items ---------------");
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.d(tag, "productID: " + productDetails.getProductId());
                                    if (Objects.equals(productDetails.getProductId(), "app_item_no_ads")) {
                                        productDetailsInAppItem = productDetails;
                                    }
                                }

                                // Called after the loop whatever the loop found; it reads
                                // productDetailsInAppItem as left by this or an earlier query.
                                showInAppPrice(); // Show price in UI
                            } else {
                                Log.d(tag, "Subs items ---------------");
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.d(tag, "productID: " + productDetails.getProductId());

                                    productDetailsSubs = productDetails;

                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails_1 =
                                            productDetails.getSubscriptionOfferDetails();
                                    assert subscriptionOfferDetails_1 != null;
                                    // Each offer is sorted by its base plan id, and any id other
                                    // than "basic" or "year" is ignored. If several offers share a
                                    // base plan id, the last one in the list is kept and its price
                                    // is shown again.
                                    for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails_1) {
                                        ProductDetails.PricingPhase firstPhase =
                                                offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                                        Log.d(tag, "plan: " + offerDetails.getBasePlanId() +
                                                " price: " + (firstPhase != null ? firstPhase.getFormattedPrice() : null)
                                        );

                                        if (Objects.equals(offerDetails.getBasePlanId(), "basic")) {
                                            subsMonthOffer = offerDetails;
                                            showSubsMonthPrice(); // show price in UI
                                        } else if (Objects.equals(offerDetails.getBasePlanId(), "year")) {
                                            subsYearOffer = offerDetails;
                                            showSubsYearPrice(); // Show price in UI
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.e(tag, "onSkuDetailsResponse() error code: " + billingResult.getResponseCode());
                        }
                    }
            );
        }

        queryPurchases(productType);
    }

    /**
     * Grants premium only once acknowledgement comes back OK; on any error code it logs and leaves
     * the stored flag unchanged.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(tag, "onAcknowledgePurchaseResponse() error code: " + billingResult.getResponseCode());
                return;
            }
            setPremium(true);
            Log.d(tag, "onAcknowledgePurchaseResponse(): Purchase acknowledged");
        }
    };

    /**
     * Acts only on PURCHASED purchases. Any other state, such as pending, is logged and skipped
     * until a later update brings the purchase back in a purchased state.
     */
    private void handlePurchase2(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            PremiumStore iap = new PremiumStore(this);
            // A purchase that is not yet acknowledged gets premium through
            // acknowledgePurchaseResponseListener after acknowledgement; an already acknowledged
            // one gets it at once.
            if (!purchase.isAcknowledged()) {
                Log.d(tag, "handlePurchase(): not isAcknowledged");
                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                assert billingClient != null;
                billingClient.acknowledgePurchase(ack, acknowledgePurchaseResponseListener);
            } else {
                setPremium(true);
                Log.d(tag, "handlePurchase(): isAcknowledged");
            }
        } else {
            Log.e(tag, "handlePurchase() status: " + purchase.getPurchaseState());
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list) {
        // A null list returns before the switch, so an error result with no purchases leaves the
        // stored premium flag untouched.
        if (null == list) return;

        PremiumStore iap = new PremiumStore(this);
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase purchase : list) {
                    handlePurchase2(purchase);
                }
                break;
            // On cancel, premium is cleared only for returned purchases whose first sku
            // PremiumStore reports as owned.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(tag, "onPurchasesUpdated() response = USER_CANCELED");
                for (Purchase purchase : list) {
                    if (iap.isProductOwned(first(purchase.getSkus()).toString())) {
                        setPremium(false);
                    }
                }

                break;
            // Any other non-OK code clears premium without checking the purchases in the list.
            default:
                setPremium(false);
                Log.e(tag, "onPurchasesUpdated() response = " + billingResult.getResponseCode());
        }
    }

    /**
     * Opens the support page in whatever app handles ACTION_VIEW. If none exists, the exception is
     * printed and the user sees nothing.
     */
    private void openSupportPage(View view) {
        Uri webpage = Uri.parse("https://support.google.com/googleplay/answer/7018481");

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly if the client is missing or not ready. Otherwise it picks the product
     * details by plan type, finds the offer index for the requested base plan, and starts the
     * billing flow with this activity as host.
     */
    private void launchPurchase(PlanType planType) {
        if (null == billingClient) return;

        assert billingClient != null;
        if (!billingClient.isReady()) {
            Log.e(tag, "billingClient is not ready!");
            return;
        }

        ProductDetails productDetails = planType == PlanType.InApp ? productDetailsInAppItem : productDetailsSubs;

        // The indexes default to 0 for the month plan and 1 for the year plan and are replaced by
        // the offer's real position. For example, offers [year, basic] give monthIndex 1 and
        // yearIndex 0.
        int index = 0;
        int monthIndex = 0;
        int yearIndex = 1;
        for (ProductDetails.SubscriptionOfferDetails plan : productDetailsSubs.getSubscriptionOfferDetails()) {
            if (Objects.equals(plan.getBasePlanId(), "basic")) {
                monthIndex = index; // Month plan index
            } else if (Objects.equals(plan.getBasePlanId(), "year")) {
                yearIndex = index; // Year plan index
            }

            index++;
        }

        int OfferIndex;
        switch (planType) {
            case SubsMonth:
                OfferIndex = monthIndex;
                break;
            case SubsYear:
                OfferIndex = yearIndex;
                break;
            case InApp:
            default:
                OfferIndex = 0;
        }

        List<BillingFlowParams.ProductDetailsParams> list;
        // The one-time product is sent without an offer token; subscriptions need the token of the
        // chosen offer.
        if (planType == PlanType.InApp) {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
            list = listOf(productDetailsParams);
        } else {
            String offerToken = Objects.requireNonNull(
                    productDetails.getSubscriptionOfferDetails().get(OfferIndex).getOfferToken()
            );
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken) // for subscription
                            .build();
            list = listOf(productDetailsParams);
        }

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();

        assert billingClient != null;
        BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
        // Only failure to start the flow is reported here, as a toast; the purchase outcome
        // arrives later in onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait_and_try), Toast.LENGTH_LONG).show();
            Log.e(tag, "launchBillingFlow() response code: " + result.getResponseCode());
        }
    }

    /**
     * Shows no banner when AdChecker reports NOT_NEED or WARNING. Otherwise it creates the banner,
     * adds its view to the container before loading and starts the load.
     */
    private void setupBannerAd() {
        AdChecker checker = new AdChecker(this);
        AdAvailability adPolicy = checker.check();
        if (adPolicy == AdAvailability.NOT_NEED) return;
        if (adPolicy == AdAvailability.WARNING) return;

        bannerAd = new BannerAd(this, getString(R.string.admob_banner_id), getAdSize());
        binding.bannerContainer.addView(bannerAd.getView());
        bannerAd.load();
    }

    /**
     * Clears the offer and query state so a new connection starts fresh, then builds a client with
     * pending purchases enabled. Products are queried only when setup finishes OK.
     */
    private void startBillingConnection() {
        subsMonthOffer = null;
        subsYearOffer = null;
        inAppQueried = false;
        subsQueried = false;
        needToRemoveAds = false;

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        assert billingClient != null;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(tag, "onBillingServiceDisconnected()");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    queryProducts(BillingClient.ProductType.INAPP);
                    queryProducts(BillingClient.ProductType.SUBS);
                } else {
                    Log.e(tag, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * The price view gets its click listener only once a price is known, so tapping it earlier
     * does nothing.
     */
    private void showInAppPrice() {
        String inAppPrice = productDetailsInAppItem.getOneTimePurchaseOfferDetails().getFormattedPrice();

        Handler handler = new Handler(Looper.getMainLooper());
        try {
            handler.post(() -> {
                // The suffix string is appended after a space, for example a formatted price
                // followed by the purchase_forever text.
                String inAppFullPrice = inAppPrice + " " + getString(R.string.purchase_forever);
                binding.inAppPriceView.setText(inAppFullPrice);
                binding.inAppPriceView.setOnClickListener(view -> launchPurchase(PlanType.InApp));
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as showInAppPrice: the first phase of the month offer is formatted and the tap
     * on the view launches SubsMonth.
     */
    private void showSubsMonthPrice() {
        if (null == subsMonthOffer) return;

        ProductDetails.PricingPhase monthPhase = subsMonthOffer.getPricingPhases().getPricingPhaseList().get(0);
        String subsMonthPrice = String.valueOf(
            monthPhase != null ? monthPhase.getFormattedPrice() : null
        );

        Handler handler = new Handler(Looper.getMainLooper());
        try {
            handler.post(() -> {
                String subsMonthFullPrice = subsMonthPrice + " " + getString(R.string.per_month);
                binding.subsMonthView.setText(subsMonthFullPrice);
                binding.subsMonthView.setOnClickListener(view -> launchPurchase(PlanType.SubsMonth));
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors showSubsMonthPrice for the year offer, using the per_year suffix and the SubsYear
     * plan.
     */
    private void showSubsYearPrice() {
        if (null == subsYearOffer) return;

        ProductDetails.PricingPhase yearPhase = subsYearOffer.getPricingPhases().getPricingPhaseList().get(0);
        String subsYearPrice = String.valueOf(
                yearPhase != null ? yearPhase.getFormattedPrice() : null
        );

        Handler handler = new Handler(Looper.getMainLooper());
        try {
            handler.post(() -> {
                String subsYearFullPrice = subsYearPrice + " " + getString(R.string.per_year);
                binding.subsYearView.setText(subsYearFullPrice);
                binding.subsYearView.setOnClickListener(view -> launchPurchase(PlanType.SubsYear));
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always returns RESULT_OK with an empty intent, so the caller cannot tell from the result
     * whether anything was bought.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Billing starts before the banner is set up; both only register asynchronous work here.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = PremiumPlanBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.supportView.setOnClickListener(this::openSupportPage);
        startBillingConnection();
        setupBannerAd();
    }

    /**
     * Runs after onCreate, so the saved value overrides the false that startBillingConnection set.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        needToRemoveAds = savedInstanceState.getBoolean("key_needToRemoveAds", false);
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_needToRemoveAds", needToRemoveAds);
    }

    /**
     * The banner is destroyed here only if setPremium has not already removed and nulled it.
     */
    @Override
    protected void onDestroy() {
        if (null != bannerAd) {
            bannerAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Banner lifecycle calls follow the activity's resume and pause and are skipped once the
     * banner has been removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != bannerAd) bannerAd.pause();
    }
}
