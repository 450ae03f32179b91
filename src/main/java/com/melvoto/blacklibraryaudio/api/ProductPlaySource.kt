/*
 * Plays a product from its local file, with progress and chapters taken from the MediaMetaData
 * stored under the product id.
 */
package com.melvoto.blacklibraryaudio.api

import android.net.Uri
import com.melvoto.blacklibraryaudio.download.BLDownloadManager
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager
import com.melvoto.blacklibraryaudio.models.Chapter
import com.melvoto.blacklibraryaudio.models.MediaMetaData
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection

class ProductPlaySource(product: Product) : BaseProductPlaySource(product) {

    private val playState: MediaMetaData?

    init {
        // The metadata is looked up only once here, so every getter returns this same reference
        // instead of querying again.
        val mediaMetaDataCollection = MediaMetaDataCollection(false)
        playState = mediaMetaDataCollection.get(product.id)
        mediaMetaDataCollection.close()
    }

    override fun getPlayState() = playState

    /**
     * Returns NO_PROGRESS when no metadata was stored. Otherwise it returns the stored progress,
     * converted with toInt.
     */
    override fun getProgress(): Int =
                if (playState != null)
                    playState.progress.toInt()
                else
                    MediaPlayerManager.NO_PROGRESS

    override fun getChapters(): List<Chapter> = playState?.chapters ?: emptyList()

    override fun getUri(): Uri = Uri.fromFile(
                BLDownloadManager.getProductFile(product.id))

}
