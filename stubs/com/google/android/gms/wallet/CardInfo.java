// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

public abstract class CardInfo {
    public abstract String getCardNetwork();

    public abstract String getCardDescription();

    public abstract String getCardDetails();
}
