// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay;

    /** Only a test's own call makes the device ready to pay. */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // Answers the static flag, not the device as the library does.
        return Tasks.forResult(readyToPay);
    }

    /** The pay sheet must be shown: AutoResolveHelper.resolveTask starts it with the request. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new SheetRequired(request.json));
    }

    static final class SheetRequired extends Exception {
        final String requestJson;

        SheetRequired(String requestJson) {
            super("pay sheet required");
            this.requestJson = requestJson;
        }
    }
}
