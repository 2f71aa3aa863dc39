/*
 * Exposes the SDK to a Capacitor web app as a plugin. invoke names a service and a method; the
 * service class is loaded by reflection, given the Activity, WebView and request code, initialised
 * with the Activity's intent, cached by name, and handed the method with a callback that resolves
 * the call. openUrl and scanDecode start native screens through OrderPlace and resolve at once.
 * Their later Activity results come back through handleOnActivityResult, which either forwards
 * them to the last invoked service or emits them as plugin events.
 */
package com.elvovia.sdk;

import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.elvovia.sdk.service.AbstractSdkService;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@NativePlugin(
        requestCodes = {10045,10001,10003}
)
public class ElvoviaSdk extends Plugin {
    // Request code given to every service; results with this code go to activeService. The three
    // values match the requestCodes in the annotation.
    private static int REQUEST_CODE = 10045;
    private static int REQUEST_CODE_OPEN_URL = 10001;
    private static int REQUEST_CODE_SCAN_DECODE = 10003;

    // Per plugin instance, so each service is created and initialised once for the host's
    // Activity and WebView, and a recreated host gets services of its own.
    private Map<String, AbstractSdkService> cache = new HashMap<>();

    @Override
    public void load() {

    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", "AndroidX" + value);

        call.success(ret);
    }

    @PluginMethod
    public void invoke(PluginCall call) {
        // Saved so that handleOnActivityResult finds a call later; it returns early when none is
        // saved.
        saveCall(call);
        JSObject data = call.getData();
        System.err.println("input3:" + data);
        String method = call.getString("method");
        String serviceName = call.getString("service");
        JSObject options = call.getObject("params");
        // Rejects the call when method or service is missing.
        if (method == null || serviceName == null) {
            call.reject("method and service are required");
            return;
        }

        CapacitorCallbackHandler callbackHandler = new CapacitorCallbackHandler(call);
        //原生权限判断
        if (isCheckNotificationPermission(method, callbackHandler)) {
            System.err.println("Check Notification Permission Method");
            return;
        }
        // The service name becomes part of a class name, e.g. "Pay" loads
        // com.elvovia.sdk.service.SdkPay.
        AbstractSdkService service = getCachedInitedService(serviceName);
        if (service == null) {
            System.err.println("invalid service:" + serviceName);
            call.reject("invalid service:" + serviceName);
            return;
        }

        // Remembered so that a later Activity result with REQUEST_CODE reaches this service; each
        // invoke replaces it.
        activeService = service;
        activeService.handleMessage(method, options, callbackHandler);
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        saveCall(call);
        String url = call.getString("url");
        JSONObject options = call.getObject("params");
        // Resolved right away; what the opened screen returns arrives later as an OrderPlaceClosed
        // event.
        OrderPlace.openUrl(this.getActivity(), url, options);
        call.resolve();
    }
    @PluginMethod
    public void scanDecode(PluginCall call) {
        saveCall(call);
        JSONObject options = call.getObject("params");
        // Resolves before scanning ends; the decoded text arrives later as a ScanDecodeClosed
        // event.
        OrderPlace.scanDecode(this.getActivity(), options);
        call.resolve();
    }
    //监听
    private void emitEvents(String eventName, JSObject pluginResult) {
        notifyListeners(eventName,pluginResult);
    }
    //检查通知权限
    private boolean isCheckNotificationPermission(String method, CapacitorCallbackHandler callbackHandler){
        if("checkNotificationPermissions".equals(method)){
            boolean flag =  NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            JSONObject obj = new JSONObject();
            try {
                obj.put("granted", flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callbackHandler.success(obj);
           return true;
        }else {
            return false;
        }
    }

    private AbstractSdkService getCachedInitedService(String serviceName) {
        AbstractSdkService service = cache.get(serviceName);
        // A miss creates and initialises the service. A name that fails to load is not cached, so
        // it is tried again on each call.
        if (service == null) {
            service = this.getService(serviceName);
            if (service == null) {
                return null;
            }
            service.setActivity(this.getActivity());
            service.setWebView(this.getBridge().getWebView());
            service.setIntentCode(REQUEST_CODE);

            service.init(this.getActivity().getIntent());
            cache.put(serviceName, service);
            System.err.println("NEW SERVICE:" + serviceName);
        }
        return service;
    }

    private AbstractSdkService getService(String serviceName) {
        String className = "com.elvovia.sdk.service.Sdk" + serviceName;
        try {
            // Any failure to load, instantiate or cast the class is printed and reported as null.
            return (AbstractSdkService) Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private AbstractSdkService activeService;

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleOnActivityResult(requestCode, resultCode, intent);

        PluginCall savedCall = getSavedCall();

        if (savedCall == null) {
            return;
        }

        // Results with REQUEST_CODE and no active service are dropped; for the other two codes, a
        // result without an intent emits nothing.
        if (requestCode == REQUEST_CODE && activeService != null) {
            activeService.onActivityResult(requestCode, resultCode, intent);
        }
        else
        if (REQUEST_CODE_OPEN_URL == requestCode) {
            if(intent!=null){
                JSObject obj = new JSObject();
                obj.put("closeData",intent.getStringExtra("closeData"));
                emitEvents("OrderPlaceClosed", obj);
            }
        }else if(REQUEST_CODE_SCAN_DECODE == requestCode){
            if(intent!=null){
                JSObject obj = new JSObject();
                obj.put("decodeResult",intent.getStringExtra("scanDecode"));
                emitEvents("ScanDecodeClosed", obj);
            }
        }
    }
}
