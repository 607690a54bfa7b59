package com.ixtatec.autotheorie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app as its web side does: starts MainActivity, posts messages to the
 * "androidBridge" interface and reads every window.Capacitor.fromNative(...) reply, in order.
 */
public final class WebSide {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    public final WebView webView;
    private final List<JSONObject> replies = new ArrayList<>();
    private int lastCallbackId;

    private WebSide(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    /** A device has a WebView package; Robolectric's must be given before the bridge starts. */
    public static WebSide start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Posts one message and runs the plugin thread and the main looper; returns its callbackId. */
    public String send(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "cb" + (++lastCallbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!mainLooper.isIdle()) {
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last && script.startsWith(REPLY_PREFIX)) {
                replies.add(new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1)));
            }
            last = script;
        }
        return callbackId;
    }

    /** Every reply sent to this callbackId so far, in order. */
    public List<JSONObject> repliesTo(String callbackId) {
        return replies.stream().filter(reply -> callbackId.equals(reply.optString("callbackId")))
                .collect(Collectors.toList());
    }

    /** The one reply to a call. */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        List<JSONObject> answers = repliesTo(send(pluginId, methodName, options));
        assertTrue("one reply, got " + answers, answers.size() == 1);
        return answers.get(0);
    }

    /** Adds a listener as the web side does; its events are the replies to the returned id. */
    public String listen(String pluginId, String eventName) throws Exception {
        return send(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    public static JSONObject data(JSONObject reply) throws JSONException {
        assertTrue("resolved: " + reply, reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** The error object of a rejected reply: message and code. */
    public static JSONObject error(JSONObject reply) throws JSONException {
        assertTrue("rejected: " + reply, !reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }
}
