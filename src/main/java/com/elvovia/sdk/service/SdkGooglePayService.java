/*
 * Bridges the page to Google Pay: checkNativeGooglePay asks the payments client whether the
 * allowed methods are usable and records the answer in payable, and requestPay, which refuses
 * until payable is true, builds a payment request and launches the payment sheet under the
 * service's request code. The host then feeds the activity result to onActivityResult, which
 * answers the CallbackHandler saved in payCb with the payment method data or a status object and
 * clears it. Only one payment can be pending, since payCb holds a single handler. The client is
 * created in init for the production environment.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.elvovia.sdk.service.utility.GooglePay;
import com.elvovia.sdk.service.utility.PaymentsUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardInfo;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class SdkGooglePayService extends AbstractSdkService {
    private static String TAG = "SdkGooglePayService";
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 42;

    private Activity mActivity;
    private Context mContext;
    private View mGooglePayButton;
    private PaymentsClient mPaymentsClient;
    private WebView mWebview;

    /**
     * False until an isReadyToPay task succeeds with true; while false, every payment request is
     * refused.
     */
    private boolean payable;
    /**
     * Handler of the payment in progress; set by requestPay and cleared after the result is
     * reported.
     */
    private CallbackHandler payCb;

    @Override
    public void init(Intent intent) {
        // Copies the fields set by the base setters, so setActivity and setWebView must run before
        // init.
        mContext = activity;
        mActivity = activity;
        mWebview = webview;

        mPaymentsClient = Wallet.getPaymentsClient(mActivity, new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());
        // Suffixes the log tag so logs show which environment the client uses.
        TAG = TAG + "_PRODUCTION";
        Log.d(TAG, "google pay init");
    }

    /**
     * Provide Google Pay API with a gateway, merchant, amount and currency code.
     */
    public void requestPayment(String gateway, String merchant, double price, String currencyCode, JSONArray paymentMethods) {
        // A null request JSON ends the attempt with fail(null) to the saved handler, which relies
        // on payCb already set by requestPay.
        JSONObject jo = GooglePay.getPaymentDataRequest(gateway, merchant, price, currencyCode, paymentMethods);
        if (jo == null) {
            payCb.fail(null);
            return;
        }

        PaymentDataRequest request =
                PaymentDataRequest.fromJson(jo.toString());

        if (request != null) {
            // resolveTask starts the payment sheet and delivers its outcome as an activity result
            // under getIntentCode(), which is how onActivityResult receives it; if fromJson gives
            // null nothing is launched and the page gets no reply.
            AutoResolveHelper.resolveTask(
                    mPaymentsClient.loadPaymentData(request), mActivity, getIntentCode());
        }
    }

    @Override
    public void handleMessage(String action, JSONObject params, CallbackHandler handler) {
        switch(action) {
            case "requestPay":
                requestPay(params, handler);
                break;
            // Alias of requestPay.
            case "makePaymentRequest":
                requestPay(params, handler);
                break;

            case "isPayable":
                isPayable(handler);
                break;

            case "checkNativeGooglePay":
                checkNativeGooglePay(params, handler);
                break;
        }
    }

    /**
     * Reports the last recorded readiness without rechecking, e.g. {"payable":false} before any
     * check completes.
     */
    public void isPayable(CallbackHandler cb) {
        Log.d(TAG, "payable:" + payable);

        JSONObject jo = new JSONObject();
        try {
            jo.put("payable", payable);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cb.success(jo);
    }

    public void requestPay(JSONObject params, final CallbackHandler cb) {
        if (!payable) {
            cb.fail(null);
            return;
        }

        // Stored before the amount is checked, so a later fail still goes to this handler.
        payCb = cb;
        // Defaults apply to missing keys: no "total" charges 1.0, no "gateway" uses "mpgs", no
        // "currency" uses "HKD", and no "merchantId" gives an empty string.
        double price = params.optDouble("total", 1.0);
        String merchant = params.optString("merchantId", "");
        String gateway = params.optString("gateway", "mpgs");
        String currencyCode = params.optString("currency", "HKD");

        JSONArray paymentMethods = params.optJSONArray("allowedPaymentMethods");
        Log.d(TAG, "google requestPay");
        // Zero or negative totals, e.g. {"total":0}, fail at once without opening the payment
        // sheet.
        if (price > 0) {
            Log.d(TAG, "charging: " + price);
            requestPayment(gateway, merchant, price, currencyCode, paymentMethods);
        } else {
            cb.fail(null);
        }
    }

    /**
     * Unlike requestPay, this does not require payable; it is the step that sets it.
     */
    public void checkNativeGooglePay(JSONObject params, final CallbackHandler cb) {
        JSONArray paymentMethods = params.optJSONArray("allowedPaymentMethods");
        Log.d(TAG, "google requestPay");

        JSONObject jo = GooglePay.getIsReadyToPayRequest(paymentMethods);
        if (jo == null) {
            cb.fail(null);
            return;
        }

        IsReadyToPayRequest req = IsReadyToPayRequest.fromJson(jo.toString());
        if (req == null) {
            cb.fail(null);
            return;
        }

        Task<Boolean> task = mPaymentsClient.isReadyToPay(req);

        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    boolean r = task.getResult(ApiException.class);
                    // The result replaces payable only on success; a failed task leaves the
                    // previous value and replies fail(null).
                    payable = r;
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("result", r);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cb.success(jo);
                } catch (ApiException exception) {
                    cb.fail(null);
                }
            }
        });
    }

    /**
     * Same readiness check through PaymentsUtil, but it only logs and, on failure, sets payable
     * false, sending nothing to the page.
     */
    private void checkIsReadyToPay() {
        Task<Boolean> task = PaymentsUtil.isReadyToPay(mPaymentsClient);
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    boolean r = task.getResult(ApiException.class);
                    payable = r;
                    Log.d(TAG, "google pay enabled:" + r);
                } catch (ApiException exception) {
                    Log.d(TAG, "isReadyToPay failed:" + exception);
                    payable = false;
                }
            }
        });
    }

    private void possiblyShowGooglePayButton() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "pay result:" + intentToString(data));

        // The request code is not checked, and true is returned for every result code, including
        // unlisted ones that send no reply.
        switch (resultCode) {
            case Activity.RESULT_OK:
                PaymentData paymentData = PaymentData.getFromIntent(data);
                Log.d(TAG, "pay success");
                handlePaymentSuccess(paymentData);
                break;

            case Activity.RESULT_CANCELED:
                Log.d(TAG, "pay cancelled");
                // Activity.RESULT_CANCELED is 0, so the page receives the string
                // "{\"status\":\"cancelled\",\"code\":0}".
                handleFail("cancelled", Activity.RESULT_CANCELED);
                break;

            case AutoResolveHelper.RESULT_ERROR:
                // The status code from the error intent becomes the "code" field alongside status
                // "failed".
                Status status = AutoResolveHelper.getStatusFromIntent(data);
                int code = status.getStatusCode();
                Log.d(TAG, "pay failed:" + code);
                handleFail("failed", code);
                break;
        }
        return true;
    }

    /**
     * Requires payCb, set by requestPay; fail passes the object to the page as a JSON string
     * literal.
     */
    private void handleFail(String msg, int code) {
        JSONObject jo = new JSONObject();
        try {
            jo.putOpt("status", msg);
            jo.putOpt("code", code);

        } catch (JSONException e) {

        }

        payCb.fail(jo);
        payCb = null;
    }

    private void handlePaymentSuccess(PaymentData paymentData) {
        try {
            JSONObject jo = new JSONObject(paymentData.toJson());
            // Quoted here because success(String) inserts its argument unchanged, so the page
            // receives the paymentMethodData object as a JSON string, the same shape
            // success(JSONObject) would produce.
            String paymentMethodData =  JSONObject.quote(jo.getJSONObject("paymentMethodData").toString());
            Log.d(TAG, "result:" + paymentMethodData);
            payCb.success(paymentMethodData);
            payCb = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens payment data into a JSON object with email, transaction id, token, card and extras;
     * putOpt omits null fields, and each nested object is added before it is filled, which works
     * because the same instance is stored.
     */
    private JSONObject toJo(PaymentData paymentData) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.putOpt("email", paymentData.getEmail());
            jo.putOpt("googleTransactionId", paymentData.getGoogleTransactionId());

            PaymentMethodToken token = paymentData.getPaymentMethodToken();
            if (token != null) {
                JSONObject t = new JSONObject();
                jo.putOpt("token", t);
                t.putOpt("token", token.getToken());
                t.putOpt("type", token.getPaymentMethodTokenizationType());
            }

            CardInfo card = paymentData.getCardInfo();
            if (card != null) {
                JSONObject c = new JSONObject();
                jo.putOpt("card", c);
                c.putOpt("network", card.getCardNetwork());
                c.putOpt("description", card.getCardDescription());
                c.putOpt("details", card.getCardDetails());
            }

            Bundle extra = paymentData.getExtraData();
            if (extra != null) {
                JSONObject extraJo = new JSONObject();
                jo.putOpt("extra", extraJo);
                Set<String> extraNames = extra.keySet();
                for (String name : extraNames) {
                    extraJo.putOpt(name, extra.get(name));
                }
            }


        } catch (JSONException e) {

        }

        return jo;
    }

    @Override
    public String getJsName() {
        return "GooglePayService";
    }

    @Override
    public void stop() {
    }
}
