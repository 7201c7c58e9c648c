/*
 * Replaces the billing helper with a synchronous one for tests: each listener is called at once on
 * the calling thread, with results taken from the public fields. Tests fill the inventory through
 * describe and own, and set setupResponse or purchaseResponse to make a step fail. Afterwards they
 * read payload, consumed and activityResult to see what the app passed in. Consumption is recorded
 * and then still handed to the real helper.
 */
package com.android.vending.util;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test code alone: a store that may be set to paid. It describes the products it is told of,
 * owns what it is told, and a purchase flow ends with the response it is told, bought on OK.
 */
public class TestStore extends IabHelper {
    /**
     * Every inventory query returns this whole inventory, whatever skus are asked for.
     */
    public final Inventory inventory = new Inventory();
    public int setupResponse = BILLING_RESPONSE_RESULT_OK;
    public int purchaseResponse = BILLING_RESPONSE_RESULT_OK;
    public String payload;
    public final List<String> consumed = new ArrayList<>();
    public String activityResult;

    public TestStore(Context context) {
        super(context, "");
    }

    /**
     * The micros amount and the JPY currency are fixed, so only the title and price text differ
     * between products.
     */
    public void describe(String sku, String title, String price) throws JSONException {
        inventory.skuMap.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("title", title)
                .put("description", title + " pack").put("price", price).put("price_amount_micros", "120000000")
                .put("price_currency_code", "JPY").toString()));
    }

    /**
     * The order id and the signature are built from the sku, so each purchase can be told apart.
     */
    public Purchase purchase(String sku, String payload) throws JSONException {
        return new Purchase("inapp", new JSONObject().put("orderId", "GPA." + sku).put("productId", sku)
                .put("developerPayload", payload).toString(), "signature-" + sku);
    }

    /**
     * Owned items carry the payload "earlier", unlike purchases made through the flow, which carry
     * the caller's extraData.
     */
    public void own(String sku) throws JSONException {
        inventory.purchaseMap.put(sku, purchase(sku, "earlier"));
    }

    @Override
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(setupResponse, "setup"));
    }

    @Override
    public void queryInventoryAsync(boolean details, List<String> skus, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory"), inventory);
    }

    @Override
    public void launchPurchaseFlow(android.app.Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        payload = extraData;
        try {
            // Any response code other than OK reports failure with a null purchase.
            boolean bought = purchaseResponse == BILLING_RESPONSE_RESULT_OK;
            listener.onIabPurchaseFinished(new IabResult(purchaseResponse, "purchase"), bought ? purchase(sku, extraData) : null);
        } catch (JSONException e) {
            // JSONException is checked, and the overridden signature cannot declare it.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The sku is recorded before delegating, so it is listed even if the real consumption then
        // fails.
        consumed.add(purchase.getSku());
        super.consumeAsync(purchase, listener);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is stored as "requestCode/resultCode", for example "10001/-1", and returning
        // true claims every result as handled.
        activityResult = requestCode + "/" + resultCode;
        return true;
    }
}
