// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

import android.content.Intent;
import android.os.Bundle;

/** API version 2 answers in JSON (toJson); the older members answer null here. */
public final class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(AutoResolveHelper.EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getGoogleTransactionId() {
        return null;
    }

    public CardInfo getCardInfo() {
        return null;
    }

    public Bundle getExtraData() {
        return null;
    }
}
