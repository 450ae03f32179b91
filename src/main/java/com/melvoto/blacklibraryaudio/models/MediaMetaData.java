/*
 * Stores playback data for one file in Realm, keyed by file id: the total duration, how far
 * playback has got, and the file's chapter list.
 */
package com.melvoto.blacklibraryaudio.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class MediaMetaData extends RealmObject {

    /**
     * As the primary key, fileId allows at most one stored record per file id.
     */
    @Index
    @PrimaryKey
    private String fileId;
    private long duration;
    private long progress;
    private RealmList<Chapter> chapters;

    /**
     * The no-argument form leaves chapters null, while the two-argument constructor starts it as
     * an empty list.
     */
    public MediaMetaData() {
    }

    /**
     * Progress starts at zero, so a new record reads as not yet played.
     */
    public MediaMetaData(String fileId, long duration) {
        this.fileId = fileId;
        this.duration = duration;
        this.progress = 0;
        chapters = new RealmList<>();
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public RealmList<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(RealmList<Chapter> chapters) {
        this.chapters = chapters;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
