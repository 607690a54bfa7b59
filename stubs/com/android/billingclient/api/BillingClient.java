// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: a billing service that answers unpaid. The connection succeeds, the catalogue is empty,
// no purchase is held and a billing flow ends with USER_CANCELED. Only the members that
// CapacitorInAppPurchase calls, plus the static test-facing calls below: only a test's own call
// gives it products, purchases or another outcome. Answers reach the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();
    private static int setupResponseCode;
    private static int queryResponseCode;
    private static int nextFlowResponseCode;
    private static List<Purchase> nextFlowPurchases;

    static {
        reset();
    }

    /** Test-facing: the store answers unpaid again. */
    public static void reset() {
        catalogue.clear();
        heldPurchases.clear();
        unsupportedFeatures.clear();
        setupResponseCode = BillingResponseCode.OK;
        queryResponseCode = BillingResponseCode.OK;
        nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
        nextFlowPurchases = null;
    }

    /** Test-facing: a one-time product in the catalogue. */
    public static void addProduct(String productId, String title, long priceAmountMicros, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, title, priceAmountMicros, formattedPrice));
    }

    /** Test-facing: a purchase that the store holds for this user. */
    public static void holdPurchase(Purchase purchase) {
        heldPurchases.add(purchase);
    }

    /** Test-facing: how the next billing flow ends; OK purchases are held from then on. */
    public static void setNextFlowOutcome(int responseCode, Purchase... purchases) {
        nextFlowResponseCode = responseCode;
        nextFlowPurchases = purchases.length == 0 ? null : Arrays.asList(purchases);
    }

    /** Test-facing: the result of the next connections' setup. */
    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** Test-facing: a query that fails gives this code (and no product list). */
    public static void setQueryResponseCode(int responseCode) {
        queryResponseCode = responseCode;
    }

    /** Test-facing. */
    public static void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Ignored in this stub, and build() checks nothing. The Play Billing build() throws when
         * pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The stub never calls onBillingServiceDisconnected; the result is only what
     * setSetupResponseCode chose.
     */
    public void startConnection(BillingClientStateListener listener) {
        int responseCode = setupResponseCode;
        mainHandler.post(() -> {
            ready = responseCode == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(responseCode));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers even when the client is not ready, unlike Play Billing, which gives
     * SERVICE_DISCONNECTED then.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(unsupportedFeatures.contains(feature)
                ? BillingResponseCode.FEATURE_NOT_SUPPORTED : BillingResponseCode.OK);
    }

    private List<ProductDetails> catalogueEntries(List<String> productIds) {
        if (queryResponseCode != BillingResponseCode.OK) return null;
        return productIds.stream().map(catalogue::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = catalogueEntries(params.products.stream()
                .map(product -> product.productId).collect(Collectors.toList()));
        BillingResult result = new BillingResult(queryResponseCode);
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<ProductDetails> details = catalogueEntries(params.skus);
        List<SkuDetails> skuDetails = details == null ? null
                : details.stream().map(SkuDetails::new).collect(Collectors.toList());
        BillingResult result = new BillingResult(queryResponseCode);
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, skuDetails));
    }

    /** Opens the flow; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The params are ignored and the launch always returns OK. The outcome is the one a test
        // preset, not what the params offer.
        BillingResult outcome = new BillingResult(nextFlowResponseCode);
        List<Purchase> purchases = nextFlowPurchases;
        nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
        nextFlowPurchases = null;
        if (outcome.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            heldPurchases.addAll(purchases);
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = new BillingResult(queryResponseCode);
        List<Purchase> purchases = queryResponseCode == BillingResponseCode.OK
                ? new ArrayList<>(heldPurchases) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /** A purchase is acknowledged once: a second acknowledgement is a developer error. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase held = heldPurchases.stream()
                .filter(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))
                .findFirst().orElse(null);
        int responseCode = held == null ? BillingResponseCode.ITEM_NOT_OWNED
                : held.isAcknowledged() ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
        if (held != null) held.acknowledge();
        BillingResult result = new BillingResult(responseCode);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
