// Stand-in for the Play Store's in-app billing v3 service (bound by the host for
// com.android.vending.billing.InAppBillingService.BIND): its own catalogue, the purchases owned,
// and the buy screen's answer (buyResult). It has no Google private key, so it signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private static final String[][] CATALOGUE = {{"2_coins", "$0.99"}, {"6_coins", "$1.99"},
            {"13_coin", "$3.99"}, {"25_coins", "$6.99"}, {"40_coins", "$9.99"}, {"70_coins", "$14.99"},
            {"120_coins", "$19.99"}};

    public boolean paid;

    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {sku, purchase json}
    private String buyPackage, buySku, buyPayload;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    private static String price(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) return item[1];
        }
        return null;
    }

    private static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(map).toString();
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = price(sku);
            // Each entry holds only productId, type and price; the Play Store's entries also carry
            // fields such as title, description and price_amount_micros.
            if (price != null) details.add(json("productId", sku, "type", type, "price", price));
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // Every owned purchase comes back in one bundle whatever the type, with no
        // INAPP_CONTINUATION_TOKEN, while the Play Store filters by type and pages long lists.
        for (String[] p : owned.values()) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add("");
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (price(sku) == null) return response(4); // ITEM_UNAVAILABLE
        for (String[] p : owned.values()) {
            if (p[0].equals(sku)) return response(7); // ITEM_ALREADY_OWNED
        }
        buyPackage = packageName;
        buySku = sku;
        buyPayload = developerPayload;
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    // The buy screen's result data for the last buy: unpaid = user canceled, paid = an owned purchase.
    public synchronized Intent buyResult() {
        Intent data = new Intent();
        if (!paid) return data.putExtra("RESPONSE_CODE", 1);
        String token = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        String purchase = json("orderId", "GPA." + now, "packageName", buyPackage, "productId", buySku,
                "purchaseTime", now, "purchaseState", 0, "developerPayload", buyPayload, "purchaseToken", token);
        owned.put(token, new String[]{buySku, purchase});
        return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // 8: ITEM_NOT_OWNED
    }
}
