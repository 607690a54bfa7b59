/*
 * Connects a Capacitor web app to Google Play Billing for one-time (INAPP) products. The web side
 * registers product ids with setup, fetches their details with requestProducts, then buys with
 * buyProduct; restorePurchases lists owned purchases. Billing calls wait on a latch that is
 * released when connection set-up finishes. Set-up also runs a feature check that decides whether
 * the ProductDetails API or the older SkuDetails API is used. A purchase outcome arrives later in
 * onPurchasesUpdated, which settles the call that buyProduct saved. Log messages reach the web
 * layer as logEvent notifications.
 */
package ch.obdero.inapp;

import android.util.Log;

import ch.obdero.util.JSObjectBuilder;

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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;

@CapacitorPlugin(name = "CapacitorInAppPurchase")
public class CapacitorInAppPurchase extends Plugin implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Codes passed as the second argument of call.reject, so the web layer can tell failures apart
     * by a stable string rather than by message text.
     */
    private static String BILLING_ERROR_CODE_TIMEOUT_WHILE_INITIALISING = "01";
    private static String BILLING_ERROR_CODE_WHILE_INITIALISING = "02";
    private static String BILLING_ERROR_CODE_PARAMETER_PRODUCT_ID_EMPTY = "03";
    private static String BILLING_ERROR_CODE_PARAMETER_PRODUCT_IDS_EMPTY = "04";
    private static String BILLING_ERROR_CODE_FAILING_READING_PRODUCT_IDS = "05";
    private static String BILLING_ERROR_CODE_WHILE_REQUESTING_PRODUCTS = "06";
    private static String BILLING_ERROR_CODE_NO_SUCH_PRODUCT_ID = "07";
    private static String BILLING_ERROR_CODE_NO_DETAILS_FOR_PRODUCT_ID = "08";
    private static String BILLING_ERROR_CODE_PRODUCT_ALREADY_OWNED = "10";
    private static String BILLING_ERROR_CODE_PURCHASE_FAILED_WITH_ERRORCODE = "11";
    private static String BILLING_ERROR_CODE_USER_CANCELED_THE_REQUEST = "12";
    private static String BILLING_ERROR_CODE_PURCHASE_IS_PENDING = "13";
    private static String BILLING_ERROR_CODE_WHILE_RESTORING_PRODUCT = "14";

    /**
     * Created in load; every billing call goes through it, so the plugin methods rely on load
     * having run.
     */
    private BillingClient billingClient;

    /**
     * Ids registered through setup. buyProduct refuses ids outside this set, and restorePurchases
     * and purchase conversion only recognise ids found here.
     */
    private final Set<String> productIds = new HashSet<>();
    /**
     * Details cached by requestProductsDetails, keyed by product id. On the ProductDetails path,
     * buyProduct needs an entry here before it can launch the purchase flow.
     */
    private final Map<String, ProductDetails> allProductDetails = new HashMap<>();
    /**
     * The same cache for the SkuDetails path, filled by requestSkuProducts and read by buyProduct.
     */
    private final Map<String, SkuDetails> allSkuDetails = new HashMap<>();

    private String currentBuyingProductId = null;
    /**
     * The buyProduct call still waiting for its outcome. onPurchasesUpdated settles it and then
     * clears it; it is null while no purchase is in flight.
     */
    private PluginCall currentPluginCall = null;


    // initialization
    private int initializationResponseCode;
    /**
     * Set only when a connection set-up returns a code other than OK; waitInitFinished rejects
     * calls while it is true.
     */
    private boolean initializedWithError = false;
    /**
     * Chooses between the two query APIs. It starts true and is overwritten by each completed
     * connection set-up.
     */
    private boolean isProductDetailsFeatureSupported = true;
    /**
     * Released by onBillingSetupFinished; waitInitFinished blocks on it. After each disconnect it
     * is replaced with a fresh, closed latch.
     */
    private CountDownLatch initializedLatch = new CountDownLatch(1);

    /**
     * Capacitor calls load when it creates the plugin; the client is built here because it needs
     * the activity.
     */
    @Override public void load() {
        super.load();
        // This object is the purchases listener, so launched flows report to onPurchasesUpdated.
        // enablePendingPurchases lets purchases arrive in the PENDING state, which handlePurchase
        // handles.
        this.billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection is asynchronous; its outcome arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected, both implemented here.
        this.billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Releases every thread blocked in waitInitFinished, whatever the response code turns out
        // to be.
        initializedLatch.countDown(); // lock to wait for start up

        this.initializationResponseCode = billingResult.getResponseCode();
        logInfo("CapacitorInAppPurchase onBillingSetupFinished responseCode=" + initializationResponseCode);

        // A non-OK code makes later waitInitFinished calls reject with code 02. The numeric
        // response code goes into the message.
        if (this.initializationResponseCode != BillingClient.BillingResponseCode.OK) {
            initializedWithError = true;
        }

        // When PRODUCT_DETAILS is unsupported, requestProducts and buyProduct switch to the
        // SkuDetails API.
        BillingResult productDetailsFeatureResult = this.billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        isProductDetailsFeatureSupported = productDetailsFeatureResult.getResponseCode()==BillingClient.BillingResponseCode.OK;
        if (!isProductDetailsFeatureSupported) {
            logInfo("Feature ProductDetails not supported");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        logInfo("CapacitorInAppPurchase onBillingServiceDisconnected");
        // A new closed latch makes billing calls issued after the drop wait for the reconnection's
        // set-up, instead of passing straight through the old released latch.
        initializedLatch = new CountDownLatch(1); // lock for restart
        // Reconnects on every disconnect; each attempt ends in another onBillingSetupFinished or
        // onBillingServiceDisconnected.
        this.billingClient.startConnection(this); // always try to reconnect
    }

    /**
     * Waits up to three seconds on the set-up latch and reports whether the call has already been
     * rejected. A true result means the caller must return at once and must not resolve or reject
     * the call again.
     */
    private boolean waitInitFinished(PluginCall call) {
        try {
            initializedLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is reported with the timeout code 01.
            call.reject("Timeout while initializing billing client", BILLING_ERROR_CODE_TIMEOUT_WHILE_INITIALISING);
            return true;
        }

        // A set-up response code of 3, for example, produces the message "Error 3 while
        // initializing billing client" with code 02.
        if (initializedWithError) {
            call.reject("Error " + initializationResponseCode + " while initializing billing client",
                    BILLING_ERROR_CODE_WHILE_INITIALISING);
            return true;
        }
        return false;
    }

    /**
     * Returns `true` if the device is able to make payments.
     * @param call PluginCall
     */
    @PluginMethod()
    public void canMakePayments(PluginCall call) {
        // A rejected call returns here, so isReady below is read only once the wait has passed
        // without an error.
        if (waitInitFinished(call)) return;

        JSObject ret = new JSObject();
        // isReady reflects the current connection, so this can be false after a disconnect even
        // though an earlier set-up succeeded.
        ret.put("result", billingClient.isReady());
        call.resolve(ret);
    }

    /**
     * Setup the plugin.
     * This stores the productIds
     * @param call PluginCall
     */
    @PluginMethod()
    public void setup(PluginCall call) {
        Log.i("CapacitorInAppPurchase", "setup");
        // There is no billing wait here: setup only records ids, so it can run before the
        // connection is up.
        try {
            JSArray jsProductIds = call.getArray("productIds");
            // A missing productIds key rejects with 04. An empty array passes and registers
            // nothing.
            if (jsProductIds == null)
            {
                call.reject("Parameter productIds empty", BILLING_ERROR_CODE_PARAMETER_PRODUCT_IDS_EMPTY); return;
            }
            // Ids accumulate across setup calls, and duplicates collapse in the set; no shown code
            // removes ids.
            this.productIds.addAll(jsProductIds.toList());
        } catch (JSONException e) {
            // toList throws JSONException when the array cannot be converted; that case rejects
            // with 05.
            call.reject("Failing reading productIds", BILLING_ERROR_CODE_FAILING_READING_PRODUCT_IDS); return;
        }
        call.resolve();
    }

    /**
     * Request meta data for products from the billing client.
     * @param call PluginCall
     */
    @PluginMethod()
    public void requestProducts(PluginCall call) {
        Log.i("CapacitorInAppPurchase", "requestProducts");
        // setup must have run first, because both queries use only the ids registered there.
        if (waitInitFinished(call)) return;

        // Both branches resolve with a "products" array of entries with the same keys, so the web
        // side does not see which API was used.
        if (this.isProductDetailsFeatureSupported) {
            requestProductsDetails(call);
        } else {
            requestSkuProducts(call);
        }
    }

    private void requestProductsDetails(PluginCall call) {
        Log.i("CapacitorInAppPurchase", "requestProductsDetails");

        // Builds one query entry per registered id, each typed INAPP, so subscriptions are not
        // queried here.
        List<QueryProductDetailsParams.Product> productList = this.productIds.stream()
                .map(productId -> QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build())
                .collect(Collectors.toList());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, details) -> {
                    // Only a null list counts as failure. A returned list resolves, even an empty
                    // one, which gives an empty products array. sizeOfNullableList logs -1 here
                    // because details is null.
                    if (details==null) {
                        logError("CapacitorInAppPurchase queryProductDetailsAsync billingResult:" + billingResult.getResponseCode() + " details.size:" + sizeOfNullableList(details));
                        call.reject("Error " + billingResult.getResponseCode() + " while requesting products", BILLING_ERROR_CODE_WHILE_REQUESTING_PRODUCTS);
                        return;
                    }
                    // Process the result.
                    JSObject ret = new JSObject();
                    JSArray retProductsArray = new JSArray();
                    for (ProductDetails productDetails : details) {
                        logDebug("CapacitorInAppPurchase requestProducts, found productId " + productDetails.getProductId() + " " + productDetails.toString());
                        // keep product for later (buyProduct)
                        allProductDetails.put(productDetails.getProductId(), productDetails);
                        retProductsArray.put(productDetailToJSObject(productDetails));
                    }
                    ret.put("products", retProductsArray);

                    call.resolve(ret);
                }
        );
    }

    private void requestSkuProducts(PluginCall call) {
        Log.i("CapacitorInAppPurchase", "requestSkuProducts");
        // setSkusList takes a List, so the id set is copied into one; the order follows the set's
        // iteration.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(productIds))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> details) {
                        // Same rule as the ProductDetails path.
                        if (details==null) {
                            logError("CapacitorInAppPurchase onSkuDetailsResponse billingResult:" + billingResult.getResponseCode() + " details.size:" + sizeOfNullableList(details));
                            call.reject("Error " + billingResult.getResponseCode() + " while requesting products", BILLING_ERROR_CODE_WHILE_REQUESTING_PRODUCTS);
                            return;
                        }
                        // Process the result.
                        JSObject ret = new JSObject();
                        JSArray retProductsArray = new JSArray();
                        for (SkuDetails skuDetails : details) {
                            logDebug("CapacitorInAppPurchase requestProducts, found productId " + skuDetails.getSku());
                            // keep product for later (buyProduct)
                            allSkuDetails.put(skuDetails.getSku(), skuDetails);
                            retProductsArray.put(skuDetailToJSObject(skuDetails));
                        }
                        ret.put("products", retProductsArray);

                        call.resolve(ret);
                    }
                }
        );
    }

    /**
     * Request a product purchase.
     * @param call PluginCall
     */
    @PluginMethod()
    public void buyProduct(PluginCall call) {
        // Calls must come in order: setup registers the id, requestProducts caches its details,
        // then this launches the flow. Skipping a step rejects with 07 or 08.
        String productId = call.getString("productId");
        if (productId == null) {
            logError("buyProduct Parameter productId");
            call.reject("Parameter productId empty", BILLING_ERROR_CODE_PARAMETER_PRODUCT_ID_EMPTY); return;
        }
        // check if we have registered this product via setup
        if (!this.productIds.contains(productId)) {
            call.reject("No such productId", BILLING_ERROR_CODE_NO_SUCH_PRODUCT_ID); return;
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
        // Uses the same flag as requestProducts. If the flag changed at a reconnection after the
        // query, the matching cache may lack the id, and the call rejects with 08.
        if (this.isProductDetailsFeatureSupported) {
            // we should have its product details
            ProductDetails productDetails = allProductDetails.get(productId);
            if (productDetails == null) {
                call.reject("No details for productId", BILLING_ERROR_CODE_NO_DETAILS_FOR_PRODUCT_ID);
                return;
            }
            flowParams.setProductDetailsParamsList(
                    List.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    )
            );
        } else {
            // we should have its sku details
            SkuDetails skuDetails = allSkuDetails.get(productId);
            if (skuDetails == null) {
                call.reject("No details for productId", BILLING_ERROR_CODE_NO_DETAILS_FOR_PRODUCT_ID);
                return;
            }
            flowParams.setSkuDetails(skuDetails);
        }

        // keep track of latest purchase request
        this.currentPluginCall = call;
        this.currentBuyingProductId = productId;

        // The call was stored before launching because the outcome arrives later in
        // onPurchasesUpdated, which settles currentPluginCall. An OK result resolves nothing here.
        BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), flowParams.build());
        logInfo("CapacitorInAppPurchase buyProduct billingResult: " + billingResult.getResponseCode());
        // Any non-OK launch result, including ITEM_ALREADY_OWNED, rejects with 11 and the numeric
        // code in the message.
        if (!isOk(billingResult)) {
            // failure happened immediately when launching the billing flow
            this.currentPluginCall = null;
            call.reject("Purchase failed, errorcode:" + billingResult.getResponseCode(), BILLING_ERROR_CODE_PURCHASE_FAILED_WITH_ERRORCODE);
        }
    }

    private boolean isAlreadyOwned(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
    }

    private boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private boolean isOkOrAlreadyOwned(BillingResult billingResult) {
        return isOk(billingResult) || isAlreadyOwned(billingResult);
    }

    /**
     * Fetch a simple product purchase receipt.
     * @param call PluginCall
     */
    @PluginMethod()
    public void fetchReceipt(PluginCall call) {
        // receipt data is not implemented on android, an empty value is returned
        JSObject result = new JSObjectBuilder()
                .put("receiptData","")
                .build();
        // Resolves at once, without waiting for billing set-up, because no billing call is made.
        call.resolve(result);
    }

    /**
     * Request to restore all previous purchases
     * @param call PluginCall
     */
    @PluginMethod()
    public void restorePurchases(PluginCall call) {
        if (waitInitFinished(call)) return;

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Asks the client for owned INAPP purchases; the result arrives in the lambda below, which
        // settles the call.
        billingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, purchases) -> {
                    // Any non-OK code rejects with 14. The logged size is -1 when the purchases
                    // list is null.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        logError("CapacitorInAppPurchase restorePurchases queryPurchases:  billingResult:" + billingResult.getResponseCode() + " size:" + sizeOfNullableList(purchases));
                        call.reject("Error " + billingResult.getResponseCode() + " while restoring purchases", BILLING_ERROR_CODE_WHILE_RESTORING_PRODUCT);
                        return;
                    }
                    // Process the result.
                    JSArray retProductsArray = new JSArray();
                    for (Purchase purchase : purchases) {
                        // Pending and unspecified purchases are skipped, so restore lists only
                        // completed ones.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Purchases whose ids were not registered through setup are left out
                            // and not acknowledged, so setup should run before restoring.
                            if (this.purchaseContainsKnownProductId(purchase)) {
                                logDebug("CapacitorInAppPurchase restorePurchases add:" + this.getFirstKnownProductId(purchase));
                                retProductsArray.put(purchaseToJSObject(purchase));
                                // Restoring also acknowledges each listed purchase that is still
                                // unacknowledged, so purchases missed after buying get
                                // acknowledged here.
                                acknowledgeIfNeeded(purchase);
                            }
                        }
                    }

                    JSObject ret = new JSObject();
                    ret.put("restoredPurchases", retProductsArray);

                    call.resolve(ret);
                });
    }

    /**
     * Returns the first of the purchase's ids that was registered through setup, or a sentinel
     * string when there is none. purchaseToJSObject uses the result as the reported productId.
     */
    private String getFirstKnownProductId(Purchase purchase) {
        if (purchase==null) {
            logError("Error getFirstProductId: purchase is null");
            return "error_purchase_null";
        }
        // The purchase's list order decides the result. For products ["a","b"] with only "b"
        // registered the result is "b"; with both registered it is "a".
        List<String> products = purchase.getProducts();
        for (String productId : products) {
            if (this.productIds.contains(productId)) {
                return productId;
            }
        }
        // Reached only when no id matched. The two sentinels tell an empty product list apart from
        // a list of unregistered ids.
        if (products.size() == 0) {
            logError("Error getFirstProductId: getProducts returns empty list");
            return "error_purchase_products_empty";
        }
        return "error_unknown_product_id";
    }

    /**
     * Runs the same scan as getFirstKnownProductId but returns a boolean, and logs the purchase's
     * ids on a miss so restore can skip it.
     */
    private boolean purchaseContainsKnownProductId(Purchase purchase) {
        if (purchase==null) {
            logError("Error purchaseContainsKnownProductId: purchase is null");
            return false;
        }
        List<String> products = purchase.getProducts();
        for (String productId : products) {
            if (this.productIds.contains(productId)) {
                return true;
            }
        }
        logError(
            "Error purchaseContainsKnownProductId: unknown product id: " +
            "Products:"+String.join(",", purchase.getProducts())
        );
        return false;
    }

    /**
     * This handles the response from a purchase
     * if successful, grant purchase and acknowledge transaction
     * if failed, fail gracefully
     * @param billingResult BillingResult
     * @param purchases List<Purchase>
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // currentPluginCall can be null here when no buyProduct call is waiting, so each branch
        // checks it before settling.
        logInfo("CapacitorInAppPurchase onPurchasesUpdated billingResult: " + billingResult.getResponseCode() + " size:" + sizeOfNullableList(purchases));

        // An already-owned result rejects the waiting call with 10; when no call is waiting,
        // nothing is reported.
        if (this.isAlreadyOwned(billingResult)) {
            if (currentPluginCall != null) {
                // special case already bought
                currentPluginCall.reject("Product already owned", BILLING_ERROR_CODE_PRODUCT_ALREADY_OWNED);
            }
        } else if (this.isOk(billingResult) && purchases != null) {
            for (Purchase purchase : purchases) {
                // isSingleItemPurchase is true only for a list of exactly one. One PURCHASED item
                // resolves the waiting call; with two items, both go out as productPurchasedEvent.
                this.handlePurchase(currentPluginCall, purchase, purchases.size() == 1);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (currentPluginCall != null) {
                logError("user cancelled the request");
                currentPluginCall.reject("user cancelled the request", BILLING_ERROR_CODE_USER_CANCELED_THE_REQUEST);
            }
        } else {
            // Any remaining code rejects the waiting call with 11, or is only logged when no call
            // is waiting.
            if (currentPluginCall != null) {
                logError("CapacitorInAppPurchase onPurchasesUpdated failed with billingResult: " + billingResult.getResponseCode());
                currentPluginCall.reject("Purchase failed (errorCode = " + billingResult.getResponseCode() + ")", BILLING_ERROR_CODE_PURCHASE_FAILED_WITH_ERRORCODE);
            } else {
                logError("CapacitorInAppPurchase onPurchasesUpdated failed with billingResult: " + billingResult.getResponseCode());
            }
        }

        // Cleared after every update so a later update cannot settle a call that is already
        // settled; the next buyProduct sets it again.
        if (currentPluginCall != null) {
            currentPluginCall = null;
        }
    }

    /**
     * Returns -1 for null in log messages, which tells a missing list apart from an empty one (0).
     */
    int sizeOfNullableList(List<?> list) {
        return list != null ? list.size() : -1;
    }

    /**
     * Handles one purchase. A PURCHASED purchase is converted and then either resolves the call or
     * goes out as an event, and is acknowledged afterwards. A PENDING purchase rejects the waiting
     * call with 13. Any other state is neither reported nor acknowledged.
     */
    void handlePurchase(PluginCall call /* currentPluginCall */, Purchase purchase, boolean isSingleItemPurchase) {
        JSObject ret;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ret = purchaseToJSObject(purchase);

            // Resolves the call only for a single-item result with a waiting call, so one call
            // never receives several purchases.
            if (isSingleItemPurchase && call != null) {
                call.resolve(ret);
            } else {
                // several purchases or no pending call: report via event
                this.notifyListeners("productPurchasedEvent", ret);
            }
            // Acknowledges after reporting, whether the purchase was reported through the call or
            // through the event.
            acknowledgeIfNeeded(purchase);

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase is only logged and, when a call is waiting, rejected; it is not
            // acknowledged here.
            logInfo("CapacitorInAppPurchase handlePurchase purchase pending, purchase = " + purchase.toString());
            if (call != null) {
                call.reject("Purchase pending", BILLING_ERROR_CODE_PURCHASE_IS_PENDING);
            }
        }
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        // Purchases already acknowledged are skipped, so repeated restores send no duplicate
        // acknowledgements.
        if (purchase.isAcknowledged()) return;

        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Runs asynchronously, and a failure is only logged. A later restorePurchases tries again
        // while the purchase stays unacknowledged.
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK) {
                    logError("CapacitorInAppPurchase error acknoledgeing  billingResult:" + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * From SKUDetail to JSObject
     * @param skuDetails SKUDetail
     * @return JSObject from SKUDetail
     * */
    private JSObject skuDetailToJSObject(SkuDetails skuDetails) {
        // A null input gives a placeholder with empty strings and price 0, with the same keys as a
        // real entry.
        if (skuDetails==null) {
            return new JSObjectBuilder()
                    .put("productId", "")
                    .put("name", "")
                    .put("price", 0)
                    .put("localizedPrice", "")
                    .put("localizedIntroPrice", "")
                    .build();
        }
        // price is in micros, so a price of 1.99 becomes 1990000. localizedPrice is the store's
        // formatted string.
        JSObject product = new JSObjectBuilder()
                .put("productId", skuDetails.getSku())
                .put("name", skuDetails.getTitle())
                .put("price", skuDetails.getPriceAmountMicros())
                .put("localizedPrice", skuDetails.getPrice())
                .put("localizedIntroPrice", skuDetails.getIntroductoryPrice())
                .build();
        return product;
    }

    /**
     * From ProductDetails to JSObject
     * @param productDetail productDetail
     * @return JSObject from ProductDetail
     * */
    private JSObject productDetailToJSObject(ProductDetails productDetail) {
        // Reached from purchaseToJSObject when no ProductDetails is cached for the id, for example
        // a sentinel id or an id fetched on the SkuDetails path.
        if (productDetail==null) {
            return new JSObjectBuilder()
                    .put("productId", "")
                    .put("name", "")
                    .put("price", 0)
                    .put("localizedPrice", "")
                    .put("localizedIntroPrice", "")
                    .build();
        }
        // products with no simple purchase get placeholder prices
        if (productDetail.getOneTimePurchaseOfferDetails()==null) {
            // Keeps the id and title so the entry stays identifiable; price 0 and "???" mark the
            // unknown price.
            logError("productDetail has no oneTimePurchaseOfferDetails for productId " + productDetail.getProductId());
            return new JSObjectBuilder()
                    .put("productId", productDetail.getProductId())
                    .put("name", productDetail.getTitle())
                    .put("price", 0)
                    .put("localizedPrice", "???")
                    .put("localizedIntroPrice", "???")
                    .build();
        }
        // Both localized fields carry the same formatted one-time price, because only the one-time
        // offer is read.
        JSObject product = new JSObjectBuilder()
                .put("productId", productDetail.getProductId())
                .put("name", productDetail.getTitle())
                .put("price", productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros())
                .put("localizedPrice", productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice())
                .put("localizedIntroPrice", productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice())
                .build();
        return product;
    }

    private JSObject purchaseToJSObject(Purchase purchase) {
        // Looks only in allProductDetails, so on the SkuDetails path, or for a sentinel id, the
        // nested product is the empty placeholder.
        String productId = this.getFirstKnownProductId(purchase);
        ProductDetails productDetail = allProductDetails.get(productId);
        return new JSObjectBuilder()
                .put("productId", productId)
                .put("product", this.productDetailToJSObject(productDetail))
                .put("purchaseToken", purchase.getPurchaseToken())
                .put("orderId", purchase.getOrderId())
                .put("packageName", purchase.getPackageName())
                .put("purchaseState", purchase.getPurchaseState()) // 1=PURCHASED, 2=PENDING, 0=UNSPECIFIED_STATE
                .put("purchaseTime", purchase.getPurchaseTime()) // in milliseconds since epoch
                .put("signature", purchase.getSignature())
                .build();
    }

    /**
     * Sends the message to web listeners as logEvent with numeric level 1. logInfo uses 2 and
     * logError uses 4. These calls do not go through android.util.Log, unlike the Log.i calls
     * above.
     */
    private void logDebug(String message) {
        JSObject ret = new JSObjectBuilder()
                .put("level", 1)
                .put("message", message)
                .build();
        notifyListeners("logEvent", ret);
    }
    private void logInfo(String message)
    {
        JSObject ret = new JSObjectBuilder()
                .put("level", 2)
                .put("message", message)
                .build();
        notifyListeners("logEvent", ret);
    }
    public void logError(String message) {
        JSObject ret = new JSObjectBuilder()
                .put("level", 4)
                .put("message", message)
                .build();
        notifyListeners("logEvent", ret);
    }

}
