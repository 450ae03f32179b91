/*
 * Plays a product's preview. The "_preview" id suffix keeps saved progress apart from the full
 * product, and the source reports no progress, no chapters and no play state.
 */
package com.melvoto.blacklibraryaudio.api

import android.net.Uri
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager
import com.melvoto.blacklibraryaudio.models.Chapter
import com.melvoto.blacklibraryaudio.models.Product

class PreviewPlaySource(product: Product) : BaseProductPlaySource(product) {
    override fun getId(): String = product.id + "_preview"

    override fun getUri(): Uri = Uri.parse(product.preview)

    override fun getProgress() = MediaPlayerManager.NO_PROGRESS
    override fun getChapters() = emptyList<Chapter>()
    override fun getPlayState() = null
}
