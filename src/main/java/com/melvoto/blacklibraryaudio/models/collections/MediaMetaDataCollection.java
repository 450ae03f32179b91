/*
 * MediaMetaDataCollection binds BaseCollection to MediaMetaData and looks up rows by fileId
 * instead of id. It adds two in-place updates, one that replaces chapters, duration and progress
 * and one that changes only duration and progress. Its delete removes the attached chapters first,
 * through a short-lived ChapterCollection, and then removes the metadata row.
 */
package com.melvoto.blacklibraryaudio.models.collections;

import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

public class MediaMetaDataCollection extends BaseCollection<MediaMetaData> {

    private static final String TAG = "REALMCollection";

    public MediaMetaDataCollection() {
        super(MediaMetaData.class);
    }

    public MediaMetaDataCollection(boolean attachToRealm) {
        super(MediaMetaData.class, attachToRealm);
    }

    /**
     * Queries by fileId; a call to get(String) goes through this method as well.
     */
    @Override
    public MediaMetaData get(String id, boolean attachToRealm) {
        MediaMetaData result;
        result = realm.where(MediaMetaData.class).equalTo("fileId", id).findFirst();
        if (result == null) {
            return null;
        }

        return (attachToRealm) ? result : realm.copyFromRealm(result);
    }

    public void update(MediaMetaData mediaMetaData, final List<Chapter> chapters, final long lengthInMilliseconds, final int progress, boolean async) {
        // Only the fileId string is captured, and the row is looked up again inside the
        // transaction, because an async transaction runs on another thread with its own Realm
        // instance.
        final String id = mediaMetaData.getFileId();
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaMetaData mediaMetaData = realm.where(MediaMetaData.class).equalTo("fileId", id).findFirst();
                // A row deleted in the meantime, or never stored, is skipped rather than created.
                if (mediaMetaData == null) {
                    return;
                }
                // Clearing first and then adding replaces the chapter list rather than appending
                // to it, so an update with three chapters leaves exactly three.
                mediaMetaData.getChapters().clear();
                mediaMetaData.getChapters().addAll(chapters);
                mediaMetaData.setDuration(lengthInMilliseconds);
                mediaMetaData.setProgress(progress);
            }
        }, async);
    }

    public void updateProgress(MediaMetaData mediaMetaData, final long duration, final long progress, boolean async) {
        final String id = mediaMetaData.getFileId();
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MediaMetaData mediaMetaData = realm.where(MediaMetaData.class).equalTo("fileId", id).findFirst();
                if (mediaMetaData == null) {
                    return;
                }
                mediaMetaData.setDuration(duration);
                mediaMetaData.setProgress(progress);
            }
        }, async);
    }

    @Override
    public void delete(MediaMetaData realmObject, boolean async) {
        // Chapters are deleted before the metadata row, using their own collection and Realm
        // instance, which is closed once the deletion has been issued.
        RealmList<Chapter> chapters = realmObject.getChapters();
        if (chapters != null && !chapters.isEmpty()) {
            ChapterCollection chapterCollection = new ChapterCollection();
            chapterCollection.delete(chapters, async);
            chapterCollection.close();
        }
        super.delete(realmObject, async);
    }

}
