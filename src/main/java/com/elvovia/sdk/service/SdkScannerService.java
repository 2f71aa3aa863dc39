/*
 * Lets the page scan a QR code: scan keeps the page's CallbackHandler in scanCb and starts the
 * ZXing scanning activity under the service's request code, and onActivityResult answers that
 * handler with the scanned text and clears it. The host must route the scan's activity result here
 * and call init after the base setters, since init copies the activity and web view.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkScannerService extends AbstractSdkService {
    private static String TAG = "SdkScannerService";

    private Activity mActivity;
    private Context mContext;
    private WebView mWebview;
    private CallbackHandler scanCb;


    @Override
    public void init(Intent intent) {
        mContext = activity;
        mActivity = activity;
        mWebview = webview;
        Log.d(TAG, "scan init");
    }


    @Override
    public void handleMessage(String action, JSONObject params, CallbackHandler handler) {
        switch(action) {
            case "scan":
                scan(handler);
                break;
        }
    }

    @JavascriptInterface
    public String scan(CallbackHandler cb) {
        Log.d(TAG, "scan");
        scanCb = cb;

        // Uses the activity copied in init, locks the orientation and shows no prompt text.
        IntentIntegrator integrator = new IntentIntegrator(mActivity);
        integrator.setRequestCode(getIntentCode());
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
        // The reply comes later through onActivityResult, never through this return value.
        return null;
    }


    /**
     * Relies on scanCb from a preceding scan call; neither the request code nor the result code is
     * checked.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject jo = new JSONObject();

        try {
            if (data == null) {
                // putOpt skips null values, so with no result intent the page receives
                // {"type":"qr"}.
                jo.putOpt("data", null);
                jo.putOpt("type", "qr");
                scanCb.success(jo);
                scanCb = null;
                return true;
            }

            Log.d(TAG, "scan result:" + intentToString(data));
            // A missing "SCAN_RESULT" extra is null, so again only the type is sent.
            String result = data.getStringExtra("SCAN_RESULT");
            Log.d(TAG, "scan result:" + result);
            jo.putOpt("data", result);
            jo.putOpt("type", "qr");
        } catch (JSONException e) {
        }

        scanCb.success(jo);
        scanCb = null;

        return true;
    }

    /**
     * Copies position, altitude, accuracy and time from the location into a JSON object with
     * putOpt.
     */
    private JSONObject toJo(Location currentLocation) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.putOpt("latitude", currentLocation.getLatitude());
            jo.putOpt("longitude", currentLocation.getLongitude());
            jo.putOpt("altitude", currentLocation.getAltitude());
            jo.putOpt("accuracy", currentLocation.getAccuracy());
            jo.putOpt("time", currentLocation.getTime());
        } catch (JSONException e) {

        }

        return jo;

    }


    private boolean checkPermission() {
        return true;
    }

    @Override
    public String getJsName() {
        return "ScannerService";
    }


    @Override
    public void stop() {

    }
}
