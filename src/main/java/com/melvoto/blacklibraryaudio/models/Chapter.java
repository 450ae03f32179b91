/*
 * Holds one named span of a recording as int start and end times, stored by Realm; duration and
 * the current-chapter test are both worked out from those two bounds.
 */
package com.melvoto.blacklibraryaudio.models;

import io.realm.RealmObject;

public class Chapter extends RealmObject {
    private int startTime;
    private int endTime;
    private String title;

    public Chapter() {
    }

    public Chapter(String title, int startTime, int endTime) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return endTime - startTime;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The span is half-open: with start 0 and end 300, a time of 299 is current but 300 is not, so
     * that time belongs only to the next chapter.
     */
    public boolean isCurrent(int time) {
        return time >= getStartTime() && time < getEndTime();
    }
}
