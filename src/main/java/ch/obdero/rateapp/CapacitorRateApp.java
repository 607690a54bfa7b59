/*
 * Exposes three calls to the web layer of a Capacitor app: open the store listing of a fixed
 * package, run the in-app review flow, and capture the web view as a downscaled JPEG. Each plugin
 * method receives a PluginCall and must settle it with resolve or reject, often from asynchronous
 * listeners. The store opener relies on findPlaystore to choose between the Play Store app and a
 * browser URL. The screenshot path runs capture, then resize, then convertBitmapToBase64, and that
 * last step settles the call.
 */
package ch.obdero.rateapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ch.obdero.util.JSObjectBuilder;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The web side reaches these methods through the plugin under this name.
 */
@CapacitorPlugin(name = "CapacitorRateApp")
public class CapacitorRateApp extends Plugin {

    @PluginMethod
    public void openAppstoreForPremiumVersion(final PluginCall call) {
        // The call resolves right after the activity is started, without waiting to learn whether
        // the user reached the store.
        Intent playStoreIntent = findPlaystore("com.example.premiumapp");
        getContext().startActivity(playStoreIntent);
        call.resolve();
    }

    @PluginMethod
    public void requestReview(final PluginCall call) {
        final AppCompatActivity activity = getActivity();
        // The manager is bound to the current activity, and requestReviewFlow first fetches the
        // ReviewInfo that launching the review dialog requires.
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // On failure both this listener and the complete listener below run; only this one
        // rejects, so the call is settled once.
        request.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                ex.printStackTrace();
                call.reject("Request review failed", ex);
            }
        });
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                // Launching needs the ReviewInfo from the first task, so the second flow is
                // chained only after that task succeeds.
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The flow has finished; the success and failure listeners settle the call.
                            Log.i("RateApp", "Request review flow finished");
                        }
                    });
                    // Resolution waits on the launched flow, not on the info request, so the web
                    // side hears back only once the review flow itself has completed.
                    flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            call.resolve();
                        }
                    });
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception ex) {
                            ex.printStackTrace();
                            call.reject("Request review flow Failed", ex);
                        }
                    });
                } else {
                    // The review info request failed; the failure listener above has rejected the call.
                }
            }
        });
    }

    @PluginMethod
    public void takeScreenshot(final PluginCall call) {
        // Both the bridge and its web view must exist; if either is missing, control falls through
        // to the rejection below.
        if (this.bridge != null) {
            WebView webView = this.bridge.getWebView();
            if (webView != null) {
                Bitmap fullimage = Screenshot.takescreenshot(webView);
                // The capture is fitted inside 300 by 400 keeping its aspect ratio, while the
                // full-size dimensions are still reported so callers can relate the thumbnail to
                // the original.
                Bitmap image = resize(fullimage,300,400);
                convertBitmapToBase64(image, fullimage.getWidth(), fullimage.getHeight(), call);
                // Returning here skips the rejection below, since convertBitmapToBase64 settles
                // the call.
                return;
            }
        }
        call.reject("Error bridge or webview is null");
    }

    private Intent findPlaystore(final String packagename) {
        // Any installed store app may claim the market scheme, so the loop below narrows the
        // matches to the Play Store package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packagename));
        List<ResolveInfo> availableApps = getContext().getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : availableApps) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                // Pinning the component opens the Play Store directly instead of a chooser;
                // NEW_TASK lets it start from a non-activity context and CLEAR_TOP removes
                // anything above an existing store activity.
                ComponentName playStoreComponentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(playStoreComponentName);
                return intent;
            }
        }
        // Playstore app not found so use webbrowser instead
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename));
    }

    private void convertBitmapToBase64(Bitmap bitmap, final int originalwidth, final int originalheight, final PluginCall call) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Quality 70 trades detail for size, and NO_WRAP keeps the Base64 text on one line so
            // it fits straight into the JSON field.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)) {
                byte[] byteArray = baos.toByteArray();
                byte[] base64Data = Base64.encode(byteArray, Base64.NO_WRAP);
                String jpg = new String(base64Data);
                call.success(new JSObjectBuilder().put("originalWidth", originalwidth).put("originalHeight", originalheight).put("image", jpg).build());
            }
        } catch (Exception ex) {
            // Any exception during compression or encoding rejects the call with its message.
            call.reject("Error ", ex.getLocalizedMessage());
        }
    }
    private Bitmap resize(Bitmap image, int maxWidth, int maxHeight){
        // Calculates the new height and width depending on preferred max
        float bitmapRatio = (float) image.getWidth() / image.getHeight();
        float maxRatio = (float) maxWidth / maxHeight;
        int finalWidth = maxWidth, finalHeight = maxHeight;
        // When the box is relatively wider than the image, height is the limit and width is
        // scaled, otherwise width is the limit. Example: 1080x1920 gives ratio 0.5625, below 0.75,
        // so width becomes (int)(400*0.5625)=225 and height stays 400; 1920x1080 gives 1.78, so
        // height becomes (int)(300/1.78)=168 and width stays 300.
        if (maxRatio > bitmapRatio) {
            finalWidth = (int) (maxHeight * bitmapRatio);
        } else {
            finalHeight = (int) (maxWidth / bitmapRatio);
        }
        // Passing true enables filtering, which smooths the downscaled image.
        return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
    }
}
