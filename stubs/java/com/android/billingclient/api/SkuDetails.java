// Stand-in for com.android.billingclient.api.SkuDetails (not served by the registries here): only the
// members this app calls. The app has no billing client here, so it never loads any product and
// nothing is ever purchased; a SkuDetails is only the store's JSON of one product.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }
    public String getPrice() { return json.optString("price"); }
}
