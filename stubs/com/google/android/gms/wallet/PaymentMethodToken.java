// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

public abstract class PaymentMethodToken {
    public abstract String getToken();

    public abstract int getPaymentMethodTokenizationType();
}
