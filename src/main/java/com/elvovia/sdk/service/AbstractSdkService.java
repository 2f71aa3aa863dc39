/*
 * Base for native services a WebView page can call: the page posts a JSON message to postMessage,
 * which reads the method name and optional callback name, wraps them in a CallbackHandler and
 * hands the message to the subclass's handleMessage. The host must give each service its activity,
 * web view and request code through the setters before calling init, since subclasses read those
 * fields there. Results go back to the page as calls to a named JavaScript function.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.regex.Pattern;

public abstract class AbstractSdkService {
    private static String TAG = "SdkAbstractSdkService";
    /**
     * Accepts only dotted identifiers, e.g. "app.onResult" matches while "alert(1)" does not, so
     * the name can be spliced into a javascript: URL as code.
     */
    private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    protected Activity activity;
    protected AppCompatActivity appCompatActivity;
    protected WebView webview;
    /**
     * Request code used when a service starts another activity; the host routes that activity's
     * result back to onActivityResult.
     */
    private int intentCode;

    public abstract String getJsName();

    public abstract void init(Intent data);
    public abstract void handleMessage(String action, JSONObject params, CallbackHandler handler);

    public void setIntentCode(int code) {
        intentCode = code;
    }

    public int getIntentCode() {
        return intentCode;
    }

    public void setAppCompatActivity(AppCompatActivity act) {
        this.appCompatActivity = act;
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    public void setWebView(WebView wb) {
        this.webview = wb;
    }

    public abstract void stop();

    /**
     * Returns false by default to tell the host the result was not handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void destroy() {
    }

    /**
     * Builds a one-line log text; null gives an empty string, and without extras the text ends
     * after "extras: ".
     */
    public static String intentToString(Intent data) {
        if (data == null) {
            return "";
        }

        StringBuilder str = new StringBuilder("action: ");
        str.append(data.getAction());
        str.append(" data: ");
        str.append(data.getDataString());
        str.append(" extras: ");
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return str.toString();
        }
        Set<String> extras = bundle.keySet();

        for (String key : extras) {
            str.append(key);
            str.append("=");
            str.append(bundle.get(key));
            str.append(" ");
        }

        return str.toString();
    }

    /**
     * Unlike CallbackHandler, loads the script directly on the calling thread, and does nothing
     * for a missing or invalid function name.
     */
    protected void callback(WebView webview, String callback, JSONObject result) {
        if (callback == null || !FUNCTION_NAME.matcher(callback).matches()) {
            return;
        }
        // pass the JSON as a properly escaped JS string literal
        webview.loadUrl("javascript:" + callback + "(" + JSONObject.quote(String.valueOf(result)) + ");");
    }

    @JavascriptInterface
    public void postMessage(String data) {
        Log.d(TAG, "postMessage:" + data);

        // A message without "_method" throws JSONException here and is only logged, so nothing is
        // dispatched; a missing "_callback" leaves the handler without a name and its results are
        // dropped.
        try {
            JSONObject jo = new JSONObject(data);
            CallbackHandler cb = new CallbackHandler();
            String action = jo.getString("_method");
            cb.setCallback(jo.optString("_callback", null));
            cb.setWebView(webview);
            handleMessage(action, jo, cb);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
