/*
 * Shows Product rows in a RecyclerView, each inflated from the audio collection row layout and
 * bound by ProductHolder, with clicks forwarded to the listener. The rows come from data, which
 * update replaces after diffing the old and new lists, so only changed rows are dispatched.
 */
package com.melvoto.blacklibraryaudio.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvoto.blacklibraryaudio.R
import com.melvoto.blacklibraryaudio.adapters.diffutils.ProductDiffUtilCallback
import com.melvoto.blacklibraryaudio.adapters.viewholders.ProductHolder
import com.melvoto.blacklibraryaudio.models.Product

class StoreFrontProductAdapter @JvmOverloads constructor(
    private val productClickListener: AudioCollectionAdapter.OnProductItemActionListener,
    val data: MutableList<Product> = mutableListOf()
) : RecyclerView.Adapter<ProductHolder>() {

    init {
        // Stable ids come from getItemId, so two products whose id hashes collide would share an
        // id.
        setHasStableIds(true)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder = ProductHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.row_audio_collection, parent, false)
    )

    override fun onBindViewHolder(holder: ProductHolder, position: Int) = holder.bind(data[position], productClickListener::onProductItemClicked)

    override fun onViewRecycled(holder: ProductHolder) {
        super.onViewRecycled(holder)
        // Drops the holder's reference to its product once the row leaves the screen.
        holder.unbind()
    }

    fun update(newData: List<Product>) {
        // The callback holds data itself as the old list, so the diff must be computed before data
        // is cleared.
        val diffUtil = DiffUtil.calculateDiff(ProductDiffUtilCallback(data, newData), true)
        data.clear()
        data.addAll(newData)
        diffUtil.dispatchUpdatesTo(this)
    }

    override fun getItemId(position: Int) = data[position].id.hashCode().toLong()
}
