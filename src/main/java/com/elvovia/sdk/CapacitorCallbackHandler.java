/*
 * Adapts the SDK's callback interface to a Capacitor plugin call, resolving that call with either
 * a JSON object or a string wrapped under the key "value".
 */
package com.elvovia.sdk;

import com.elvovia.sdk.service.CallbackHandler;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CapacitorCallbackHandler extends CallbackHandler {
    private PluginCall call;

    public CapacitorCallbackHandler(PluginCall call) {
        this.call = call;
    }

    @Override
    public void success(JSONObject response) {
        // A null response (no params, or a failure without details) resolves the call with no data.
        System.err.println("CapacitorCallbackHandler success response:" + response);
        try {
            JSObject ret = response == null ? new JSObject() : JSObject.fromJSONObject(response);
            call.success(ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void success(String response) {
        System.err.println("CapacitorCallbackHandler success response:" + response);
        JSObject ret = new JSObject();
        ret.put("value", response);
        call.success(ret);
    }

    /**
     * Failures are not rejected: the call resolves with the failure object just as a success does,
     * so only the response data tells the two apart.
     */
    @Override
    public void fail(JSONObject response) {
        System.err.println("CapacitorCallbackHandler fail response:" + response);
        this.success(response);
    }
}
