/*
 * Test page service that appends a label to events each time init, onActivityResult, stop or
 * destroy runs, so a test can read back which calls arrived and in what order. It ignores page
 * messages.
 */
package com.elvovia.sdk.activity;

import android.content.Intent;

import com.elvovia.sdk.service.AbstractSdkService;
import com.elvovia.sdk.service.CallbackHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A page service named by its full class name; it records what the page's activity hands it. */
public class RecordingService extends AbstractSdkService {
    /**
     * Package-private so tests in this package read it directly. Entries look like "init", "stop",
     * "destroy" or "result 7" for request code 7.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public String getJsName() {
        return "RecordingService";
    }

    @Override
    public void init(Intent data) {
        events.add("init");
    }

    @Override
    public void handleMessage(String action, JSONObject params, CallbackHandler handler) {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        events.add("result " + requestCode);
        return true;
    }

    @Override
    public void stop() {
        events.add("stop");
    }

    @Override
    public void destroy() {
        events.add("destroy");
    }
}
