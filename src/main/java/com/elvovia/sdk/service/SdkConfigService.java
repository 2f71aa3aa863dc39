/*
 * Gives the page general app services: the launch parameters, small named preference stores,
 * closing the screen with a result, and checking whether a URL can be opened. Each action from
 * handleMessage reads its inputs from the message JSON and, where it replies, answers through the
 * CallbackHandler with success; unknown actions are ignored. Preferences live in private files
 * whose names carry the "ConfigService." prefix.
 */
package com.elvovia.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;

public class SdkConfigService extends AbstractSdkService {

    private static String TAG = "SdkConfigService";
    // The page's preference files, kept apart from the app's own.
    private static String PREF_PREFIX = "ConfigService.";
    /**
     * Set by setParams and independent of the per-message params argument of handleMessage;
     * getParams returns whatever is held here, possibly null.
     */
    private JSONObject params;
    private Intent mIntent;

    @Override
    public void init(Intent intent) {
        Log.d(TAG, "config init");
        mIntent = intent;
    }

    public void setParams(JSONObject jo) {
        params = jo;
    }

    @Override
    public void handleMessage(String action, JSONObject params, CallbackHandler handler) {
        switch(action) {
            case "getParams":
                getParams(handler);
                break;

            case "putPreference":
                putPreference(params);
                break;

            case "getPreference":
                getPreference(params, handler);
                break;

            case "back":
                back(params);
                break;

            case "canOpenUrl":
                canOpenUrl(params, handler);
                break;
        }
    }

    /**
     * Reports true only when the URL is non-empty and some browsable activity resolves it; with
     * "openUrl" true it also launches that activity. Any exception is only logged and the page
     * gets no reply.
     */
    private void canOpenUrl(JSONObject jo, CallbackHandler cb) {
        if (jo == null) {
            Log.d(TAG, "missing params");
            return;
        }

        try {
            String url = jo.optString("url", "");
            boolean shouldOpen = jo.optBoolean("openUrl", false);
            JSONObject result = new JSONObject();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> act = activity.getPackageManager().queryIntentActivities(i, 0);

            if (act.size() > 0 && !TextUtils.isEmpty(url)) {
                if (shouldOpen) {
                    activity.startActivity(i);
                }
                result.put("result", true);
                cb.success(result);
            } else {
                result.put("result", false);
                cb.success(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getParams(CallbackHandler cb) {
        Log.d(TAG, "params:" + params);
        cb.success(params);
    }

    private void back(JSONObject jo) {
        Log.d(TAG, "back");

        Intent in = new Intent();
        // The whole message, including "_method" and "_callback", is handed back to the caller of
        // this activity as the "closeData" extra.
        in.putExtra("closeData", jo.toString());
        activity.setResult(Activity.RESULT_OK, in);
        activity.finish();
    }

    /**
     * Reads the named entry from the store given by "pref"; if the entry is absent or not a JSON
     * object, the exception is caught and the page gets an empty object {}.
     */
    private void getPreference(JSONObject jo, CallbackHandler cb) {
        Log.d(TAG, "get pref");
        String filename = jo.optString("pref", null);
        String pref = jo.optString("name", null);
        JSONObject result = new JSONObject();

        try {
            SharedPreferences sp = activity.getSharedPreferences(PREF_PREFIX + filename, Context.MODE_PRIVATE);
            String value = sp.getString(pref, null);
            // Stored values must be JSON object text, e.g. "{\"a\":1}", to round-trip; a stored
            // "5" yields {}.
            result = new JSONObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "result:" + result);
        cb.success(result);
    }

    /**
     * Stores "value" as a raw string without validating it, and commit writes synchronously; the
     * page gets no reply.
     */
    private void putPreference(JSONObject jo) {
        Log.d(TAG, "put pref");

        String filename = jo.optString("pref", null);
        String pref = jo.optString("name", null);
        String json = jo.optString("value", null);

        try {
            SharedPreferences sp = activity.getSharedPreferences(PREF_PREFIX + filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(pref, json);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, pref + json);
    }



    /**
     * Copies each intent extra into a JSON object; putOpt skips null values.
     */
    private JSONObject toJo(Intent data) {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            Bundle bundle = data.getExtras();
            Set<String> names = bundle.keySet();
            for (String name : names) {
                jo.putOpt(name, bundle.get(name));
            }

        } catch (JSONException e) {

        }

        return jo;
    }

    @Override
    public String getJsName() {
        return "ConfigService";
    }


    @Override
    public void stop() {

    }
}
