/*
 * Keeps productId and the already formatted price string. Missing keys become "". Invalid JSON
 * throws, and IabHelper reports that as a failed inventory refresh.
 */
package com.selmefen.whoviewedmyprofile.util;

import org.json.JSONException;
import org.json.JSONObject;

// One item of the billing service's DETAILS_LIST.
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
