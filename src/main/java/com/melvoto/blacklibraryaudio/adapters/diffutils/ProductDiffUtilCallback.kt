/*
 * Tells DiffUtil how two Product lists relate: rows match when their ids are equal, and a matched
 * row is unchanged only when the whole Product compares equal.
 */
package com.melvoto.blacklibraryaudio.adapters.diffutils

import androidx.recyclerview.widget.DiffUtil
import com.melvoto.blacklibraryaudio.models.Product

class ProductDiffUtilCallback(
    private val oldList: List<Product>,
    private val newList: List<Product>
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition] == newList[newItemPosition]
}
