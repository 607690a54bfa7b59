// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only what CapacitorInAppPurchase calls. See BillingClient.
package com.android.billingclient.api;

/** The stand-in holds one-time purchases only, so the product type asks for nothing more. */
public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
