// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    public static IsReadyToPayRequest fromJson(String json) {
        // The JSON is ignored here, unlike the library, which parses it.
        return new IsReadyToPayRequest();
    }
}
