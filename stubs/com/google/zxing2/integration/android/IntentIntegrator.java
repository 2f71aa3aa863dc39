// Stand-in for the zxing2 scanner integration the plugin imports: hands on to the served
// zxing-android-embedded IntentIntegrator, whose camera screen is the device's part.
package com.google.zxing2.integration.android;

import android.app.Activity;

public class IntentIntegrator extends com.google.zxing.integration.android.IntentIntegrator {
    public IntentIntegrator(Activity activity) {
        super(activity);
    }
}
