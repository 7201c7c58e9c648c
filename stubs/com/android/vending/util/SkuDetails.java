/*
 * Each getter reads one key of the product JSON and returns an empty string when that key is
 * absent.
 */
package com.android.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the billing helper's product description, read from the store's JSON. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPriceAmountMicros() {
        return json.optString("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
