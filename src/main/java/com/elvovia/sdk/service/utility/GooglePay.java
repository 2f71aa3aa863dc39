package com.elvovia.sdk.service.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the Google Pay API (version 2.0) request JSON; null where there are no payment methods.
 */
public class GooglePay {

    /**
     * Returns null for a null or empty array, and when a put fails. The array goes in as given,
     * not copied.
     */
    public static JSONObject getIsReadyToPayRequest(JSONArray paymentMethods) {
        if (paymentMethods == null || paymentMethods.length() == 0) {
            return null;
        }
        try {
            return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
                    .put("allowedPaymentMethods", paymentMethods);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Tokenizes each allowed payment method through the gateway for the merchant, and
     * charges the price as the final total in the given currency code.
     */
    public static JSONObject getPaymentDataRequest(String gateway, String merchant, double price, String currencyCode, JSONArray paymentMethods) {
        // Builds on the readiness request, so a null or empty method list makes this null too.
        JSONObject request = getIsReadyToPayRequest(paymentMethods);
        if (request == null) {
            return null;
        }
        try {
            JSONObject tokenization = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject().put("gateway", gateway).put("gatewayMerchantId", merchant));
            JSONArray methods = new JSONArray();
            for (int i = 0; i < paymentMethods.length(); i++) {
                // Copying through the text lets the tokenization be added without changing the
                // caller's array. An element that is not an object throws JSONException, which
                // makes the whole result null.
                JSONObject method = new JSONObject(paymentMethods.getJSONObject(i).toString());
                // All methods share one tokenization object, which carries the gateway and
                // merchant as given.
                methods.put(method.put("tokenizationSpecification", tokenization));
            }
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, and two
            // decimals are always written: 12.5 gives "12.50".
            return request.put("allowedPaymentMethods", methods)
                    .put("transactionInfo", new JSONObject()
                            .put("totalPrice", String.format(Locale.ROOT, "%.2f", price))
                            .put("totalPriceStatus", "FINAL")
                            .put("currencyCode", currencyCode));
        } catch (JSONException e) {
            // This failure also returns null, so a caller cannot tell it from an empty method
            // list.
            return null;
        }
    }
}
