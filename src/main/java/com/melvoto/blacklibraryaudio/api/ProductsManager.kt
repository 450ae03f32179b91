/*
 * Top-level product operations built on one shared ProductsService: refreshing products,
 * validating purchases, saving playback progress, searching, and keeping search suggestions as
 * JSON in shared preferences. After a successful sync, a background thread first updates purchased
 * products and then adds product titles and authors to the suggestions.
 */
package com.melvoto.blacklibraryaudio.api

import android.text.TextUtils
import com.melvoto.blacklibraryaudio.billing.Iab
import com.melvoto.blacklibraryaudio.models.MediaMetaData
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection
import com.melvoto.blacklibraryaudio.utils.Util
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Preference key that holds the suggestions as a JSON array of strings.
 */
private const val KEY_SEARCH_TERMS = "key_search_terms"

private val productsService = ApiManager.getRestAdapter().create(ProductsService::class.java)

fun getLiveProducts(handler: FailureHandler?) {
    val call = productsService.getProducts()
    call.enqueue(ProductsCallback(handler))
}

fun getPurchaseValidationResponse(product: Product,
                                  receipt: Iab.PurchaseReceipt?): Iab.PurchaseValidationResponse? {
    // This call runs synchronously, so it must be made off the main thread. A non-success response
    // or any thrown error gives null.
    try {
        return productsService.getPurchaseValidationResponse(product.id,
                receipt).execute().body()
    } catch (e: Throwable) {
        Util.log("Error obtaining PurchaseValidationResponse from server.", e)
        return null
    }
}

fun processDownloadedProducts() {
        Thread {
            // Interruption is checked before each step, so a stopped thread skips whatever work
            // remains.
            if (Thread.interrupted()) return@Thread
            Iab.updatePurchasedProducts()
            if (Thread.interrupted()) return@Thread
            processSearchSuggestions()
        }.start()
}

fun getSearchSuggestions(): MutableList<String> {
    var result = mutableListOf<String>()

    val terms = Util.getSharedPreferences().getString(KEY_SEARCH_TERMS, "")

    // If nothing is stored, an empty mutable list is returned. Otherwise the JSON is parsed with a
    // TypeToken so the generic element type is kept.
    if (!TextUtils.isEmpty(terms)) {
        val type = object : TypeToken<MutableList<String>>() {}.type
        result = Gson().fromJson(terms, type)
    }

    return result
}

private fun processAuthorSearchSuggestions(downloadedProduct: Product,
                                           searchSuggestions: MutableList<String>) {
    val authorList = downloadedProduct.authors ?: return

    // Only authors not already in the list are appended, and the existing order is kept.
    val authorTermsToAdd = authorList.filterNot { searchSuggestions.contains(it) }


    authorTermsToAdd.forEach { searchSuggestions.add(it) }
}

private fun processSearchSuggestions() {
    val searchSuggestions = getSearchSuggestions()

    val downloadedProducts = ProductCollection()

    downloadedProducts.get()
            .forEach {
                if (!searchSuggestions.contains(it.title) && !TextUtils.isEmpty(it.title)) {
                    searchSuggestions.add(it.title)
                }
                processAuthorSearchSuggestions(it, searchSuggestions)
            }

    // Nulls are dropped before serializing, and apply writes the preference asynchronously.
    Util.getSharedPreferences().edit().putString(KEY_SEARCH_TERMS,
            Gson().toJson(searchSuggestions.filterNotNull())).apply()
    downloadedProducts.close()
}

fun saveProgress(id: String, duration: Long, position: Long) {
    // Progress is stored under the id as given, so a preview keeps its own entry. The product
    // itself is found without the suffix: "abc_preview" uses product "abc".
    val productId = id.replace("_preview", "")
    val mediaMetaDataCollection = MediaMetaDataCollection()
    val productCollection = ProductCollection()

    val product = productCollection.get(productId)
    var mediaMetaData = mediaMetaDataCollection.get(id)

    if (mediaMetaData == null) {
        mediaMetaData = MediaMetaData(id, duration)
        mediaMetaDataCollection.put(mediaMetaData, false)
        // On the first save the entry is created, and the copy read back from the collection is
        // linked as the product's play state.
        productCollection.setPlayState(product, mediaMetaDataCollection.get(mediaMetaData.fileId), false)
    }

    mediaMetaDataCollection.updateProgress(mediaMetaData, duration, position, true)

    mediaMetaDataCollection.close()
    productCollection.close()
}

fun searchWithValue(searchTerm: String, listener: OnProductSearchCompletedListener?) {
    // A blank term or a missing listener returns without any callback.
    if (searchTerm.isBlank() || listener == null) return

    val collection = ProductCollection()
    listener.onSearchCompleted(collection.search(searchTerm))
    collection.close()
}
