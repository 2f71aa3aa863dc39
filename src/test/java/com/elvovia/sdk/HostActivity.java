package com.elvovia.sdk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The host app's part: a Capacitor BridgeActivity with the plugin registered. */
public class HostActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BridgeActivity builds the bridge in onCreate with the plugins registered so far, so
        // registration must come first.
        registerPlugin(ElvoviaSdk.class);
        super.onCreate(savedInstanceState);
    }
}
