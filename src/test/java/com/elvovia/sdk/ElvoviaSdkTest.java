/*
 * Drives the ElvoviaSdk plugin end to end through a Robolectric Host, posting calls as the
 * Capacitor JavaScript bridge would and reading back the fromNative answers and events. Activity
 * results are handed back with ShadowActivity.receiveResult, so the plugin's result handling runs
 * as it would on a device. Host.answer() yields only the answer's data or error object, or an
 * empty object. Host.answer(millis) yields the whole message with success and callbackId.
 * Host.settle() waits for work queued on the bridge thread and then runs what it posted to the
 * main looper.
 */
package com.elvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.elvovia.sdk.activity.OrderActivity;
import com.elvovia.sdk.activity.ScannerActivity;
import com.elvovia.sdk.core.R;
import com.elvovia.sdk.service.AbstractSdkService;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The plugin's calls through the Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaSdkTest {

    @Test
    public void echoAnswersTheValueWithItsPrefix() throws Exception {
        Host host = new Host();
        host.call("echo", new JSONObject().put("value", "hi"));
        // The plugin puts "AndroidX" before the value, so "hi" comes back as "AndroidXhi".
        assertEquals("AndroidXhi", host.answer().getString("value"));
    }

    @Test
    public void checkNotificationPermissionsAnswersFromTheNotificationManager() throws Exception {
        Host host = new Host();
        // Notifications are switched off on the shadow manager before the call, so the false that
        // comes back must be read from the manager.
        shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        host.invoke("AnyService", "checkNotificationPermissions", null);
        assertFalse(host.answer().getBoolean("granted"));
    }

    @Test
    public void configServiceKeepsPreferencesOpensUrlsAndClosesTheHost() throws Exception {
        Host host = new Host();
        ShadowActivity shadowHost = shadowOf(host.activity);
        host.invoke("ConfigService", "putPreference", new JSONObject().put("pref", "p").put("name", "n").put("value", "{\"a\":1}"));
        host.invoke("ConfigService", "getPreference", new JSONObject().put("pref", "p").put("name", "n"));
        // The value is stored as a string of JSON and comes back as the answer's data object, so
        // the answer's text equals the stored string.
        assertEquals("{\"a\":1}", host.answer().toString());
        // the app's own preference files stay out of the page's reach
        host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("token", "{\"t\":1}").commit();
        host.invoke("ConfigService", "getPreference", new JSONObject().put("pref", "app").put("name", "token"));
        // The "app" file, written straight through SharedPreferences, is answered with empty data.
        assertEquals(0, host.answer().length());
        host.invoke("ConfigService", "putPreference", new JSONObject().put("pref", "app").put("name", "token").put("value", "{}"));
        // settle lets putPreference run before the file is read again; without it the token could
        // still read {"t":1} only because the write had not happened yet.
        host.settle();
        assertEquals("{\"t\":1}", host.activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("token", null));

        // no params on the plugin path: answered with no data
        host.invoke("ConfigService", "getParams", null);
        // An empty object is what Host.answer() gives when the answer has no data.
        assertEquals(0, host.answer().length());

        String url = "https://shop.example/order";
        JSONObject canOpen = new JSONObject().put("url", url).put("openUrl", true);
        // only an app that takes links from web pages is opened
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        host.invoke("ConfigService", "canOpenUrl", canOpen);
        // A resolver for the bare VIEW intent is not enough: canOpenUrl answers false and, as the
        // assert below shows, starts nothing.
        assertFalse(host.answer().getBoolean("result"));
        assertNull(shadowHost.getNextStartedActivity());
        // Once an activity also matches with CATEGORY_BROWSABLE, canOpenUrl answers true and,
        // because openUrl is set, starts the VIEW intent with that category.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE), new ResolveInfo());
        host.invoke("ConfigService", "canOpenUrl", canOpen);
        assertTrue(host.answer().getBoolean("result"));
        Intent opened = shadowHost.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // without a method, or with an unknown service, the call is rejected
        host.call("invoke", new JSONObject().put("service", "ConfigService"));
        // answer(5000) returns the whole message, so a false success shows a rejection rather than
        // just empty data.
        assertFalse(host.answer(5000).getBoolean("success"));
        host.invoke("NoSuchService", "getParams", null);
        assertFalse(host.answer(5000).getBoolean("success"));

        host.invoke("ConfigService", "back", new JSONObject().put("reason", "done"));
        // back finishes the activity from work on the bridge thread, so settle must run before
        // isFinishing is checked.
        host.settle();
        assertTrue(host.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowHost.getResultCode());
        // The back params reach the result intent as JSON text in the closeData extra, next to
        // RESULT_OK.
        assertEquals("done", new JSONObject(shadowHost.getResultIntent().getStringExtra("closeData")).getString("reason"));

        // a recreated host (of an app with a version name) gets services of its own
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).versionName = "1.0";
        Host recreated = new Host();
        recreated.invoke("ConfigService", "back", new JSONObject());
        recreated.settle();
        assertTrue(recreated.activity.isFinishing());
    }

    @Test
    public void openUrlStartsThePageWhoseCloseDataComesBackAsAnEvent() throws Exception {
        Host host = new Host();
        host.call("addListener", new JSONObject().put("eventName", "OrderPlaceClosed"));
        String id = host.call("openUrl", new JSONObject().put("url", "https://shop.example/").put("params", new JSONObject().put("title", "Shop")));
        // The raw message is read so its callbackId can be matched to the openUrl call: the call
        // itself is answered, apart from the later event.
        assertEquals(id, host.answer(5000).getString("callbackId"));
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        // openUrl starts OrderActivity for a result with request code 10001 and the url as a
        // string extra.
        assertEquals(10001, started.requestCode);
        assertEquals("https://shop.example/", started.intent.getStringExtra("url"));

        // The page is built from the very intent the host started, so it sees the same url and
        // options.
        OrderActivity page = Robolectric.buildActivity(OrderActivity.class, started.intent).setup().get();
        WebView pageView = page.findViewById(R.id.webview);
        ((AbstractSdkService) shadowOf(pageView).getJavascriptInterface("ConfigService")).postMessage("{\"_method\":\"back\",\"orderId\":\"7\"}");
        assertTrue(page.isFinishing());
        // The page's result code and intent are passed to the host against the started intent. The
        // plugin then emits OrderPlaceClosed to the listener added above.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // closeData arrives as JSON text, so it is parsed again to read orderId.
        assertEquals("7", new JSONObject(host.answer().getString("closeData")).getString("orderId"));
    }

    @Test
    public void openUrlWithTheSystemTargetViewsTheUrl() throws Exception {
        Host host = new Host();
        host.call("openUrl", new JSONObject().put("url", "https://shop.example/").put("params", new JSONObject().put("target", "_system")));
        // answer() also runs the main looper's tasks, so the started activity is recorded before
        // it is read.
        host.answer();
        Intent viewed = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("https://shop.example/", viewed.getDataString());
        // With target _system only the VIEW intent is started; no in-app page follows it.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void scanDecodeSendsTheScannedTextAsAnEvent() throws Exception {
        Host host = new Host();
        host.call("addListener", new JSONObject().put("eventName", "ScanDecodeClosed"));
        host.call("scanDecode", new JSONObject().put("params", new JSONObject()));
        host.answer();
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        // scanDecode starts its scanner page for a result with request code 10003.
        assertEquals(10003, started.requestCode);

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
        // Once set up, the scanner page has already started its own scan for a result. That scan
        // is answered here with a SCAN_RESULT extra.
        IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-42"));
        // The scanned result makes the scanner page finish at once.
        assertTrue(scanner.isFinishing());
        // The scanner's result goes back to the host, and the ScanDecodeClosed event carries the
        // text as decodeResult.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("CODE-42", host.answer().getString("decodeResult"));
    }

    @Test
    public void scannerServiceScansForThePlugin() throws Exception {
        Host host = new Host();
        ShadowActivity shadowHost = shadowOf(host.activity);
        host.invoke("ScannerService", "scan", null);
        // settle lets the scan call run on the bridge thread so that its start is recorded before
        // it is read.
        host.settle();
        IntentForResult scan = shadowHost.getNextStartedActivityForResult();
        // On the plugin path the scan is started from the host activity itself, with request code
        // 10045.
        assertEquals(10045, scan.requestCode);
        shadowHost.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-42"));
        JSONObject answer = host.answer();
        assertEquals("CODE-42", answer.getString("data"));
        // The answer pairs the scanned text with the type qr.
        assertEquals("qr", answer.getString("type"));

        // a cancelled scan brings no data back
        host.invoke("ScannerService", "scan", null);
        host.settle();
        // A cancelled result with no intent is still answered.
        shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        answer = host.answer();
        // The cancelled answer keeps the type qr but has a null data value.
        assertTrue(answer.isNull("data"));
        assertEquals("qr", answer.getString("type"));
    }

    @Test
    public void googlePayServiceChecksAndPaysThroughThePaySheet() throws Exception {
        Host host = new Host();
        ShadowActivity shadowHost = shadowOf(host.activity);
        JSONArray methods = new JSONArray("[{\"type\":\"CARD\",\"parameters\":{\"allowedCardNetworks\":[\"VISA\"]}}]");
        JSONObject check = new JSONObject().put("allowedPaymentMethods", methods);
        // pay copies the check params and adds total, merchantId, gateway and currency; requestPay
        // maps these into the payment request checked below.
        JSONObject pay = new JSONObject(check.toString()).put("total", 12.5).put("merchantId", "m-1").put("gateway", "mpgs").put("currency", "HKD");

        // without payment methods the check fails back with no data
        host.invoke("GooglePayService", "checkNativeGooglePay", new JSONObject());
        // An empty params object carries no allowedPaymentMethods, and the answer has no data.
        assertEquals(0, host.answer().length());
        // unpaid until the device is set ready; requestPay fails while not payable
        host.invoke("GooglePayService", "checkNativeGooglePay", check);
        assertFalse(host.answer().getBoolean("result"));
        host.invoke("GooglePayService", "requestPay", pay);
        assertEquals(0, host.answer().length());
        // No pay sheet is started while the device is not ready.
        assertNull(shadowHost.getNextStartedActivityForResult());

        // setReadyToPay is a static switch, so the finally block turns it off again and other
        // tests start unready.
        PaymentsClient.setReadyToPay(true);
        try {
            host.invoke("GooglePayService", "checkNativeGooglePay", check);
            assertTrue(host.answer().getBoolean("result"));
            host.invoke("GooglePayService", "isPayable", null);
            assertTrue(host.answer().getBoolean("payable"));
            // a payment without payment methods fails back
            host.invoke("GooglePayService", "requestPay", new JSONObject().put("total", 12.5));
            // With only a total and no payment methods, requestPay fails back with no data.
            assertEquals(0, host.answer().length());

            host.invoke("GooglePayService", "requestPay", pay);
            // settle lets requestPay start the sheet before the started activity is read.
            host.settle();
            IntentForResult sheet = shadowHost.getNextStartedActivityForResult();
            // The pay sheet is started for a result with the same request code 10045 as the
            // plugin's scan.
            assertEquals(10045, sheet.requestCode);
            // The request JSON is read back from AutoResolveHelper's EXTRA_REQUEST on the started
            // intent.
            JSONObject request = new JSONObject(sheet.intent.getStringExtra(AutoResolveHelper.EXTRA_REQUEST));
            JSONObject gateway = request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                    .getJSONObject("tokenizationSpecification").getJSONObject("parameters");
            assertEquals("mpgs", gateway.getString("gateway"));
            assertEquals("m-1", gateway.getString("gatewayMerchantId"));
            JSONObject transaction = request.getJSONObject("transactionInfo");
            // A total of 12.5 is formatted with two decimals, so it is sent as "12.50".
            assertEquals("12.50", transaction.getString("totalPrice"));
            assertEquals("HKD", transaction.getString("currencyCode"));
            // EXTRA_PAYMENT_DATA carries the whole payment data JSON as a string; only its
            // paymentMethodData is expected back.
            shadowHost.receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra(AutoResolveHelper.EXTRA_PAYMENT_DATA,
                    "{\"paymentMethodData\":{\"type\":\"CARD\",\"tokenizationData\":{\"token\":\"tok-1\"}}}"));
            // The answer's value is a JSON string literal holding the paymentMethodData text.
            // JSONTokener unwraps the string, and then JSONObject parses the token out of it.
            String paymentMethodData = (String) new JSONTokener(host.answer().getString("value")).nextValue();
            assertEquals("tok-1", new JSONObject(paymentMethodData).getJSONObject("tokenizationData").getString("token"));

            host.invoke("GooglePayService", "makePaymentRequest", pay);
            host.settle();
            shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // makePaymentRequest opens the sheet too. A cancel with no intent answers with the
            // status cancelled and the code 0.
            assertEquals("{\"status\":\"cancelled\",\"code\":0}", host.answer().toString());

            host.invoke("GooglePayService", "requestPay", pay);
            host.settle();
            // RESULT_ERROR with the status code 409 in EXTRA_STATUS_CODE is answered as failed,
            // and that code is passed through.
            shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent, AutoResolveHelper.RESULT_ERROR,
                    new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS_CODE, 409));
            assertEquals("{\"status\":\"failed\",\"code\":409}", host.answer().toString());
        } finally {
            PaymentsClient.setReadyToPay(false);
        }
    }
}
