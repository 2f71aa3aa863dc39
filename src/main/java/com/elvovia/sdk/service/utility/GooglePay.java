package com.elvovia.sdk.service.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the Google Pay API (version 2.0) request JSON.
 */
public class GooglePay {

    private static JSONObject getBaseRequest(JSONArray paymentMethods) throws JSONException {
        if (paymentMethods == null || paymentMethods.length() == 0) {
            throw new JSONException("no allowed payment methods");
        }
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    public static JSONObject getIsReadyToPayRequest(JSONArray paymentMethods) {
        try {
            return getBaseRequest(paymentMethods).put("allowedPaymentMethods", paymentMethods);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Tokenizes each allowed payment method through the gateway (vendor) for the merchant, and
     * charges the price as the final total in the given currency code.
     */
    public static JSONObject getPaymentDataRequest(String vendor, String merchant, double price, String countryCode, JSONArray paymentMethods) {
        try {
            JSONObject request = getBaseRequest(paymentMethods);
            JSONObject tokenization = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject().put("gateway", vendor).put("gatewayMerchantId", merchant));
            JSONArray methods = new JSONArray();
            for (int i = 0; i < paymentMethods.length(); i++) {
                JSONObject method = new JSONObject(paymentMethods.getJSONObject(i).toString());
                methods.put(method.put("tokenizationSpecification", tokenization));
            }
            request.put("allowedPaymentMethods", methods);
            request.put("transactionInfo", new JSONObject()
                    .put("totalPrice", String.format(Locale.ROOT, "%.2f", price))
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", countryCode));
            return request;
        } catch (JSONException e) {
            return null;
        }
    }
}
