/*
 * Declares what a bound client can do with the download service: read a task's state, queue or
 * cancel a task by object or product id, and list tasks.
 */
package com.melvoto.blacklibraryaudio.download;

import android.os.Binder;

import java.util.List;

abstract class AudioDownloaderBinder extends Binder {

    public abstract AudioDownloaderService.TaskState getState(String productId);

    public abstract void submit(Task audioDownloadTask);

    public abstract void cancel(Task audioDownloadTask);

    public abstract void cancel(String productId);

    public abstract List<Task> getTasks();


}
