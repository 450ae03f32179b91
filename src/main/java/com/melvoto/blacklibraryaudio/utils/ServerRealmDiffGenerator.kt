package com.melvoto.blacklibraryaudio.utils

import com.melvoto.blacklibraryaudio.models.Identifiable

object ServerRealmDiffGenerator {
    fun <T : Identifiable> generate(
        oldData: List<T>,
        newData: List<T>,
        merge: (T, T) -> T
    ): ServerRealmDiffResult<T> {
        if (oldData.isEmpty() && newData.isEmpty()) {
            return ServerRealmDiffResult(listOf(), listOf())
        }

        val toBeRemoved = mutableListOf<T>()
        val toBeSaved = mutableListOf<T>()

        // items are matched by id only; find takes the first hit, so with duplicate ids later ones
        // are ignored.
        oldData.forEach { item ->
            newData.find { it.id == item.id }?.let {
                // it's in the new data... do nothing
            } ?: run {
                // it's not in the new data, remove it
                toBeRemoved.add(item)
            }
        }

        newData.forEach { item ->
            oldData.find { it.id == item.id }?.let {
                // equal items land in neither list; merge gets the old item first and the new one
                // second.
                if (it != item) {
                    toBeSaved.add(merge(it,item))
                }
                // it's in the old data, and it's not equal, so update it
            } ?: run {
                // it's not in the old data, add it to be saved
                toBeSaved.add(item)
            }
        }

        return ServerRealmDiffResult(toBeRemoved,toBeSaved)
    }
}
