/*
 * Exercises the CapacitorInAppPurchase plugin end to end: each test starts MainActivity through
 * WebSide, posts plugin calls as JSON messages and checks either the resolved data or the
 * two-digit code of the rejection. The billing side is the BillingClient stub, whose state is
 * static. Each test first gets a store of three products, a, b and c, while setup registers only a
 * and b. The test then picks the store's answers before the call that reads them: the next billing
 * flow outcome, the held purchases, a failing query or a missing feature. Purchases come from
 * purchase(), so every field can be predicted from its token.
 */
package ch.obdero.inapp;

import static com.ixtatec.autotheorie.WebSide.data;
import static com.ixtatec.autotheorie.WebSide.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.ixtatec.autotheorie.WebSide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorInAppPurchaseTest {
    /**
     * The pluginId of every message; MainActivityTest looks the plugin up under this same name.
     */
    private static final String PLUGIN = "CapacitorInAppPurchase";

    @Before
    public void storeAnswersUnpaid() {
        // The stub keeps its catalogue, held purchases and outcomes in static fields that outlive
        // a test, so each test starts from the unpaid store again.
        BillingClient.reset();
        // Prices are in micros: 1990000 micros is 1.99, matching the formatted "CHF 1.99".
        BillingClient.addProduct("a", "Theory A", 1990000L, "CHF 1.99");
        BillingClient.addProduct("b", "Theory B", 4990000L, "CHF 4.99");
        BillingClient.addProduct("c", "Theory C", 990000L, "CHF 0.99");
    }

    /**
     * Every field derives from the token, e.g. token "t1" gives orderId "GPA.t1" and signature
     * "signature-t1", which is what the purchase assertions compare against.
     */
    private static Purchase purchase(String token, int state, boolean acknowledged, String... products) {
        return new Purchase("GPA." + token, "com.ixtatec.autotheorie", 1765000000000L, state, token,
                "signature-" + token, acknowledged, products);
    }

    /** Starts the app and registers a and b. */
    private static WebSide startWithSetup() throws Exception {
        WebSide web = WebSide.start();
        // call asserts exactly one reply; success true means setup resolved.
        assertTrue(web.call(PLUGIN, "setup", "{\"productIds\":[\"a\",\"b\"]}").getBoolean("success"));
        return web;
    }

    private static List<String> productIds(JSONArray products) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            ids.add(products.getJSONObject(i).getString("productId"));
        }
        // Sorting by natural order makes the comparison independent of the order in which the
        // plugin lists products.
        ids.sort(null);
        return ids;
    }

    private static void assertProduct(JSONArray products, String productId, String name, long price,
            String localizedPrice, String localizedIntroPrice) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("productId").equals(productId)) {
                assertEquals(name, product.getString("name"));
                assertEquals(price, product.getLong("price"));
                assertEquals(localizedPrice, product.getString("localizedPrice"));
                assertEquals(localizedIntroPrice, product.getString("localizedIntroPrice"));
                return;
            }
        }
        // Reached only when no entry has the id; the message shows the whole array.
        throw new AssertionError(productId + " not in " + products);
    }

    private static JSONObject requestProducts(WebSide web) throws Exception {
        return web.call(PLUGIN, "requestProducts", "{}");
    }

    private static JSONObject buy(WebSide web, String productId) throws Exception {
        return web.call(PLUGIN, "buyProduct", "{\"productId\":\"" + productId + "\"}");
    }

    @Test
    public void canMakePaymentsWhenTheBillingClientIsReady() throws Exception {
        // No setup call is needed: the stub's default setup code is OK, so the plugin's billing
        // connection is ready.
        assertTrue(data(WebSide.start().call(PLUGIN, "canMakePayments", "{}")).getBoolean("result"));
    }

    @Test
    public void failedBillingSetupRejectsWith02() throws Exception {
        // Set before start, because startConnection copies the static setup code at the moment it
        // is called.
        BillingClient.setSetupResponseCode(BillingResponseCode.BILLING_UNAVAILABLE);
        JSONObject reply = WebSide.start().call(PLUGIN, "canMakePayments", "{}");
        assertEquals("02", error(reply).getString("code"));
    }

    @Test
    public void setupAddsUpProductIdsAndNeedsThem() throws Exception {
        WebSide web = startWithSetup();
        // Setup adds to the registered ids instead of replacing them, and b, given twice, is
        // listed once: a, b, c.
        web.call(PLUGIN, "setup", "{\"productIds\":[\"b\",\"c\"]}");
        assertEquals(List.of("a", "b", "c"), productIds(data(requestProducts(web)).getJSONArray("products")));
        // Setup without productIds rejects with 04.
        assertEquals("04", error(web.call(PLUGIN, "setup", "{}")).getString("code"));
    }

    @Test
    public void requestProductsGivesProductDetailsAnd06WithoutAList() throws Exception {
        WebSide web = startWithSetup();
        JSONArray products = data(requestProducts(web)).getJSONArray("products");
        assertEquals(List.of("a", "b"), productIds(products));
        // On the product-details path the intro price equals the regular price; the SKU path below
        // gives "" instead.
        assertProduct(products, "b", "Theory B", 4990000L, "CHF 4.99", "CHF 4.99");

        // A non-OK query code makes the stub pass ERROR and a null product list, which the plugin
        // rejects with 06.
        BillingClient.setQueryResponseCode(BillingResponseCode.ERROR);
        assertEquals("06", error(requestProducts(web)).getString("code"));
    }

    @Test
    public void withoutProductDetailsFeatureTheSkuPathServesProductsAndPurchases() throws Exception {
        // With this feature unsupported, isFeatureSupported answers FEATURE_NOT_SUPPORTED; the
        // test expects products and purchases to still work, over querySkuDetailsAsync.
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        WebSide web = startWithSetup();
        // No requestProducts has run yet, so the plugin holds no details for a and rejects with
        // 08.
        assertEquals("08", error(buy(web, "a")).getString("code"));
        JSONArray products = data(requestProducts(web)).getJSONArray("products");
        assertEquals(List.of("a", "b"), productIds(products));
        assertProduct(products, "a", "Theory A", 1990000L, "CHF 1.99", "");

        BillingClient.setNextFlowOutcome(BillingResponseCode.OK, purchase("t1", PurchaseState.PURCHASED, false, "a"));
        JSONObject bought = data(buy(web, "a"));
        assertEquals("a", bought.getString("productId"));
        // On the SKU path the product object in the bought reply carries an empty productId, while
        // the top-level productId is still a.
        assertEquals("", bought.getJSONObject("product").getString("productId"));

        BillingClient.setQueryResponseCode(BillingResponseCode.ERROR);
        assertEquals("06", error(requestProducts(web)).getString("code"));
    }

    @Test
    public void buyProductRejectsWhatItCannotBuy() throws Exception {
        WebSide web = startWithSetup();
        // Three rejections in turn: no productId gives 03; c is in the store but was never
        // registered by setup, giving 07; a is registered but its details were never requested,
        // giving 08.
        assertEquals("03", error(web.call(PLUGIN, "buyProduct", "{}")).getString("code"));
        assertEquals("07", error(buy(web, "c")).getString("code"));
        assertEquals("08", error(buy(web, "a")).getString("code"));
    }

    @Test
    public void buyProductResolvesWithThePurchaseAndAcknowledgesIt() throws Exception {
        WebSide web = startWithSetup();
        // Fetches details for a and b first; without this, buying b rejects with 08.
        requestProducts(web);
        Purchase purchase = purchase("t1", PurchaseState.PURCHASED, false, "b");
        BillingClient.setNextFlowOutcome(BillingResponseCode.OK, purchase);
        JSONObject bought = data(buy(web, "b"));
        assertEquals("b", bought.getString("productId"));
        assertEquals("Theory B", bought.getJSONObject("product").getString("name"));
        assertEquals("t1", bought.getString("purchaseToken"));
        assertEquals("GPA.t1", bought.getString("orderId"));
        assertEquals("com.ixtatec.autotheorie", bought.getString("packageName"));
        assertEquals(PurchaseState.PURCHASED, bought.getInt("purchaseState"));
        assertEquals(1765000000000L, bought.getLong("purchaseTime"));
        assertEquals("signature-t1", bought.getString("signature"));
        // The stub holds OK flow purchases, so the plugin's acknowledgement finds token t1 and
        // marks this same object acknowledged.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void buyProductRejectsEachUnpaidOutcome() throws Exception {
        WebSide web = startWithSetup();
        requestProducts(web);
        // With no outcome set, the stub's flow ends with USER_CANCELED, which the plugin rejects
        // with 12.
        assertEquals("12", error(buy(web, "a")).getString("code"));

        // Each outcome applies to one flow only: launchBillingFlow falls back to USER_CANCELED
        // afterwards, so the outcome is set again before every buy.
        BillingClient.setNextFlowOutcome(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals("10", error(buy(web, "a")).getString("code"));

        Purchase pending = purchase("t2", PurchaseState.PENDING, false, "a");
        BillingClient.setNextFlowOutcome(BillingResponseCode.OK, pending);
        // A pending purchase rejects with 13 and is left unacknowledged.
        assertEquals("13", error(buy(web, "a")).getString("code"));
        assertFalse(pending.isAcknowledged());

        BillingClient.setNextFlowOutcome(BillingResponseCode.ERROR);
        assertEquals("11", error(buy(web, "a")).getString("code"));
    }

    @Test
    public void severalPurchasesGoOutAsProductPurchasedEvents() throws Exception {
        WebSide web = startWithSetup();
        requestProducts(web);
        // The listener is registered before the buy, so both events are recorded under its
        // callbackId.
        String events = web.listen(PLUGIN, "productPurchasedEvent");
        BillingClient.setNextFlowOutcome(BillingResponseCode.OK,
                purchase("t1", PurchaseState.PURCHASED, false, "a"), purchase("t2", PurchaseState.PURCHASED, false, "b"));
        // send rather than call: call demands exactly one reply to the buy itself, which this test
        // does not check.
        web.send(PLUGIN, "buyProduct", "{\"productId\":\"a\"}");
        List<JSONObject> purchased = web.repliesTo(events);
        // One event per purchase, in the order the flow returned them.
        assertEquals(2, purchased.size());
        assertEquals("t1", data(purchased.get(0)).getString("purchaseToken"));
        assertEquals("t2", data(purchased.get(1)).getString("purchaseToken"));
    }

    @Test
    public void restorePurchasesKeepsPurchasedKnownProductsAndAcknowledgesOnce() throws Exception {
        Purchase unacknowledged = purchase("t1", PurchaseState.PURCHASED, false, "a");
        // Held before start: t1 is purchased but unacknowledged (a), t2 is already acknowledged
        // (b), t3 is pending (a), and t4 is for c, which is not registered; only t1 and t2 should
        // be restored.
        BillingClient.holdPurchase(unacknowledged);
        BillingClient.holdPurchase(purchase("t2", PurchaseState.PURCHASED, true, "b"));
        BillingClient.holdPurchase(purchase("t3", PurchaseState.PENDING, false, "a"));
        BillingClient.holdPurchase(purchase("t4", PurchaseState.PURCHASED, false, "c"));
        WebSide web = startWithSetup();
        String logs = web.listen(PLUGIN, "logEvent");

        JSONArray restored = data(web.call(PLUGIN, "restorePurchases", "{}")).getJSONArray("restoredPurchases");
        assertEquals(2, restored.length());
        assertEquals("t1", restored.getJSONObject(0).getString("purchaseToken"));
        assertEquals("t2", restored.getJSONObject(1).getString("purchaseToken"));
        // Only t1 needed acknowledging. Acknowledging t2 again would give DEVELOPER_ERROR from the
        // stub.
        assertTrue(unacknowledged.isAcknowledged());
        for (JSONObject log : web.repliesTo(logs)) {
            // Every log event is checked; the log's JSON is the failure message.
            assertFalse(log.toString(), data(log).getString("message").contains("acknoledgeing"));
        }

        BillingClient.setQueryResponseCode(BillingResponseCode.ERROR);
        // A failing purchases query rejects restore with 14.
        assertEquals("14", error(web.call(PLUGIN, "restorePurchases", "{}")).getString("code"));
    }

    @Test
    public void logLinesReachTheWebSideAsLogEvents() throws Exception {
        WebSide web = startWithSetup();
        // The listener comes after setup, so the expected lines are from requestProducts and the
        // buy.
        String logs = web.listen(PLUGIN, "logEvent");
        requestProducts(web);
        buy(web, "a");
        List<String> levelAndMessage = new ArrayList<>();
        for (JSONObject log : web.repliesTo(logs)) {
            // Each entry reads level, space, message, e.g. "2 CapacitorInAppPurchase buyProduct
            // billingResult: 0".
            levelAndMessage.add(data(log).getInt("level") + " " + data(log).getString("message"));
        }
        // A prefix match, since the message goes on after the product id.
        assertTrue(levelAndMessage.toString(), levelAndMessage.stream().anyMatch(l -> l.startsWith("1 CapacitorInAppPurchase requestProducts, found productId a")));
        // 0 is OK, the result the stub's launchBillingFlow itself returns, even though the flow
        // then ends cancelled, as the next line expects.
        assertTrue(levelAndMessage.contains("2 CapacitorInAppPurchase buyProduct billingResult: 0"));
        assertTrue(levelAndMessage.contains("4 user cancelled the request"));
    }
}
