/*
 * Exercises billing: on a product page the price button stays "Loading" and clicking it starts
 * nothing while billing is unavailable; Security.verifyPurchase against a freshly generated RSA
 * key; a SKU details query that fails; Inventory lookups by SKU and type; and a receipt's token
 * reaching the server's validation. The product helper resyncs when the app's start sync missed
 * this sandbox's server, and purchase builds Purchase objects from JSON with no real signature.
 */
package com.melvoto.blacklibraryaudio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melvoto.blacklibraryaudio.ProductInfoActivity;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.ui.WorkableButton;
import com.melvoto.blacklibraryaudio.utils.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

/**
 * Job 16: billing behind the purchase check. Under Robolectric Play Billing reports unavailable,
 * which is the unpaid answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends TestSupport {

    /** Idles the main looper for the given time, for work on other threads that has nothing to show. */
    private static void idleFor(long millis) {
        // The deadline is wall-clock time; waitFor keeps idling the looper and delivering started
        // services until it passes, and its own ten-second limit means millis must stay below
        // that.
        long end = System.currentTimeMillis() + millis;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The product, once synced; the start's sync may have run before this sandbox's server. */
    private static Product product(String id) {
        TestSupport.waitFor(() -> true);
        // Resyncs only when the product is missing, so a sync already done at start is not
        // repeated.
        if (new ProductCollection().get(id) == null) {
            ProductsManagerKt.getLiveProducts(null);
        }
        // A new collection on each poll reads the store as it is now.
        TestSupport.waitFor(() -> new ProductCollection().get(id) != null);
        return new ProductCollection().get(id);
    }

    private static Purchase purchase(String sku, String token, boolean subscription) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + token)
                .put("packageName", App.getContext().getPackageName()).put("productId", sku)
                .put("purchaseTime", 1_600_000_000_000L).put("purchaseState", 0).put("purchaseToken", token);
        // Only subscriptions get autoRenewing; the inventory test expects such a purchase listed
        // under SUBS and the rest under INAPP.
        if (subscription) {
            json.put("autoRenewing", true);
        }
        return new Purchase(json.toString(), "unsigned");
    }

    @Test
    public void productDetailsShowLoadingAndThePurchaseFlowFailsQuietly() {
        // The services must be set up before the activity binds them.
        TestSupport.startServices();
        Product product = product("ab-003");
        ProductInfoActivity activity = Robolectric.buildActivity(ProductInfoActivity.class,
                ProductInfoActivity.getIntent(App.getContext(), product)).setup().get();
        WorkableButton price = activity.findViewById(R.id.dialog_product_listing_price);
        // One second lets billing's answer arrive; the button still reads Loading because that
        // answer is the unavailable one.
        idleFor(1000);
        assertEquals("Loading", price.getText().toString());

        // Clicking must start no activity, show no dialog, keep the activity open and leave the
        // product unpurchased.
        price.performClick();
        idleFor(1000);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotEquals(Product.PurchasedState.PURCHASED, new ProductCollection().get("ab-003").getPurchased());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysOwnSignatureOverTheUntouchedPurchase() throws Exception {
        // A new 2048-bit key pair each run, so only this test's private key can have produced the
        // signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = purchase("ab_quiet_reckoning", "tok-1", false).getOriginalJson();
        // SHA1withRSA over the JSON's UTF-8 bytes is the scheme verifyPurchase is checked against.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, json, signature));
        // Each rejected case changes one input: another key, an empty key, a 256-byte signature
        // this key did not make, text that is not Base64, a changed token in the JSON, and an
        // empty signature.
        assertFalse(Security.verifyPurchase(Iab.publicKey, json, signature));
        assertFalse(Security.verifyPurchase("", json, signature));
        assertFalse(Security.verifyPurchase(key, json, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        assertFalse(Security.verifyPurchase(key, json, "not base64 !"));
        assertFalse(Security.verifyPurchase(key, json.replace("tok-1", "tok-2"), signature));
        assertFalse(Security.verifyPurchase(key, json, ""));
    }

    @Test
    public void aFailedSkuDetailsQueryReportsItsCodeAndAddsNoDetails() throws Exception {
        Inventory inventory = new Inventory();
        // Under Robolectric the client never connects, so the query returns SERVICE_DISCONNECTED
        // and leaves the inventory without details.
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, new BillingImpl(App.getContext())
                .querySkuDetails(BillingClient.SkuType.INAPP, inventory, Collections.singletonList("ad_harrowfield")));
        assertNull(inventory.getSkuDetails("ad_harrowfield"));
    }

    @Test
    public void inventoryListsOwnedSkusByTypeAndDetailsBySku() throws Exception {
        Inventory inventory = new Inventory();
        inventory.addPurchase(purchase("ad_harrowfield", "tok-a", false));
        inventory.addPurchase(purchase("club", "tok-s", true));
        inventory.addPurchase(purchase("ab_verge_of_gold", "tok-b", false));
        // A second ad_harrowfield purchase: the lookup below returns tok-c, yet the SKU is listed
        // once, in its first position.
        inventory.addPurchase(purchase("ad_harrowfield", "tok-c", false));
        inventory.addSkuDetails(new SkuDetails(new JSONObject().put("productId", "ad_harrowfield")
                .put("type", BillingClient.SkuType.INAPP).put("price", "£4.99").toString()));

        // Owned INAPP SKUs come back in first-added order with ad_harrowfield once, and club is
        // excluded because it is a subscription.
        assertEquals(Arrays.asList("ad_harrowfield", "ab_verge_of_gold"), inventory.getAllOwnedSkus(BillingClient.SkuType.INAPP));
        assertEquals(Collections.singletonList("club"), inventory.getAllOwnedSkus(BillingClient.SkuType.SUBS));
        assertEquals("tok-c", inventory.getPurchase("ad_harrowfield").getPurchaseToken());
        assertEquals("£4.99", inventory.getSkuDetails("ad_harrowfield").getPrice());
        // Details exist only for a SKU that had details added; owning it is not enough.
        assertNull(inventory.getSkuDetails("ab_verge_of_gold"));
        assertNull(inventory.getPurchase("ad_gilded_verge"));
    }

    @Test
    public void receiptOfAPlacedPurchaseCarriesItsTokenToTheServersValidation() throws Exception {
        Product product = product("ab-005");
        // The product's identifier for ab-005 is ab_quiet_reckoning, which becomes the receipt's
        // product id.
        Iab.PurchaseReceipt receipt = new Iab.PurchaseReceipt(purchase(product.getProductIdentifier(), "receipt-ab-005", false));
        assertEquals("receipt-ab-005", receipt.getPurchaseToken());
        assertEquals("ab_quiet_reckoning", receipt.getProductId());

        // Unpaid until markPaid, so validation answers null.
        assertNull(ProductsManagerKt.getPurchaseValidationResponse(product, receipt));
        TestSupport.SERVER.markPaid("receipt-ab-005");
        Iab.PurchaseValidationResponse paid = ProductsManagerKt.getPurchaseValidationResponse(product, receipt);
        assertNotNull(paid);
        // The audio URL carries the product path and the receipt's token as its query.
        assertTrue(paid.getAudioUrl(), paid.getAudioUrl().endsWith("/app/products/ab-005/audio?token=receipt-ab-005"));
    }
}
