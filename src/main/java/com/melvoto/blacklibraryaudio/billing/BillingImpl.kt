/*
 * Wraps a Play Billing client for one-time products and subscriptions: it connects at
 * construction, receives purchase updates as the client's listener, and offers blocking inventory
 * queries plus a purchase-flow launcher. Updates arriving in onPurchasesUpdated have their
 * signatures checked with Security.verifyPurchase, verified unacknowledged ones are acknowledged,
 * and processDownloadedProducts runs after any OK update. queryInventory fills one Inventory by
 * calling queryPurchases and querySkuDetails in turn. Each of those turns an async library call
 * into a synchronous Int result by waiting on a CountDownLatch. Failures come back as library
 * response codes or as the negative companion codes, and queryInventory turns any non-OK result
 * into an IabException.
 */
package com.melvoto.blacklibraryaudio.billing

import android.app.Activity
import android.content.Context
import android.os.RemoteException
import android.text.TextUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.melvoto.blacklibraryaudio.api.processDownloadedProducts
import com.melvoto.blacklibraryaudio.utils.Util
import java.util.concurrent.CountDownLatch
import org.json.JSONException

/**
 * Registered as the client's PurchasesUpdatedListener in init, so the outcome of
 * launchPurchaseFlow arrives in onPurchasesUpdated rather than as a return value.
 */
class BillingImpl(context: Context) : PurchasesUpdatedListener, ConsumeResponseListener {

    private var billingClient: BillingClient

    init {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // startConnection returns at once and setup completes later in onBillingSetupFinished, so
        // calls made before then meet a client that is not ready, which ready() exposes.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Util.log("In App Billing successfully setup.")
                } else {
                    Util.log("In App Billing failed setup.")
                }
            }

            // A disconnect is only logged; nothing here restarts the connection.
            override fun onBillingServiceDisconnected() {
                Util.log("In App Billing Disconnected.")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A null list is only logged; with an OK code the flow still reaches
        // processDownloadedProducts below.
        if (purchases == null) {
            Util.log("Purchase data is null.")
        }

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Util.log("Purchase successful.")
                purchases?.forEach { purchase ->
                    Util.log("Purchase: ${purchase.skus}")
                    val verified = Security.verifyPurchase(
                        Iab.publicKey,
                        purchase.originalJson,
                        purchase.signature
                    )
                    // A purchase that fails verification is only logged, neither acknowledged nor
                    // rejected here; one already acknowledged is skipped, so repeated updates for
                    // the same purchase do not acknowledge it again.
                    if (!verified) {
                        Util.log("Purchase signature verification failed: ${purchase.skus}")
                    } else if (!purchase.isAcknowledged) {
                        acknowledgePurchase(purchase)
                    }
                }
                // Runs once per OK update, after the loop, whatever the verification outcome of
                // the individual purchases.
                processDownloadedProducts()
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Util.log("Purchase failed. User Cancelled.")
            }
            else -> {
                Util.log("Purchase failed. Result code: ${billingResult.responseCode}")
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The acknowledgement result arrives asynchronously and is only logged; onPurchasesUpdated
        // does not wait for it.
        billingClient.acknowledgePurchase(params) { billingResult ->

            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Util.log("Purchase acknowledged")
                }
                else -> {
                    Util.log("Purchase acknowledgement failed with code: ${billingResult.responseCode}")
                }
            }
        }
    }

    fun ready(): Boolean {
        return billingClient.isReady
    }


    /**
     * Steps run in order: owned in-app items, optionally their details, owned subscriptions if the
     * device reports support, then subscription details. The first non-OK step throws, discarding
     * the partly filled Inventory. Subscription details are requested whenever querySkuDetails is
     * true, even when the feature check was not OK; querySkuDetails then finds no owned SUBS SKUs
     * and uses only moreSubsSkus, returning OK without a call when that is null or empty.
     */
    @Throws(IabException::class)
    fun queryInventory(
        querySkuDetails: Boolean,
        moreItemSkus: List<String>?,
        moreSubsSkus: List<String>?
    ): Inventory {
        try {
            val inv = Inventory()
            var r = queryPurchases(inv, BillingClient.SkuType.INAPP)
            if (r != BillingClient.BillingResponseCode.OK) {
                throw IabException(r, "Error refreshing inventory (querying owned items).")
            }

            if (querySkuDetails) {
                r = querySkuDetails(BillingClient.SkuType.INAPP, inv, moreItemSkus)
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw IabException(r, "Error refreshing inventory (querying prices of items).")
                }
            }

            // if subscriptions are supported, then also query for owned subscriptions
            r = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
            if (r == BillingClient.BillingResponseCode.OK) {
                r = queryPurchases(inv, BillingClient.SkuType.SUBS)
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw IabException(r, "Error refreshing inventory (querying owned subscriptions).")
                }
            }

            if (querySkuDetails) {
                r = querySkuDetails(BillingClient.SkuType.SUBS, inv, moreSubsSkus)
                if (r != BillingClient.BillingResponseCode.OK) {
                    throw IabException(r, "Error refreshing inventory (querying prices of subscriptions).")
                }
            }

            return inv
        } catch (e: RemoteException) {
            // Maps the checked exceptions declared by the helpers to companion codes, so callers
            // handle only IabException.
            throw IabException(BILLING_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e)
        } catch (e: JSONException) {
            throw IabException(BILLING_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e)
        }
    }

    fun consumePurchase(purchaseToken: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
    }

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
    }

    /**
     * Passes no extra subscription SKUs, so subscription details cover only owned subscriptions.
     */
    @Throws(IabException::class)
    fun queryInventory(querySkuDetails: Boolean, moreItemSkus: List<String>?): Inventory {
        return queryInventory(querySkuDetails, moreItemSkus, null)
    }

    @Throws(RemoteException::class, JSONException::class)
    fun querySkuDetails(itemType: String, inv: Inventory, moreSkus: List<String>?): Int {
        Util.log("Querying SKU details.")
        // Owned SKUs come first and extra SKUs are appended only if absent: owned [a] with
        // moreSkus [a, b] gives [a, b], so no SKU is requested twice.
        val skuList = mutableListOf<String>()
        skuList.addAll(inv.getAllOwnedSkus(itemType))
        moreSkus?.forEach { sku ->
            if (!skuList.contains(sku)) {
                skuList.add(sku)
            }
        }
        // An empty list returns OK without calling the library, leaving inv without details for
        // this type.
        if (skuList.size == 0) {
            Util.log("queryPrices: nothing to do because there are no SKUs.")
            return BillingClient.BillingResponseCode.OK
        }

        var skuDetailsList: MutableList<SkuDetails>? = null
        val builder = SkuDetailsParams.newBuilder()
        builder.setSkusList(skuList).setType(itemType)

        // CountDownLatch to wait for the querySkuDetailsAsync response
        val latch = CountDownLatch(1)
        // This default is returned if the wait is interrupted before the callback sets a result.
        var result = BillingClient.BillingResponseCode.DEVELOPER_ERROR

        // The callback writes result and skuDetailsList before countDown, and the await below lets
        // the waiting thread see those writes.
        billingClient.querySkuDetailsAsync(builder.build()) { billingResult, skuDetails ->
            result = billingResult.responseCode
            skuDetailsList = skuDetails
            latch.countDown()
        }

        // Blocks the calling thread until the async callback fires, so queryInventory has to run
        // off the thread that delivers billing callbacks.
        try {
            latch.await()
        } catch (e: InterruptedException) {
            Util.log("InterruptedException: ${e.message}")
        }
        if (result != BillingClient.BillingResponseCode.OK) {
            Util.log("querySkuDetailsAsync() failed: $result")
            return result
        }
        // With an OK code, a null list adds nothing and still counts as success.
        skuDetailsList?.let {
            for (skuDetails in it) {
                Util.log("Got sku details: $skuDetails")
                inv.addSkuDetails(skuDetails)
            }
        }
        return BillingClient.BillingResponseCode.OK
    }

    @Throws(JSONException::class, RemoteException::class)
    fun queryPurchases(inv: Inventory, itemType: String): Int {
        Util.log("Querying owned items, item type: $itemType")
        // Set inside the callback; one failing purchase marks the whole query as failed.
        var verificationFailed = false

        // CountDownLatch to wait for the queryPurchasesAsync response
        val latch = CountDownLatch(1)
        // Returned unchanged if the wait is interrupted before the callback runs.
        var result = BillingClient.BillingResponseCode.DEVELOPER_ERROR

        billingClient.queryPurchasesAsync(itemType) { billingResult, purchaseList ->
            Util.log("Owned items response: ${billingResult.toString()}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchaseList.forEach { purchase ->
                    if (Security.verifyPurchase(
                            Iab.publicKey,
                            purchase.originalJson,
                            purchase.signature
                        )
                    ) {
                        // Only the first SKU of the purchase is logged; addPurchase receives the
                        // whole purchase.
                        Util.log("Sku is owned: ${purchase.skus[0]}")
                        if (TextUtils.isEmpty(purchase.purchaseToken)) {
                            Util.log("BUG: empty/null token!")
                        }
                        inv.addPurchase(purchase)
                    } else {
                        verificationFailed = true
                    }
                }

                // With three purchases of which one fails verification, the two verified ones are
                // already in inv but the result is BILLING_VERIFICATION_FAILED, so queryInventory
                // throws and that inventory is never returned.
                result = if (verificationFailed) {
                    BILLING_VERIFICATION_FAILED
                } else {
                    BillingClient.BillingResponseCode.OK
                }
            } else {
                Util.log("queryPurchasesAsync() failed: ${billingResult.toString()}")
                // Library failure codes pass through unchanged for queryInventory to wrap.
                result = billingResult.responseCode
            }

            latch.countDown()
        }

        // Wait for the queryPurchasesAsync response
        try {
            latch.await()
        } catch (e: InterruptedException) {
            Util.log("InterruptedException: ${e.message}")
        }

        return result
    }

    /**
     * Blocks on queryInventory, so the threading rule noted in querySkuDetails applies here too,
     * and its IabException propagates to the caller.
     */
    fun launchPurchaseFlow(activity: Activity, productId: String) {
        val inv = queryInventory(true, listOf(productId))

        if (inv == null) {
            Util.log("Purchase cancelled. Inventory not found.")
            return
        }

        // A null result ends the flow with only a log entry, so the caller gets no signal that
        // nothing was launched.
        val skuDetails = inv.getSkuDetails(productId)
        if (skuDetails == null) {
            Util.log("Purchase cancelled. Sku not found.")
            return
        }

        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        // The BillingResult of the launch is not checked; the purchase outcome is seen only
        // through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params)
    }

    companion object {
        /**
         * These negative codes share the Int result space with library response codes:
         * queryPurchases returns -1003, and queryInventory uses the other two when wrapping
         * exceptions.
         */
        const val BILLING_VERIFICATION_FAILED = -1003
        const val BILLING_REMOTE_EXCEPTION = -1001
        const val BILLING_BAD_RESPONSE = -1002
    }
}
