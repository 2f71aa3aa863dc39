/*
 * Tests OrderActivity, the in-app web page, by building it from url and options extras. The tests
 * check its toolbar styling, its back handling, how it routes links and the JavaScript services it
 * adds to its WebView. Services are called through postMessage with a _method and, where an answer
 * is wanted, a _callback. The answer is read back as the javascript: url the page loaded last.
 * Activity results and lifecycle steps are driven through ShadowActivity and ActivityController.
 */
package com.elvovia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.sdk.core.R;
import com.elvovia.sdk.service.AbstractSdkService;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/** The in-app page as ElvoviaSdk.openUrl starts it: the url and options extras. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    /**
     * The same url is passed in each test, so asserts can compare the WebView's loaded url with
     * it.
     */
    private static final String URL = "https://shop.example/order";

    /**
     * Builds the page through setup() with the fixed url and the given options text, which need
     * not be valid JSON.
     */
    private static ActivityController<OrderActivity> page(String options) {
        Intent intent = new Intent().putExtra("url", URL).putExtra("options", options);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup();
    }

    /**
     * The WebView is looked up by its layout id and wrapped in its shadow, which records loads,
     * history calls and interfaces.
     */
    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview));
    }

    /**
     * Each service is found as the JavaScript interface the page added under that name.
     */
    private static AbstractSdkService service(Activity page, String name) {
        return (AbstractSdkService) web(page).getJavascriptInterface(name);
    }

    /** What the page's last callback was called with. */
    private static String callback(Activity page) {
        // The callback script is loaded from a main-looper task, so pending tasks run first and
        // the last loaded url then holds it.
        shadowOf(Looper.getMainLooper()).idle();
        return web(page).getLastLoadedUrl();
    }

    /**
     * Converts sp to pixels with the page's display metrics. A font size given as "20" is checked
     * as 20 sp in pixels.
     */
    private static float sp(Activity page, float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, page.getResources().getDisplayMetrics());
    }

    @Test
    public void navigationBarShowsTheStyledToolbarAndPage() throws Exception {
        JSONObject style = new JSONObject().put("title", "Shop").put("backgroundColor", "#FF0000").put("textColor", "#00FF00")
                .put("titleFontStyle", new JSONObject().put("size", "20"));
        OrderActivity page = page(new JSONObject().put("showNavigationBar", true).put("navigationbarStyle", style)
                .put("viewStyle", new JSONObject().put("background", "#0000FF")).toString()).get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.toolbar).getVisibility());
        // Colors are given as hex strings and read back as ints: #FF0000 is Color.RED, #00FF00 is
        // GREEN and #0000FF is BLUE.
        assertEquals(Color.RED, ((ColorDrawable) page.findViewById(R.id.toolbar).getBackground()).getColor());
        TextView title = page.findViewById(R.id.toolbar_title);
        assertEquals("Shop", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(sp(page, 20), title.getTextSize(), 0.01);
        // The viewStyle background colors both the page's root layout and the WebView behind the
        // content.
        assertEquals(Color.BLUE, ((ColorDrawable) page.findViewById(R.id.activity_order).getBackground()).getColor());
        assertEquals(Color.BLUE, web(page).getBackgroundColor());
        assertEquals(URL, web(page).getLastLoadedUrl());

        ImageView backArrow = page.findViewById(R.id.toolbar_backArrow_img);
        assertEquals(View.VISIBLE, backArrow.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.toolbar_backArrow_text).getVisibility());
        // With no backArrow option the image is shown and the text is hidden, and the image is
        // drawn from test_back.
        assertEquals(R.drawable.test_back, shadowOf(backArrow.getDrawable()).getCreatedFromResId());
        backArrow.performClick();
        // Clicking the arrow finishes the page even without useBackButton.
        assertTrue(page.isFinishing());

        // without a style the toolbar shows its defaults
        OrderActivity plain = page("{\"showNavigationBar\":true}").get();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.toolbar_backArrow_img).getVisibility());
    }

    @Test
    public void backTextGoesBackThroughHistoryWithUseBackButton() throws Exception {
        JSONObject style = new JSONObject().put("backArrow", false).put("useBackButton", true)
                .put("backFontStyle", new JSONObject().put("size", "14"));
        OrderActivity page = page(new JSONObject().put("showNavigationBar", true).put("navigationbarStyle", style).toString()).get();
        TextView back = page.findViewById(R.id.toolbar_backArrow_text);
        // backArrow false swaps the image for the back text, whose size is taken from
        // backFontStyle as 14 sp.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.toolbar_backArrow_img).getVisibility());
        assertEquals(sp(page, 14), back.getTextSize(), 0.01);
        web(page).setCanGoBack(true);
        back.performClick();
        // With useBackButton, a click goes back once in the WebView's history while it can go
        // back, and the page stays open.
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        web(page).setCanGoBack(false);
        back.performClick();
        // Once the WebView cannot go back, the same click finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutNavigationBarTheBackKeyGoesThroughHistoryUnlessDisabled() throws Exception {
        OrderActivity page = page("{\"showNavigationBar\":false}").get();
        // Without showNavigationBar true the toolbar is gone.
        assertEquals(View.GONE, page.findViewById(R.id.toolbar).getVisibility());
        web(page).setCanGoBack(true);
        // The back key is consumed either way; here it goes back one page in the WebView.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(page).getGoBackInvocations());

        OrderActivity locked = page("{\"disable_back_button\":true}").get();
        web(locked).setCanGoBack(true);
        assertTrue(locked.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // disable_back_button still consumes the key but makes no goBack call.
        assertEquals(0, web(locked).getGoBackInvocations());

        // options that are no JSON leave the defaults: no toolbar, the url loaded
        OrderActivity plain = page("not json").get();
        assertEquals(View.GONE, plain.findViewById(R.id.toolbar).getVisibility());
        assertEquals(URL, web(plain).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedToTheirApps() throws Exception {
        OrderActivity page = page("{\"systemOpenUrl\":\"myapp:\"}").get();
        WebView view = page.findViewById(R.id.webview);
        ShadowActivity shadowPage = shadowOf(page);

        // onPageFinished runs first, so the progress dialog is not showing when the tel: link is
        // handled.
        web(page).getWebViewClient().onPageFinished(view, URL);
        // A tel: link is taken out of the WebView, and the dialog is not shown for it.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "tel:123"));
        assertFalse(page.progDialog.isShowing());
        Intent dial = shadowPage.getNextStartedActivity();
        // tel: links are opened as ACTION_DIAL with the same data.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // mailto: links and links matching the systemOpenUrl value myapp: both go out as plain
        // VIEW intents.
        for (String url : Arrays.asList("mailto:a@shop.example", "myapp:open")) {
            web(page).getWebViewClient().shouldOverrideUrlLoading(view, url);
            Intent viewed = shadowPage.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewed.getAction());
            assertEquals(url, viewed.getDataString());
        }

        web(page).getWebViewClient().shouldOverrideUrlLoading(view, "sms:123?body=hello");
        Intent sms = shadowPage.getNextStartedActivity();
        // An sms: link becomes an intent of the mms-sms type rather than a VIEW of the url.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("123", sms.getStringExtra("address"));
        // The text before ? becomes the address, and the body parameter becomes sms_body.
        assertEquals("hello", sms.getStringExtra("sms_body"));
        web(page).getWebViewClient().shouldOverrideUrlLoading(view, "sms:456");
        sms = shadowPage.getNextStartedActivity();
        assertEquals("456", sms.getStringExtra("address"));
        // Without a query there is an address but no sms_body extra.
        assertNull(sms.getStringExtra("sms_body"));

        web(page).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/next");
        assertNull(shadowPage.getNextStartedActivity());
        // An https link starts no app and is loaded in the WebView itself.
        assertEquals("https://shop.example/next", web(page).getLastLoadedUrl());
        // Loading the https link shows the progress dialog again.
        assertTrue(page.progDialog.isShowing());
    }

    @Test
    public void configServiceAnswersThePageThroughItsCallback() throws Exception {
        OrderActivity page = page("{\"title\":\"Shop\"}").get();
        AbstractSdkService config = service(page, "ConfigService");
        config.postMessage("{\"_method\":\"getParams\",\"_callback\":\"onParams\"}");
        // getParams answers with the page's options text. The callback gets it as a quoted JSON
        // string, so the script reads javascript:onParams("...");.
        assertEquals("javascript:onParams(" + JSONObject.quote("{\"title\":\"Shop\"}") + ");", callback(page));

        config.postMessage("{\"_method\":\"putPreference\",\"pref\":\"p\",\"name\":\"n\",\"value\":\"{\\\"a\\\":1}\"}");
        config.postMessage("{\"_method\":\"getPreference\",\"pref\":\"p\",\"name\":\"n\",\"_callback\":\"app.onPref\"}");
        // The dotted callback name app.onPref is used unchanged, and the stored JSON text comes
        // back as it went in.
        assertEquals("javascript:app.onPref(" + JSONObject.quote("{\"a\":1}") + ");", callback(page));

        config.postMessage("{\"_method\":\"canOpenUrl\",\"url\":\"myapp:open\",\"_callback\":\"onCanOpen\"}");
        // With no resolver added in this test, canOpenUrl answers with result false.
        assertEquals("javascript:onCanOpen(" + JSONObject.quote("{\"result\":false}") + ");", callback(page));

        // a call without a callback is answered nowhere
        config.postMessage("{\"_method\":\"getParams\"}");
        // The last loaded url is still the earlier onCanOpen script, so nothing was loaded for
        // that call.
        assertEquals("javascript:onCanOpen(" + JSONObject.quote("{\"result\":false}") + ");", callback(page));
    }

    @Test
    public void featureServicesAnswerThePageAndLiveWithIt() throws Exception {
        ActivityController<OrderActivity> controller =
                page("{\"features\":\"scan,googlepay,gps\",\"plugins\":\"com.elvovia.sdk.activity.RecordingService\"}");
        OrderActivity page = controller.get();
        ShadowActivity shadowPage = shadowOf(page);

        service(page, "ScannerService").postMessage("{\"_method\":\"scan\",\"_callback\":\"onScan\"}");
        IntentForResult scan = shadowPage.getNextStartedActivityForResult();
        // The page's ScannerService starts its scan with request code 10046, not the plugin path's
        // 10045.
        assertEquals(10046, scan.requestCode);
        shadowPage.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-42"));
        // The result goes to the page, and the service answers its callback with the scanned data
        // and the type qr.
        assertEquals("javascript:onScan(" + JSONObject.quote("{\"data\":\"CODE-42\",\"type\":\"qr\"}") + ");", callback(page));

        service(page, "GooglePayService").postMessage("{\"_method\":\"isPayable\",\"_callback\":\"onPayable\"}");
        // isPayable answers through its callback with payable false.
        assertEquals("javascript:onPayable(" + JSONObject.quote("{\"payable\":false}") + ");", callback(page));

        RecordingService recording = (RecordingService) service(page, "RecordingService");
        // The result is given to the page directly, and the page passes it on to the recording
        // service.
        page.onActivityResult(10048, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // The recording service logs init when it is added, then the result for 10048, then stop
        // and destroy as the controller winds down. Pause is not among the events it logs.
        assertEquals(Arrays.asList("init", "result 10048", "stop", "destroy"), recording.events);
    }
}
