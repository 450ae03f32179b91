/*
 * ChapterCollection binds BaseCollection to Chapter and keeps all of its inherited read, write and
 * delete behaviour unchanged.
 */
package com.melvoto.blacklibraryaudio.models.collections;

import com.melvoto.blacklibraryaudio.models.Chapter;

public class ChapterCollection extends BaseCollection<Chapter> {

    public ChapterCollection() {
        super(Chapter.class);
    }

    public ChapterCollection(boolean attachToRealm) {
        super(Chapter.class, attachToRealm);
    }

}
