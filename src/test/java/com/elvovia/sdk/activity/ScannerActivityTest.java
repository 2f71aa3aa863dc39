/*
 * Robolectric test of the scan flow. OrderPlace.scan starts ScannerActivity for result, and the
 * scanner in turn starts a camera screen. The helper feeds a fake answer from that screen back
 * into the scanner. The test then checks that a URL answer opens OrderActivity with the URL and
 * the caller's options, while plain text starts nothing; both cases leave the scanner finishing.
 */
package com.elvovia.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvovia.sdk.OrderPlace;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** OrderPlace.scan starts the scanner; the device's camera screen answers with the text. */
    private static ShadowActivity scanned(Activity caller, JSONObject options, String text) {
        OrderPlace.scan(caller, options);
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(OrderPlace.REQUEST_CODE_SCAN, started.requestCode);
        // The scanner is built from the exact intent the caller started, so it sees the same
        // extras.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
        ShadowActivity shadowScanner = shadowOf(scanner);
        // The scanner's first started activity is the camera screen. Answering it with RESULT_OK
        // and a SCAN_RESULT extra stands in for a real scan.
        IntentForResult scan = shadowScanner.getNextStartedActivityForResult();
        shadowScanner.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(scanner.isFinishing());
        return shadowScanner;
    }

    @Test
    public void scanOpensAScannedUrlInThePageAndJustClosesOnOtherText() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject options = new JSONObject().put("showNavigationBar", true);

        IntentForResult page = scanned(caller, options, "https://shop.example/table/4").getNextStartedActivityForResult();
        assertEquals(OrderActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(OrderPlace.REQUEST_CODE_OPEN_URL, page.requestCode);
        assertEquals("https://shop.example/table/4", page.intent.getStringExtra("url"));
        // The options arrive as their JSON string, so equal toString output means they passed
        // through unchanged.
        assertEquals(options.toString(), page.intent.getStringExtra("options"));

        // "table 4" is not a URL, so the scanner only finishes and starts no page.
        assertNull(scanned(caller, options, "table 4").getNextStartedActivityForResult());
    }
}
