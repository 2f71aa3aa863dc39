// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
