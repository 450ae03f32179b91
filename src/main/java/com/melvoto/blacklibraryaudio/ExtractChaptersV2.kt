/*
 * Reads ID3 chapter frames from an audio file's metadata and turns them into Chapter objects. It
 * loads metadata through Media3's MetadataRetriever, keeps the last table-of-contents frame, and
 * maps each chapter frame by its id. It then walks the table's child ids in order to look up each
 * chapter. Any exception, including a missing table of contents, is logged and returns an empty
 * list.
 */
package com.melvoto.blacklibraryaudio

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.extractor.metadata.id3.ChapterFrame
import androidx.media3.extractor.metadata.id3.ChapterTocFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import com.melvoto.blacklibraryaudio.models.Chapter
import com.melvoto.blacklibraryaudio.utils.Util

fun extractChaptersV2(
    context: Context,
    path: String,
): List<Chapter> {
    try {
        // get() blocks until retrieval finishes, and only the first format of the first track
        // group is inspected.
        val trackGroups = MetadataRetriever.retrieveMetadata(context, MediaItem.fromUri(path)).get()
        // A file with no metadata returns an empty list without logging.
        val metadata = trackGroups[0].getFormat(0).metadata ?: return emptyList()
        val items = mutableMapOf<String, Metadata.Entry>()
        var toc: ChapterTocFrame? = null
        for (i in 0 until metadata.length()) {
            val entry = metadata.get(i)
            when (entry) {
                is ChapterTocFrame -> toc = entry
                is ChapterFrame -> items[entry.chapterId] = entry
                else -> System.out.print(entry)
            }
        }
        // Chapters are ordered as listed in the table of contents
        return requireNotNull(toc).children
            .mapNotNull { items[it] as? ChapterFrame }
            .mapIndexed { i, chapter ->
                val titleFrame = chapter.getSubFrame(0) as TextInformationFrame
                // The index counts only chapters found in the map, from zero, so the third found
                // chapter without a title becomes "Chapter 2".
                val title = titleFrame.values.firstOrNull() ?: "Chapter $i"
                val start = chapter.startTimeMs
                val end = chapter.endTimeMs

                Chapter(title, start, end)
            }
    } catch (e: Exception) {
        Util.log("Error parsing ChaptersV2!", e)
        return emptyList()
    }
}
