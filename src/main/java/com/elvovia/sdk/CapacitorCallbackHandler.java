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
        // response must not be null; toString is called before conversion.
        System.err.println("CapacitorCallbackHandler success response:" + response.toString());
        try {
            JSObject ret = JSObject.fromJSONObject(response);
            call.success(ret);
        } catch (JSONException e) {
            // On a conversion failure the call is neither resolved nor rejected.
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

    @Override
    public void fail(JSONObject response) {
        System.err.println("CapacitorCallbackHandler fail response:" + response.toString());
        // Failures resolve the call like successes, so JavaScript must inspect the payload to tell
        // them apart.
        this.success(response);
    }
}
