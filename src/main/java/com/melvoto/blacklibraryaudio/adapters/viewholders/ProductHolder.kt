/*
 * Binds one product row: a cover image loaded through Fresco, plus two icons that are hidden on
 * every bind. bind sends the product and its cover view to the click callback and requests the
 * small cover resized to the store-front item size. It keeps the product for the holder's lifetime
 * and, on API 21 and later, names the cover's transition after the product id. unbind clears the
 * stored product.
 */
package com.melvoto.blacklibraryaudio.adapters.viewholders

import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.melvoto.blacklibraryaudio.R
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.ui.WorkableImageView

class ProductHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val cover: SimpleDraweeView = itemView.findViewById(R.id.row_audio_collection_cover)
    private val workableImageView: WorkableImageView = itemView.findViewById(R.id.row_audio_collection_availability_icon)
    private val icon: ImageView = itemView.findViewById(R.id.row_audio_collection_icon)
    private var product: Product? = null

    fun bind(product: Product, onClick: (product: Product, cover: ImageView) -> Unit) {
        // Recycled rows may still show an earlier row's icons, so both are reset here.
        icon.visibility = View.INVISIBLE
        workableImageView.visibility = View.INVISIBLE
        itemView.setOnClickListener { onClick(product, cover) }

        // ResizeOptions asks Fresco to decode the image down to a square of the item dimension,
        // not its full size.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(product.coverSmall))
            .setResizeOptions(
                ResizeOptions(
                    cover.context.resources.getDimension(R.dimen.store_front_audio_item_dimen).toInt(),
                    cover.context.resources.getDimension(R.dimen.store_front_audio_item_dimen).toInt()
                )
            ).build()
        // Passing the current controller lets Fresco reuse it for the new request.
        val controller = Fresco.newDraweeControllerBuilder().setOldController(cover.controller)
            .setImageRequest(request).build() as PipelineDraweeController

        cover.controller = controller
        this.product = product

        if (Build.VERSION.SDK_INT >= 21) {
            cover.transitionName = product.id
        }
    }

    fun unbind() {
        product = null
    }
}
