/*
 * Carries a diff's output: entries absent from new data, and new or changed entries.
 */
package com.melvoto.blacklibraryaudio.utils

import com.melvoto.blacklibraryaudio.models.Identifiable

/**
 * Declared out T, so a subtype's result also serves as its supertype's.
 */
data class ServerRealmDiffResult<out T : Identifiable>(
    val toBeRemoved: List<T>,
    val toBeSaved: List<T>
)
