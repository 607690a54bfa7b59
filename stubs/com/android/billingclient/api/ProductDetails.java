// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only what CapacitorInAppPurchase calls. See BillingClient.
package com.android.billingclient.api;

/** A one-time product of the stand-in's catalogue (BillingClient.addProduct). */
public final class ProductDetails {
    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String title, long priceAmountMicros, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Never null in this stub, since every product is built with an offer, unlike Play Billing,
     * which gives null for subscription products.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String formattedPrice;

        private OneTimePurchaseOfferDetails(long priceAmountMicros, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
