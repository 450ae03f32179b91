/*
 * Base play source that exposes a product's id, title and large cover image, and chooses at
 * construction which Product instance all later calls read from.
 */
package com.melvoto.blacklibraryaudio.api

import com.melvoto.blacklibraryaudio.media.MediaPlayerManager
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection

abstract class BaseProductPlaySource(product: Product)
    : MediaPlayerManager.PlaySource {
    var product: Product
        protected set

    override fun getId(): String = product.id

    override fun getTitle(): String? = product.title

    override fun getImageUrl(): String? = product.coverLarge

    init {
        // A managed product is re-read from its own collection instance
        val productCollection = ProductCollection(false)
        // A valid product is fetched again by id and the collection is closed right after. Any
        // other product is kept exactly as it was passed in.
        this.product = when (product.isValid) {
            true -> productCollection.get(product.id)
            false -> product
        }
        productCollection.close()
    }
}
