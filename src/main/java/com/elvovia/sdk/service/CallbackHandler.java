/*
 * Carries one request's reply target, the web view and the page's callback function name, and
 * turns a result into a javascript: URL calling that function. Each result method logs, skips the
 * call if the view or name is unusable, and posts the load to the view's thread, as WebView must
 * be driven from the UI thread while results may arrive on the JavaScript bridge thread or in task
 * listeners.
 */
package com.elvovia.sdk.service;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.regex.Pattern;

public class CallbackHandler {

    private static String TAG = "SdkCallback";
    private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    private WebView webview;
    private String callback;

    public CallbackHandler() {

    }

    public void setWebView(WebView wb) {
        webview = wb;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    private static boolean isFunctionName(String name) {
        return name != null && FUNCTION_NAME.matcher(name).matches();
    }

    public void success(JSONObject result) {
        Log.d(TAG, result + "");

        // The JSON is passed as a string literal, so the page receives text to parse; a null
        // result arrives as the string "null".
        if (webview == null || !isFunctionName(callback)) {
            return;
        }

        // pass the JSON as a properly escaped JS string literal
        String js = "javascript:" + callback + "(" + JSONObject.quote(String.valueOf(result)) + ");";

        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(js);
            }
        });
    }

    public void success(String result) {
        Log.d(TAG, result + "");

        if (webview == null || !isFunctionName(callback)) {
            return;
        }

        // Inserted unquoted, so the caller must pass a valid JavaScript expression, for example an
        // already quoted JSON string.
        String js = "javascript:" + callback + "(" + result + ");";

        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(js);
            }
        });
    }

    public void fail(JSONObject result) {
        Log.d(TAG, result + "");

        // Builds exactly the same call as success(JSONObject), so the page can tell a failure from
        // a success only by the payload.
        if (webview == null || !isFunctionName(callback)) {
            return;
        }

        // pass the JSON as a properly escaped JS string literal
        String js = "javascript:" + callback + "(" + JSONObject.quote(String.valueOf(result)) + ");";

        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(js);
            }
        });
    }
}
