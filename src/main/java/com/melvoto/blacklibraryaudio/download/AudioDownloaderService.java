/*
 * Runs audio downloads one at a time on a background thread, keeping the service in the foreground
 * with a progress notification. Clients bind and submit tasks through the binder, which starts a
 * worker thread when none exists. The worker takes tasks in queue order and waits for Wi-Fi when a
 * task requires it. It streams each file into a temporary file, resuming by byte range when it
 * can, then stores the file's length and chapters and renames the file to its destination. Cancel
 * buttons in the notification come back as start intents. The queue, the running task and the
 * worker reference are shared between threads, guarded by the queue's own monitor and by
 * threadLock.
 */
package com.melvoto.blacklibraryaudio.download;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melvoto.blacklibraryaudio.ExtractChaptersV2Kt;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.collections.ChapterCollection;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.Util;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2ChapterTOCFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AudioDownloaderService extends Service {

    /**
     * Intent extra holding the id of the task that the CANCEL action removes.
     */
    public final static String KEY_PRODUCT_ID = "product_id";
    /**
     * Actions handled in onStartCommand; the notification's buttons send them back to this
     * service.
     */
    public static final String CANCEL = "downloader_cancel";
    public static final String CANCEL_ALL = "downloader_cancel_all";
    /**
     * Results returned by downloadAudio in place of a file path. They are compared with equals to
     * tell a failure or a cancellation from a finished path.
     */
    public static final String RESULT_UNKNOWN_ERROR = "UnknownError";
    public static final String RESULT_CANCELLED = "CANCELLED";
    private static final String TAG = "DownloaderService";
    /**
     * The same id goes to every startForeground call, so each update replaces the one
     * notification.
     */
    private final int NOTIFICATION = 10243;
    /**
     * Guards creation of downloadThread and queue changes made from outside it. submit, cancel and
     * the action intents all hold it, and the worker waits on it after each task and ends under it.
     */
    private final Object threadLock = new Object();
    /**
     * One client serves every request the worker makes.
     */
    private OkHttpClient client = new OkHttpClient();
    private AudioDownloaderBinder binder = new ServiceBinder();
    private DownloadThread downloadThread;

    /**
     * Maps a task id to its partial file. The entry is kept across retries, so a later attempt on
     * the same task can resume from the bytes already written.
     */
    private Map<String, File> tempFileCache = new HashMap<>();
    /**
     * One-based queue position per task id, shown as n/total in the notification. Entries are
     * overwritten when positions change and are never removed.
     */
    private Map<String, Integer> positionMap = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process died brings no intent and nothing to act on.
        if (intent == null) {
            return START_STICKY;
        }
        // Held so the worker cannot clear downloadThread and end between the null checks and the
        // cancel calls below.
        synchronized (threadLock) {
            if (CANCEL.equals(intent.getAction())) {
                String itemId = intent.getStringExtra(KEY_PRODUCT_ID);
                if (!TextUtils.isEmpty(itemId) && downloadThread != null) {
                    downloadThread.cancelItem(itemId);
                }
            } else if (CANCEL_ALL.equals(intent.getAction())) {
                if (downloadThread != null) {
                    // Copied first because cancelItem removes from tasks, and iterating the live
                    // list while it shrinks would throw ConcurrentModificationException.
                    List<Task> tasks = new ArrayList<>(downloadThread.tasks);

                    for (Task task : tasks) {
                        downloadThread.cancelItem(task);
                    }

                    // After takeTask the running task is no longer in tasks, so it is cancelled on
                    // its own. Clearing currentTask makes the download loop stop at its next read.
                    if (downloadThread.currentTask != null) {
                        downloadThread.cancelItem(downloadThread.currentTask);
                    }
                }

                hideNotification();
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideNotification();
        // Partial files that were never renamed still exist and are deleted here. A renamed file
        // no longer exists at its temp path, so it fails the exists check.
        for (Map.Entry<String, File> stringFileEntry : tempFileCache.entrySet()) {
            if (stringFileEntry.getValue().exists()) {
                stringFileEntry.getValue().delete();
            }
        }
    }

    /**
     * Returns the same File for a task id on every call and picks the name only once. The name is
     * a random number from 1000 to 9999 plus .mp3, under the download base directory: if nextInt
     * gives 234, then 234 + 1000 is added as integers before the string, giving 1234.mp3.
     */
    private File getTempFile(Task task) {
        File file = tempFileCache.get(task.getId());
        if (file == null) {
            String name = new Random().nextInt(9000) + 1000 + ".mp3";
            file = new File(BLDownloadManager.BASE_DIR, name);
            tempFileCache.put(task.getId(), file);
        }
        return file;
    }

    /**
     * True only when a file was assigned earlier for this id and is still on disk. downloadAudio
     * uses this to decide whether it can resume.
     */
    private boolean hasTempFile(Task task){
        return tempFileCache.containsKey(task.getId()) && tempFileCache.get(task.getId()).exists();
    }

    /**
     * Unknown and Finished match no case and give an empty title.
     */
    private String messageForState(TaskState state) {
        switch (state) {
            case Queued:
                return "Queued";
            case Waiting:
                return "Connect to wifi to download";
            case Preparing:
                return "Preparing";
            case Downloading:
                return "Downloading";
            case Extracting:
                return "Extracting";
        }
        return "";
    }

    /**
     * Builds and posts the foreground notification for one task, with a Cancel button for that
     * task and, when more than one download is pending, a Cancel All button.
     */
    private void showNotification(Task task) {
        // addedItems counts tasks added minus tasks cancelled. The second of three pending
        // downloads therefore reads, for example, "Downloading (2/3)".
        int size = downloadThread != null ? downloadThread.addedItems : 0;
        String messageText = messageForState(task.getTaskState());
        int position = getTaskPosition(task);
        String title = task.getName();
        // Byte counts are cast to int for the progress bar.
        int total = (int) task.getTotal();
        int progress = (int) task.getProgress();
        String contentTitle = messageText;

        // A single download shows no counter.
        if (size > 1)
            contentTitle += " (" + position + "/" + size + ")";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), "download")
                .setShowWhen(true)
                .setContentTitle(contentTitle)
                .setContentText(title)
                .setProgress(total, progress, task.getTaskState() == TaskState.Downloading ? false : true)
                .setSmallIcon(R.drawable.download)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Resources res = App.getContext().getResources();
        Drawable largeDrawable = ResourcesCompat.getDrawable(res, R.drawable.black_libary_logo_rounded, null);
        Bitmap largeIcon = null;

        // Only a bitmap drawable can supply the large icon; any other drawable type leaves it
        // unset.
        if (largeDrawable != null && largeDrawable instanceof BitmapDrawable)
            largeIcon = ((BitmapDrawable) largeDrawable).getBitmap();

        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);

        // onStartCommand handles this intent and cancels the task whose id is in the extra.
        Intent cancelIntent = new Intent(App.getContext(), AudioDownloaderService.class);
        cancelIntent.setAction(AudioDownloaderService.CANCEL);
        cancelIntent.putExtra(AudioDownloaderService.KEY_PRODUCT_ID, task.getId());

        // Request code 0 and the same action always match one pending intent. FLAG_UPDATE_CURRENT
        // replaces its extra with the newest task id.
        PendingIntent contentIntent = PendingIntent.getService(App.getContext(), 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cancel, "Cancel", contentIntent);

        builder.addAction(action);

        // Two or more downloads in total bring the button: a running task plus at least one
        // queued, or two queued.
        boolean showCancelAll = downloadThread != null &&
                ((downloadThread.currentTask != null && downloadThread.tasks.size() >= 1) || (downloadThread.tasks.size() > 1));

        if (showCancelAll) {
            Intent cancelAllIntent = new Intent(App.getContext(), AudioDownloaderService.class);
            cancelAllIntent.setAction(AudioDownloaderService.CANCEL_ALL);

            // This uses the same request code as the single cancel, but its different action makes
            // it a separate pending intent.
            PendingIntent cancelAllContentIntent = PendingIntent.getService(App.getContext(), 0, cancelAllIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action cancelAllAction = new NotificationCompat.Action(R.drawable.ic_clear_all, "Cancel All", cancelAllContentIntent);
            builder.addAction(cancelAllAction);
        }

        // Called on every progress update; it posts the notification and keeps the service in the
        // foreground.
        startForeground(NOTIFICATION, builder.build());
    }

    /**
     * Removes the notification along with the foreground state.
     */
    private void hideNotification() {
        stopForeground(true);
    }

    /**
     * A task that was never given a position shows as 1.
     */
    private int getTaskPosition(Task task) {
        return positionMap.get(task.getId()) != null ? positionMap.get(task.getId()) : 1;
    }

    private void setTaskPosition(Task task, int position) {
        positionMap.put(task.getId(), position);
    }

    /**
     * States reported to clients and shown in the notification. The worker moves a task through
     * Queued, Preparing, Waiting, Downloading and Extracting.
     */
    public enum TaskState {
        Unknown, Queued, Waiting, Preparing, Downloading, Extracting, Finished
    }

    /**
     * The worker owns the queue. tasks holds only waiting tasks, and the running one moves to
     * currentTask. Setting currentTask to null is how a cancel reaches the running download.
     */
    private class DownloadThread extends Thread {

        private final List<Task> tasks = new ArrayList<>();
        private Task currentTask;
        /**
         * Rises on each add and falls on each cancel; it is the total in the n/total counter.
         */
        private int addedItems = 0;

        /**
         * A task already in the queue, by Task.equals, is ignored, so it is neither queued nor
         * counted twice.
         */
        public void addItem(Task item) {
            synchronized (tasks) {
                if (tasks.contains(item)) {
                    return;
                }

                addedItems++;
                tasks.add(item);
                item.setTaskState(TaskState.Queued);
                updateTaskPositions();
            }
        }

        public void cancelItem(Task item) {
            cancelItem(item.getId());
        }

        /**
         * Matches by id. A running task is cancelled by clearing currentTask, which the download
         * loop sees through isCancelled; otherwise the matching queued tasks are removed. Each
         * cancelled task gets onCancelled and lowers addedItems.
         */
        public void cancelItem(String productId) {
            synchronized (tasks) {
                if (currentTask != null && currentTask.getId().equals(productId)) {
                    addedItems--;
                    currentTask.onCancelled();
                    // The running task is in tasks only when a failed attempt has queued it again.
                    if (tasks.contains(currentTask))
                        tasks.remove(currentTask);

                    currentTask = null;

                } else {
                    for (int i = 0; i < tasks.size(); i++) {
                        Task item = tasks.get(i);
                        if (item.getId().equals(productId)) {
                            addedItems--;
                            item.onCancelled();
                            tasks.remove(item);
                        }
                    }
                }
                updateTaskPositions();
            }
        }

        /**
         * Positions are one-based. While a task runs it holds slot 1, so each queued task moves up
         * one: a running task plus a queue [A, B] gives A=2 and B=3. Callers hold the tasks lock.
         */
        private void updateTaskPositions() {
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                int showPositionAs = i + 1;
                if (currentTask != null &&
                        task != currentTask) {
                    showPositionAs++;
                }

                setTaskPosition(task, showPositionAs);
            }
        }

        @Override
        public void run() {

            // Ends when the queue is empty. Clearing downloadThread makes the next submit start a
            // new thread.
            while (true) {
                // Null means the queue was empty when checked.
                Task currentItem = takeTask();
                if (currentItem == null) {
                    // Ends under the lock that submit holds, so a task submitted after takeTask
                    // found the queue empty is taken here or goes to a new thread.
                    synchronized (threadLock) {
                        if (tasks.isEmpty()) {
                            hideNotification();
                            downloadThread = null;
                            break;
                        }
                    }
                    // Reached only when a task arrived between takeTask and the check under the
                    // lock.
                    continue;
                }
                currentItem.setTaskState(TaskState.Preparing);
                // Once currentTask is set, cancelItem and isCancelled treat this task as the
                // running one.
                currentTask = currentItem;
                publishProgress(currentItem);
                // Blocks for the whole download, retry queuing included; the returned path is not
                // used here.
                downloadItem(currentItem);

                // Block until no submit or cancel holds the lock
                synchronized (threadLock) {
                }

            }
        }

        /**
         * Removes from the head, so tasks run in the order they were added, and retried tasks go
         * to the tail.
         */
        private Task takeTask() {
            synchronized (tasks) {
                if (tasks.size() > 0) {
                    return tasks.remove(0);
                }
                return null;
            }
        }

        /**
         * Returns the destination path, or one of the result strings on failure or cancel. A
         * failed attempt is queued again at the tail while the task allows a retry. A cancelled
         * download calls neither onFailed nor onFinished here, because cancelItem has already
         * called onCancelled.
         */
        private String downloadItem(Task currentItem) {
            waitForWifi(currentItem);
            currentItem.setTaskState(TaskState.Preparing);
            publishProgress(currentItem);
            // A task with no URL returns the error result without calling onFailed.
            if (!TextUtils.isEmpty(currentItem.getDownloadUrl())) {
                String resultFile = downloadAudio(currentItem);
                if (resultFile.equals(RESULT_UNKNOWN_ERROR)) {
                    currentItem.onFailed();

                    if (currentItem.shouldRetry()) {
                        currentItem.setTaskState(TaskState.Queued);
                        // The same task object goes back on the queue. Its temp file entry stays,
                        // so the next attempt can resume.
                        synchronized (tasks) {
                            tasks.add(currentItem);
                            updateTaskPositions();
                        }
                    }
                } else if (!resultFile.equals(RESULT_CANCELLED)) {
                    currentItem.onFinished();
                }
                return resultFile;
            }
            return RESULT_UNKNOWN_ERROR;
        }

        /**
         * Runs only when Wi-Fi is down and the task requires it. The task shows Waiting while the
         * method polls every 100 ms. A cancel returns at once without restoring the state, and an
         * interrupt ends the wait so the caller goes on.
         */
        private void waitForWifi(Task item) {
            try {
                if (!Util.isUsingWifi() && item.requiresWifi()) {
                    Log.d(TAG, "waitForWifi: ");
                    TaskState originalState = item.getTaskState();
                    item.setTaskState(TaskState.Waiting);
                    publishProgress(item);
                    while (!Util.isUsingWifi()) {
                        //Wait some time for wifi to connect
                        Thread.sleep(100);

                        //Stop waiting if the item has been cancelled elsewhere
                        if (item.isCancelled()) {
                            return;
                        }
                    }
                    // Restores the state saved on entry, so the notification again shows what the
                    // task was doing.
                    item.setTaskState(originalState);
                    publishProgress(item);

                    //Wait a little longer before continuing
                    Thread.sleep(100);
                }else{
                    Log.d(TAG, "waitForWifi2: ");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        private String downloadAudio(Task item) {
            item.setTaskState(TaskState.Downloading);
            // Also called in downloadItem; when Wi-Fi is up, or the task doesn't require it, it
            // returns at once.
            waitForWifi(item);

            // make sure our task hasn't been cancelled while waiting for internet
            if (isCancelled()) {
                return RESULT_CANCELLED;
            }

            File outputFile = item.getDestinationFile();
            File outputPartialFile = getTempFile(item);

            boolean hasTempFile = hasTempFile(item);
            // Resumes only when an earlier attempt left bytes in this task's temp file. Progress
            // is set to that length, which becomes the offset of the Range request.
            boolean resume = hasTempFile && getTempFile(item).length() > 0;
            if (resume) {
                item.setProgress(getTempFile(item).length());
            }


            // start our output creation
            outputPartialFile.getParentFile().mkdirs();

            // start creating our FileOutputStream
            FileOutputStream fos = null;
            InputStream stream = null;
            Response response = null;
            try {
                // The first plain GET supplies the headers and length that decide between resuming
                // and starting over.
                Request request = new Request.Builder()
                        .url(item.getDownloadUrl())
                        .build();
                response = client.newCall(request).execute();

                // Opened in append mode, so resumed bytes go after the existing ones; a restart
                // truncates the file below.
                fos = new FileOutputStream(outputPartialFile, true);

                boolean serverAcceptsRanges = false;
                String acceptRangesValue = response.header("Accept-Ranges");
                if (!TextUtils.isEmpty(acceptRangesValue)) {
                    // Only the exact value "bytes" counts as range support.
                    serverAcceptsRanges = "bytes".equals(acceptRangesValue);
                }

                // Any status outside 200 to 299 fails the attempt, and the finally block closes
                // what is open.
                if (response.code() / 100 != 2) {
                    return RESULT_UNKNOWN_ERROR;
                }

                // Length of the whole file. OkHttp gives -1 when the server sends none.
                long contentLength = response.body().contentLength();

                // Resume from the current progress if the server supports ranges
                if (resume && serverAcceptsRanges && (item.getTotal() == contentLength)) {
                    // A resume also needs the stored total to equal this length; otherwise the
                    // whole file is fetched again. Example: 10000 bytes on disk of a 50000-byte
                    // file sends Range bytes=10000- and the new body holds the other 40000.
                    request = new Request.Builder()
                            .url(item.getDownloadUrl())
                            .addHeader("Range", "bytes=" + item.getProgress() + "-")
                            .build();
                    // The first body is closed before the second call so its connection is
                    // released.
                    response.body().close();
                    response = client.newCall(request).execute();
                } else if (resume) {
                    // The whole file comes again, so it replaces the partial bytes.
                    fos.getChannel().truncate(0);
                    // Progress returns to zero so the count below starts fresh.
                    item.setProgress(0);
                }

                // Both 200 for a full fetch and 206 for a ranged one pass this check.
                if (response.code() / 100 == 2) {
                    stream = response.body().byteStream();

                    byte buf[] = new byte[1024 * 4];
                    int len;

                    // get our file download ready
                    long total = 0;
                    // The total is the whole file's length taken from the first response, even
                    // when this body holds only the remaining range.
                    item.setTotal(contentLength);
                    // Counting starts at the resume offset, so progress covers the bytes from both
                    // attempts.
                    total = item.getProgress();

                    // With a start time of zero, the first chunk publishes at once.
                    long startTime = 0;
                    while ((len = stream.read(buf)) != -1) {

                        // check for cancellation
                        if (isCancelled()) {
                            stream.close();
                            fos.close();
                            // A cancelled download discards its partial file, so nothing is left
                            // to resume.
                            outputPartialFile.delete();
                            return RESULT_CANCELLED;
                        }

                        total += len;
                        long nowTime = SystemClock.elapsedRealtime();
                        // Publishing at most about once a second limits how often the notification
                        // is rebuilt.
                        if (nowTime - startTime > 1000) {
                            publishProgress(item);
                            item.setProgress(total);
                            startTime = nowTime;
                        }
                        fos.write(buf, 0, len);
                    }

                    // done, cleanup
                    try {
                        fos.close();
                        if (stream != null) {
                            stream.close();
                        }

                        if (response != null) {
                            response.body().close();
                        }
                    } catch (IOException e) {
                        Util.log("Book downloader: error closing streams. Oh well.",
                                e);
                    }

                } else {
                    return RESULT_UNKNOWN_ERROR;
                }

            } catch (Exception e) {
                Util.log("Book Downloader Error!", e);
                return RESULT_UNKNOWN_ERROR;
            } finally {
                // close our output stream if we can
                try {
                    if (fos != null) {
                        fos.close();
                    }

                    if (stream != null) {
                        stream.close();
                    }
                    if (response != null) {
                        response.body().close();
                    }
                } catch (IOException e) {
                    Util.log("Book downloader: error closing streams. Oh well.",
                            e);
                }
            }

            // Only a fully written download reaches this point.
            item.setTaskState(TaskState.Extracting);
            publishProgress(item);
            try {
                // Chapters are read from the temp file before it is renamed.
                createOrUpdatePlayState(item.getId(), outputPartialFile);
            } catch (Exception e) {
                Util.log("Unable to parse media data", e);
                // On failure the partial file is deleted, so a retry starts from nothing.
                outputPartialFile.delete();
                return RESULT_UNKNOWN_ERROR;
            }

            // Moves the finished file to the task's destination. Its temp entry then names a path
            // that no longer exists, so onDestroy skips it.
            outputPartialFile.renameTo(outputFile);
            return outputFile.getPath();
        }

        /**
         * Every state or progress change for a task goes through the notification.
         */
        private void publishProgress(Task item) {
            showNotification(item);
        }

        /**
         * The running task counts as cancelled once cancelItem has cleared currentTask. Both read
         * and write happen under the queue lock.
         */
        public boolean isCancelled() {
            synchronized (tasks) {
                return currentTask == null;
            }
        }

        /**
         * Stores the downloaded file's length and chapters under the product id. Existing metadata
         * is reused or created, the chapters stored for it before are deleted, and the new ones
         * are saved. Errors inside are printed and swallowed, and both collections are closed in
         * every case.
         */
        private void createOrUpdatePlayState(String productId, File partialFile) throws Exception {
            MediaMetaDataCollection metaDataCollection = new MediaMetaDataCollection();
            ChapterCollection chapters = new ChapterCollection();
            try {
                // The true flag makes mp3agic scan the file's frames, which yields its length in
                // milliseconds.
                Mp3File mp3File = new Mp3File(partialFile.getAbsolutePath(), true);

                List<Chapter> existingChapters = extractChapters(mp3File);
                // ID3v2 chapter frames are tried first; an empty result falls back to the second
                // extractor.
                if (existingChapters.isEmpty())
                    existingChapters = ExtractChaptersV2Kt.extractChaptersV2(AudioDownloaderService.this.getApplicationContext(), partialFile.getAbsolutePath());
                Log.d(TAG, "createOrUpdatePlayState: " + existingChapters);

                int duration = 0;
                MediaMetaData mediaMetaData = metaDataCollection.get(productId);
                if (mediaMetaData == null) {
                    mediaMetaData = new MediaMetaData(productId, mp3File.getLengthInMilliseconds());
                    metaDataCollection.put(mediaMetaData, false);
                }

                // Chapters saved by an earlier run are removed first, so a second download does
                // not store them twice.
                if (mediaMetaData.getChapters() != null && mediaMetaData.getChapters().size() > 0) {
                    List<Chapter> metadataChapters = mediaMetaData.getChapters();
                    for (int i = metadataChapters.size() - 1; i >= 0; i--) {
                        chapters.delete(metadataChapters.get(i), false);
                    }
                }

                chapters.put(existingChapters, false);
                metaDataCollection.update(mediaMetaData, existingChapters, mp3File.getLengthInMilliseconds(), duration, false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                metaDataCollection.close();
                chapters.close();
            }
        }

        /**
         * Builds chapters in table-of-contents order. Each child id in the TOC is looked up among
         * the chapter frames and kept only if it has a TIT2 title subframe. With no ID3v2 tag, or
         * when parsing throws, the list is empty.
         */
        private List<Chapter> extractChapters(Mp3File mp3file) {
            try {
                if (mp3file.hasId3v2Tag()) {
                    List<ID3v2ChapterTOCFrameData> chapters = mp3file.getId3v2Tag().getChapterTOC();
                    Map<String, ID3v2ChapterFrameData> frameDataMap = new HashMap<>();

                    List<ID3v2ChapterFrameData> chapterFrameDataList = mp3file.getId3v2Tag().getChapters();
                    for (ID3v2ChapterFrameData frameData : chapterFrameDataList) {
                        // Indexed by element id so the children of each TOC can be matched.
                        frameDataMap.put(frameData.getId(), frameData);
                    }

                    List<Chapter> chapterList = new ArrayList<>();

                    for (ID3v2ChapterTOCFrameData chapterTOCFrameData : chapters) {
                        for (String key : chapterTOCFrameData.getChildren()) {
                            ID3v2ChapterFrameData infoChapterFrame = frameDataMap.get(key);
                            if (infoChapterFrame != null) {
                                ID3v2TextFrameData nameFrame = null;
                                for (ID3v2Frame frame : infoChapterFrame.getSubframes()) {
                                    if (frame.getId().equals("TIT2")) {
                                        try {
                                            // A title that fails to parse leaves nameFrame null,
                                            // so that chapter is skipped.
                                            nameFrame = new ID3v2TextFrameData(false, frame.getData());
                                        } catch (InvalidDataException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }

                                if (nameFrame != null) {
                                    chapterList.add(new Chapter(nameFrame.getText().toString(), infoChapterFrame.getStartTime(), infoChapterFrame.getEndTime()));
                                }
                            }
                        }
                    }

                    // A tag with no TOC frames also gives an empty list here.
                    return chapterList;
                }
            } catch (Exception e) {
                Util.log("Error parsing Chapters!", e);
            }

            return new ArrayList<>();
        }

    }

    /**
     * Client-facing operations. Those that change the queue hold threadLock, so they cannot
     * overlap the worker's shutdown.
     */
    private class ServiceBinder extends AudioDownloaderBinder {

        @Override
        public TaskState getState(String productId) {
            // With no worker, nothing is queued or running.
            if (downloadThread == null) {
                return TaskState.Unknown;
            }

            // The running task is normally not in tasks, so it is checked first.
            if (downloadThread.currentTask != null && downloadThread.currentTask.getId().equals(productId)) {
                return downloadThread.currentTask.getTaskState();
            }

            // The worker changes the queue under its lock, so it is read under the same lock.
            synchronized (downloadThread.tasks) {
                for (Task task : downloadThread.tasks) {
                    if (task.getId().equals(productId)) {
                        return task.getTaskState();
                    }
                }
            }

            return TaskState.Unknown;
        }

        @Override
        public void submit(Task audioDownloadTask) {
            synchronized (threadLock) {
                // The first task is added before start, so the new thread finds it on its first
                // takeTask.
                if (downloadThread == null) {
                    downloadThread = new DownloadThread();
                    downloadThread.addItem(audioDownloadTask);
                    downloadThread.start();
                } else {
                    downloadThread.addItem(audioDownloadTask);
                }
            }
        }

        @Override
        public void cancel(Task audioDownloadTask) {
            synchronized (threadLock) {
                if (downloadThread == null) {
                    return;
                }

                downloadThread.cancelItem(audioDownloadTask);
            }
        }

        @Override
        public void cancel(String productId) {
            synchronized (threadLock) {
                if (downloadThread == null) {
                    return;
                }

                downloadThread.cancelItem(productId);
            }
        }

        @Override
        public List<Task> getTasks() {
            // A new list holding the queued tasks in order, then the running task last.
            List<Task> tasks = new ArrayList<>();
            if (downloadThread != null) {
                tasks.addAll(downloadThread.tasks);
                if (downloadThread.currentTask != null) {
                    tasks.add(downloadThread.currentTask);
                }
            }
            return tasks;
        }
    }
}
