/*
 * Checks that starting MainActivity registers both plugins with the Capacitor bridge and loads the
 * app URL into the WebView, then that one call to each plugin resolves. fetchReceipt resolves with
 * an empty receiptData.
 */
package com.ixtatec.autotheorie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPluginsAndLoadsThePage() throws Exception {
        WebSide web = WebSide.start();
        Bridge bridge = web.activity.getBridge();
        assertNotNull(bridge.getPlugin("CapacitorInAppPurchase").getInstance());
        assertNotNull(bridge.getPlugin("CapacitorRateApp").getInstance());
        // A prefix match, since the loaded URL may go on past the app URL.
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith(bridge.getAppUrl()));

        assertEquals("", WebSide.data(web.call("CapacitorInAppPurchase", "fetchReceipt", "{}")).getString("receiptData"));
        assertTrue(web.call("CapacitorRateApp", "openAppstoreForPremiumVersion", "{}").getBoolean("success"));
    }
}
