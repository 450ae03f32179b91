package com.melvoto.blacklibraryaudio.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.Util;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's billing entry point: one BillingImpl, the owned state and prices of the products,
 * the purchase flow, and the receipt the product server validates before it gives the audio URL.
 */
public class Iab {

    /**
     * The store listing's base64 RSA public key. None is held here, so every purchase signature
     * check fails and the purchase check stays in force.
     */
    public static final String publicKey = "";

    private static BillingImpl billing;

    public static synchronized void setupBilling() {
        if (billing == null) {
            billing = new BillingImpl(App.getContext());
        }
    }

    private static synchronized BillingImpl getBilling() {
        setupBilling();
        return billing;
    }

    /**
     * Blocks, so it must run off the main thread. Stores each product's PurchasedState and
     * purchase time from the inventory; when the inventory cannot be had the stored state stays.
     */
    public static void updatePurchasedProducts() {
        Realm realm = Realm.getDefaultInstance();
        try {
            List<String> skus = new ArrayList<>();
            for (Product product : realm.where(Product.class).findAll()) {
                if (!TextUtils.isEmpty(product.getProductIdentifier())) {
                    skus.add(product.getProductIdentifier());
                }
            }
            final Inventory inventory = getBilling().queryInventory(true, skus);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Product product : realm.where(Product.class).findAll()) {
                        Purchase purchase = getOwnedPurchase(inventory, product.getProductIdentifier());
                        product.setPurchased(getState(inventory, product.getProductIdentifier()));
                        product.setPurchaseTime(purchase != null ? purchase.getPurchaseTime() : 0);
                    }
                }
            });
        } catch (Exception e) {
            Util.log("Error updating purchased products.", e);
        } finally {
            realm.close();
        }
    }

    /**
     * Tells the priceable, on the main thread, its product's state and price once the inventory
     * query returns; tells it nothing if that query fails or the product can already be opened.
     */
    public static void priceItem(final Priceable priceable) {
        final String sku = priceable.getProductIdentifier();
        Realm realm = Realm.getDefaultInstance();
        Product product = realm.where(Product.class).equalTo("productIdentifier", sku).findFirst();
        boolean canBeOpened = product != null && product.canBeOpened();
        realm.close();
        if (canBeOpened) {
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Inventory inventory = getBilling().queryInventory(true, Collections.singletonList(sku));
                    final Product.PurchasedState state = getState(inventory, sku);
                    SkuDetails details = inventory.getSkuDetails(sku);
                    final String price = details != null ? details.getPrice() : null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            priceable.setPurchaseState(state, price);
                        }
                    });
                } catch (Exception e) {
                    Util.log("Error pricing " + sku, e);
                }
            }
        }).start();
    }

    /**
     * Runs BillingImpl's purchase flow off the main thread; a failure is logged and the product
     * stays unpaid.
     */
    public static void beginProductPurchaseFlow(final Activity activity, final String sku) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getBilling().launchPurchaseFlow(activity, sku);
                } catch (Exception e) {
                    Util.log("Purchase flow for " + sku + " failed.", e);
                }
            }
        }).start();
    }

    /**
     * Blocks, so it must run off the main thread. Null when the product has no owned purchase or
     * the inventory cannot be had.
     */
    public static PurchaseReceipt getPurchaseReceipt(Product product) {
        try {
            Purchase purchase = getOwnedPurchase(getBilling().queryInventory(false, null), product.getProductIdentifier());
            return purchase != null ? new PurchaseReceipt(purchase) : null;
        } catch (Exception e) {
            Util.log("Error obtaining the purchase receipt.", e);
            return null;
        }
    }

    private static Purchase getOwnedPurchase(Inventory inventory, String sku) {
        Purchase purchase = inventory.getPurchase(sku);
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? purchase : null;
    }

    /**
     * Owned: PURCHASED; on sale (the store knows the SKU): NOT_PURCHASED; else NOT_YET_AVAILABLE.
     */
    private static Product.PurchasedState getState(Inventory inventory, String sku) {
        if (getOwnedPurchase(inventory, sku) != null) {
            return Product.PurchasedState.PURCHASED;
        }
        return inventory.getSkuDetails(sku) != null ? Product.PurchasedState.NOT_PURCHASED : Product.PurchasedState.NOT_YET_AVAILABLE;
    }

    /**
     * The body posted to the product server's download endpoint.
     */
    public static class PurchaseReceipt {
        private final String orderId;
        private final String packageName;
        private final String productId;
        private final String purchaseToken;

        public PurchaseReceipt(Purchase purchase) {
            orderId = purchase.getOrderId();
            packageName = purchase.getPackageName();
            productId = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
            purchaseToken = purchase.getPurchaseToken();
        }

        public String getProductId() {
            return productId;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }

    /**
     * The product server's answer for a paid purchase.
     */
    public static class PurchaseValidationResponse {
        private String audioUrl;

        public String getAudioUrl() {
            return audioUrl;
        }
    }
}
