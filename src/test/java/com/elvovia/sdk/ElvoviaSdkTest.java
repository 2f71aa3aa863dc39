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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The plugin's calls through the Capacitor bridge. ElvoviaSdk caches each service bound to the
 * activity it was first created with, so each service is used through the bridge in one test only.
 */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaSdkTest {

    @Test
    public void echoAnswersTheValueWithItsPrefix() throws Exception {
        Host host = new Host();
        host.call("echo", new JSONObject().put("value", "hi"));
        assertEquals("AndroidXhi", host.answer().getString("value"));
    }

    @Test
    public void checkNotificationPermissionsAnswersFromTheNotificationManager() throws Exception {
        Host host = new Host();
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
        assertEquals("{\"a\":1}", host.answer().toString());

        // no params on the plugin path: answered with no data
        host.invoke("ConfigService", "getParams", null);
        assertEquals(0, host.answer().length());

        String url = "https://shop.example/order";
        JSONObject canOpen = new JSONObject().put("url", url).put("openUrl", true);
        host.invoke("ConfigService", "canOpenUrl", canOpen);
        assertFalse(host.answer().getBoolean("result"));
        assertNull(shadowHost.getNextStartedActivity());
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        host.invoke("ConfigService", "canOpenUrl", canOpen);
        assertTrue(host.answer().getBoolean("result"));
        Intent opened = shadowHost.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());

        // without a method, or with an unknown service, the call is left unanswered
        host.call("invoke", new JSONObject().put("service", "ConfigService"));
        host.invoke("NoSuchService", "getParams", null);
        assertNull(host.answer(300));

        host.invoke("ConfigService", "back", new JSONObject().put("reason", "done"));
        host.answer(300);
        assertTrue(host.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowHost.getResultCode());
        assertEquals("done", new JSONObject(shadowHost.getResultIntent().getStringExtra("closeData")).getString("reason"));
    }
}
