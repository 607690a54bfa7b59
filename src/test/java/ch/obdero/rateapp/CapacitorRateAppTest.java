/*
 * Exercises the CapacitorRateApp plugin through WebSide on Robolectric: opening the store page,
 * requesting a review and capturing the WebView. Store tests read the next intent the activity
 * started from its shadow. The screenshot test sizes the WebView by hand and decodes the base64
 * JPEG reply to check its dimensions.
 */
package ch.obdero.rateapp;

import static com.ixtatec.autotheorie.WebSide.data;
import static com.ixtatec.autotheorie.WebSide.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.ixtatec.autotheorie.WebSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorRateAppTest {
    private static final String PLUGIN = "CapacitorRateApp";
    /**
     * The exact intent the package manager is taught to resolve below; the store intent's data
     * must equal it.
     */
    private static final String MARKET_PAGE = "market://details?id=com.example.premiumapp";

    @Test
    public void openAppstoreUsesThePlayStoreAppElseTheBrowser() throws Exception {
        WebSide web = WebSide.start();
        // No app resolves the market URI yet, so the plugin falls back to the https store page in
        // a browser.
        assertTrue(web.call(PLUGIN, "openAppstoreForPremiumVersion", "{}").getBoolean("success"));
        Intent browser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.premiumapp", browser.getDataString());

        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        playStore.activityInfo.applicationInfo = new ApplicationInfo();
        playStore.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers the store component for exactly ACTION_VIEW on MARKET_PAGE; after this the
        // plugin targets that component directly.
        shadowOf(web.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_PAGE)), playStore);
        assertTrue(web.call(PLUGIN, "openAppstoreForPremiumVersion", "{}").getBoolean("success"));
        Intent store = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), store.getComponent());
        assertEquals(MARKET_PAGE, store.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking checks that these three flags are set and allows any others.
        assertEquals(flags, store.getFlags() & flags);
    }

    @Test
    public void requestReviewRejectsWithoutThePlayStoreApp() throws Exception {
        WebSide web = WebSide.start();
        // One rejection: the call is settled once.
        assertEquals("Request review failed", error(web.call(PLUGIN, "requestReview", "{}")).getString("message"));
    }

    @Test
    public void takeScreenshotScalesTheWebViewIntoThreeHundredByFourHundred() throws Exception {
        WebSide web = WebSide.start();
        // Each row is width, height, expected scaled width, expected scaled height. The image fits
        // within 300x400 and keeps its aspect: 1920x1080 scales by min(300/1920, 400/1080) =
        // 0.15625 to 300x168.75, giving 168; 600x1200 scales by 1/3 to 200x400.
        int[][] sizeAndScaled = {{1920, 1080, 300, 168}, {600, 1200, 200, 400}};
        for (int[] size : sizeAndScaled) {
            // Robolectric keeps a WebView at 0x0: give it the size that a device's layout gives.
            web.webView.setRight(size[0]);
            web.webView.setBottom(size[1]);
            JSONObject shot = data(web.call(PLUGIN, "takeScreenshot", "{}"));
            assertEquals(size[0], shot.getInt("originalWidth"));
            assertEquals(size[1], shot.getInt("originalHeight"));
            byte[] jpeg = Base64.decode(shot.getString("image"), Base64.NO_WRAP);
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(size[2], image.getWidth());
            assertEquals(size[3], image.getHeight());
        }
    }
}
