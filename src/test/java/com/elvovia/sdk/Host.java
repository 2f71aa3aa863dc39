package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts HostActivity and talks to the plugin as JavaScript does: calls go in through the
 * androidBridge interface's postMessage, answers and events come back as the
 * window.Capacitor.fromNative(...) scripts the bridge evaluates on its WebView.
 */
public class Host {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    /**
     * Fields initialize in order, so the activity exists before its bridge's WebView is read. Each
     * Host builds its own activity.
     */
    public final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    public final WebView webView = activity.getBridge().getWebView();
    private final ShadowWebView shadowWebView = shadowOf(webView);
    /**
     * Posting to this interface is what the page's JavaScript does.
     */
    private final MessageHandler bridge = (MessageHandler) shadowWebView.getJavascriptInterface("androidBridge");
    private int callbackId;
    private String lastAnswer;

    /** Sends a plugin call of ElvoviaSdk; returns its callback id. */
    public String call(String methodName, JSONObject options) throws Exception {
        return send(new JSONObject().put("methodName", methodName).put("options", options));
    }

    /** Sends ElvoviaSdk.invoke for a service's method. */
    public String invoke(String service, String method, JSONObject params) throws Exception {
        // A null params leaves the key out, since JSONObject.put with null removes it.
        return call("invoke", new JSONObject().put("service", service).put("method", method).put("params", params));
    }

    /** Sends a plugin call as JavaScript does, filling in what the call leaves out. */
    public String send(JSONObject message) throws Exception {
        if (!message.has("callbackId")) {
            // Ids count from 1 per Host; a message that brings its own id keeps it.
            message.put("callbackId", String.valueOf(++callbackId));
        }
        // optString keeps a given pluginId and otherwise addresses ElvoviaSdk.
        message.put("type", "message").put("pluginId", message.optString("pluginId", "ElvoviaSdk"));
        bridge.postMessage(message.toString());
        return message.getString("callbackId");
    }

    /** The bridge's next answer or event, or null when none comes within the time given. */
    public JSONObject answer(long millis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        do {
            while (!main.isIdle()) {
                // Tasks run one at a time, so each evaluated script is seen before the next one
                // replaces it.
                main.runOneTask();
                // one task evaluates one answer, each a new string: compared by identity
                String js = shadowWebView.getLastEvaluatedJavascript();
                if (js != lastAnswer && js != null && js.startsWith(ANSWER)) {
                    lastAnswer = js;
                    // Cuts the prefix and the final parenthesis:
                    // "window.Capacitor.fromNative({...})" yields "{...}".
                    return new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
                }
            }
            // Plugin calls run off the main thread, so their answers may be posted to the main
            // looper later.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits until the plugin has run the calls sent so far, then runs what they posted. */
    public void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The bridge runs its tasks in order, so the latch falls only after the calls sent before
        // it.
        activity.getBridge().execute(done::countDown);
        // After five seconds it goes on even if the latch has not fallen.
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the bridge's next answer (empty without data), which must come. */
    public JSONObject answer() throws Exception {
        JSONObject answer = answer(5000);
        if (answer == null) {
            throw new AssertionError("the bridge did not answer");
        }
        // A failed answer yields its error data rather than data.
        JSONObject data = answer.optJSONObject(answer.getBoolean("success") ? "data" : "error");
        return data == null ? new JSONObject() : data;
    }
}
