/*
 * Checks whether Google Pay can pay by card. A fixed card-method list is wrapped by
 * GooglePay.getIsReadyToPayRequest into a version 2.0 request. That request, as JSON text, is
 * turned into an IsReadyToPayRequest and passed to the given PaymentsClient. The list allows
 * PAN_ONLY and CRYPTOGRAM_3DS auth on the AMEX, MASTERCARD and VISA networks.
 */
package com.elvovia.sdk.service.utility;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentsUtil {
    private static final String CARD_PAYMENT_METHOD = "[{\"type\":\"CARD\",\"parameters\":{"
            + "\"allowedAuthMethods\":[\"PAN_ONLY\",\"CRYPTOGRAM_3DS\"],"
            + "\"allowedCardNetworks\":[\"AMEX\",\"MASTERCARD\",\"VISA\"]}}]";

    /**
     * Asks the client whether Google Pay can pay with a card.
     */
    public static Task<Boolean> isReadyToPay(PaymentsClient client) {
        try {
            JSONArray methods = new JSONArray(CARD_PAYMENT_METHOD);
            // The list is not empty, so getIsReadyToPayRequest returns a request here rather than
            // null.
            return client.isReadyToPay(IsReadyToPayRequest.fromJson(GooglePay.getIsReadyToPayRequest(methods).toString()));
        } catch (JSONException e) {
            // Only parsing the constant declares JSONException here, so it is rethrown unchecked
            // and callers need no handler.
            throw new IllegalStateException(e);
        }
    }
}
