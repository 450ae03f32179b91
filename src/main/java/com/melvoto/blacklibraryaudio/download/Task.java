package com.melvoto.blacklibraryaudio.download;

import com.melvoto.blacklibraryaudio.download.AudioDownloaderService.TaskState;

import java.io.File;

/**
 * A generic task in order to be able to queue different types of tasks.
 */
public interface Task {
    /**
     * Identifies the task. ProductTask uses the product id, and tasks are matched by it.
     */
    String getId();
    String getName();
    TaskState getTaskState();
    void setTaskState(TaskState state);
    /**
     * ProductTask reports -1 here and in getTotal until known.
     */
    long getProgress();
    void setProgress(long progress);
    long getTotal();
    void setTotal(long total);
    String getDownloadUrl();
    File getDestinationFile();
    void onFailed();
    void onCancelled();
    boolean shouldRetry();
    void onFinished();

    boolean requiresWifi();

    boolean isCancelled();
}
