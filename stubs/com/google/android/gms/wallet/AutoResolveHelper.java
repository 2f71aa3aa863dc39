// Stand-in for the Google Pay service (play-services-wallet), which no registry here serves: only the
// members the plugin calls. It answers unpaid; see PaymentsClient and AutoResolveHelper.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * The pay sheet is started for result as ACTION_PAY_SHEET with the request JSON in EXTRA_REQUEST.
 * Whoever plays it answers RESULT_OK with the payment data JSON in EXTRA_PAYMENT_DATA, a cancel, or
 * RESULT_ERROR with a status code in EXTRA_STATUS_CODE.
 */
public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    public static final String ACTION_PAY_SHEET = "com.google.android.gms.wallet.PAY_SHEET";
    public static final String EXTRA_REQUEST = "paymentDataRequest";
    public static final String EXTRA_PAYMENT_DATA = "paymentData";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    /**
     * Any other outcome starts nothing here, while the library reports it through
     * onActivityResult.
     */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        Exception e = task.getException();
        if (e instanceof PaymentsClient.SheetRequired) {
            Intent sheet = new Intent(ACTION_PAY_SHEET)
                    .putExtra(EXTRA_REQUEST, ((PaymentsClient.SheetRequired) e).requestJson);
            activity.startActivityForResult(sheet, requestCode);
        }
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : new Status(data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR));
    }
}
