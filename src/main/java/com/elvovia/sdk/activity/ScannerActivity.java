/*
 * Starts a ZXing barcode scan as soon as it is created and acts on the result in one of two modes,
 * chosen by the "ModeScanDecode" extra. In the default mode a scanned value beginning with "http"
 * is opened through OrderPlace.openUrl with the same options passed on. In decode mode the scanned
 * text is sent back to the caller as the "scanDecode" result extra. The request code given to the
 * scan is what onActivityResult uses to tell the two modes apart.
 */
package com.elvovia.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvovia.sdk.OrderPlace;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class starts the scanning activity when executed and either opens
 * the scanned URL or returns the decoded text to the caller.
 */
public class ScannerActivity extends Activity {
    private static String TAG = "SdkScannerActivity";
    private JSONObject options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String strParams = intent.getStringExtra("options");
        // The options are kept only to pass on to OrderPlace.openUrl; invalid JSON leaves them
        // null.
        if (strParams != null) try {
            options = new JSONObject(strParams);
        } catch (JSONException e) {
            Log.e(TAG, "INVALID JSON OPTIONS");
        }

        boolean modeScanDecode = intent.getBooleanExtra("ModeScanDecode", false);
        if (modeScanDecode) {
            this.startScanDecode();
        } else {
            this.startScan();
        }
    }

    private void startScan() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        // Request code 1733 marks the URL-opening mode and must match the check in
        // onActivityResult.
        scanIntegrator.setRequestCode(1733);//any code
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setPrompt("");//removing text
        scanIntegrator.initiateScan();
    }

    private void startScanDecode() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        // Uses OrderPlace's request code, so the result can be told apart from the URL mode.
        scanIntegrator.setRequestCode(OrderPlace.REQUEST_CODE_SCAN_DECODE);//any code
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setPrompt("");//removing text
        scanIntegrator.initiateScan();
    }

    /**
     * Handle the scan result: open a scanned URL or return the decoded text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //if a result was returned
        if (data != null) {
            try {
                if (requestCode == 1733) {
                    //get the result
                    String qrcode = data.getStringExtra("SCAN_RESULT");
                    Log.d(TAG, "scan result:" + qrcode);
                    // Only text starting with "http" is opened; any other scan, or a null one,
                    // falls through to the final finish without setting a result.
                    if (qrcode != null && qrcode.startsWith("http")) {
                        this.finish();
                        // The activity is already finishing, so the page OrderPlace opens takes
                        // its place instead of returning here.
                        OrderPlace.openUrl(this, qrcode, options);
                        return;
                    }
                }else if(requestCode == OrderPlace.REQUEST_CODE_SCAN_DECODE){
                    String qrcode = data.getStringExtra("SCAN_RESULT");
                    Log.d(TAG, "scan decode result:" + qrcode);
                    Intent intent = new Intent();
                    // The decoded text, which may be null, goes back to the caller under the
                    // "scanDecode" key with RESULT_OK.
                    intent.putExtra("scanDecode",qrcode);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            } catch (Exception err) {
                System.err.println(err);
            }
        }
        // With no data, such as a cancelled scan, the activity closes without setting a result, so
        // the caller sees the default RESULT_CANCELED.
        finish();
    } //onActivityResult

} //ScannerActivity
