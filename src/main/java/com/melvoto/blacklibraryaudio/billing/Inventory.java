package com.melvoto.blacklibraryaudio.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and SKU details that one inventory query found, both by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * The owned SKUs of one item type, in the order they were added. A purchase whose JSON
     * carries "autoRenewing" is a subscription (BillingClient.SkuType.SUBS), any other an in-app
     * item (INAPP).
     */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : purchaseMap.entrySet()) {
            if (itemType.equals(getItemType(entry.getValue()))) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Files the purchase under each of its SKUs; a later purchase of the same SKU replaces it.
     */
    public void addPurchase(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            purchaseMap.put(sku, purchase);
        }
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    private static String getItemType(Purchase purchase) {
        try {
            return new JSONObject(purchase.getOriginalJson()).has("autoRenewing")
                    ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        } catch (JSONException e) {
            return BillingClient.SkuType.INAPP;
        }
    }
}
