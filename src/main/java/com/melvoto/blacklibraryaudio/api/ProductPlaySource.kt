package com.melvoto.blacklibraryaudio.api

import android.net.Uri
import com.melvoto.blacklibraryaudio.download.BLDownloadManager
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager
import com.melvoto.blacklibraryaudio.models.Chapter
import com.melvoto.blacklibraryaudio.models.MediaMetaData
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection

class ProductPlaySource(product: Product) : BaseProductPlaySource(product) {

    /**
     * Looked up once, at construction, by product id. It is null when no metadata was ever saved
     * for this product.
     */
    override val playState: MediaMetaData?

    init {
        val mediaMetaDataCollection = MediaMetaDataCollection(false)
        playState = mediaMetaDataCollection.get(product.id)
        mediaMetaDataCollection.close()
    }

    /**
     * Stored progress is truncated to Int. Without a play state, this falls back to NO_PROGRESS.
     */
    override val progress: Int
        get() = if (playState != null)
                    playState.progress.toInt()
                else
                    MediaPlayerManager.NO_PROGRESS

    override val chapters: List<Chapter>
        get() = playState?.chapters ?: emptyList()

    /**
     * Plays the product's local download file rather than a remote URL.
     */
    override val uri: Uri
        get() = Uri.fromFile(
                BLDownloadManager.getProductFile(product.id))

}
