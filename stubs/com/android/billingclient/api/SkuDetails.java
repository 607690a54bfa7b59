// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only what CapacitorInAppPurchase calls. See BillingClient.
package com.android.billingclient.api;

/** The older API's view of a catalogue product; it has no introductory price. */
public final class SkuDetails {
    private final ProductDetails product;

    SkuDetails(ProductDetails product) {
        this.product = product;
    }

    public String getSku() {
        return product.getProductId();
    }

    public String getTitle() {
        return product.getTitle();
    }

    public long getPriceAmountMicros() {
        return product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
    }

    public String getPrice() {
        return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public String getIntroductoryPrice() {
        return "";
    }
}
