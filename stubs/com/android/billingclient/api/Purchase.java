// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only what CapacitorInAppPurchase calls. See BillingClient.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

/** A purchase that the stand-in holds; a test makes it and hands it to BillingClient. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final String packageName;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final String signature;
    private final List<String> products;
    private boolean acknowledged;

    public Purchase(String orderId, String packageName, long purchaseTime, int purchaseState,
            String purchaseToken, String signature, boolean acknowledged, String... products) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.acknowledged = acknowledged;
        this.products = Arrays.asList(products);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return products;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * This stub changes the purchase in place; in Play Billing a Purchase stays fixed, and an
     * acknowledgement shows only in purchases queried afterwards.
     */
    void acknowledge() {
        acknowledged = true;
    }
}
