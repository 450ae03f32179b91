/*
 * Keeps one shared manager that binds to MediaPlayerService, forwards playback commands to its
 * binder, and passes the service's broadcast events on to registered state and progress listeners.
 * Commands and queries check the connection first; while unbound they do nothing or return 0, null
 * or MEDIA_NONE. When the binder names a current chapter, positions and durations are reported
 * relative to that chapter. Progress read from the binder is turned back into a position in the
 * whole file before it is saved. Progress is saved before pausing, stopping or switching items,
 * and again when the service broadcasts a stop, pause or seek.
 */
package com.melvoto.blacklibraryaudio.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.GenericServiceConnection;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerManager {
    public static int NO_PROGRESS = -1;

    private static MediaPlayerManager instance;
    /**
     * Each listener is held once, compared with equals. The lists are iterated directly when
     * notifying, so a listener should not register or unregister from inside its own callback.
     */
    private List<OnMediaStateChangedListener> mediaStateChangeListeners = new ArrayList<>();
    private List<OnProgressChangedListener> mediaProgressChangedListeners = new ArrayList<>();
    /**
     * One connection per instance, and isConnected guards binder access throughout this class.
     */
    private MediaPlayerConnection connection = new MediaPlayerConnection();

    public static void createInstance() {
        // Repeated calls do nothing while an instance exists, so the receiver is registered and
        // the service is bound only once.
        if (instance == null) {
            instance = new MediaPlayerManager();

            IntentFilter filter = new IntentFilter();
            // Subscribes to every action in Events.ALL, but onReceive acts only on the play, stop,
            // pause and seek actions.
            for (String event : MediaPlayerService.Events.ALL) {
                filter.addAction(event);
            }
            App.getContext().registerReceiver(instance.receiver, filter);

            Intent intent = new Intent(App.getContext(), MediaPlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
            // in onServiceConnected, so commands issued straight after creation find no connection
            // and have no effect.
            App.getContext().bindService(intent, instance.connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void destroyInstance() {
        if (instance != null) {
            // Unregistering or unbinding something that was never registered throws
            // IllegalArgumentException, so the null check keeps these calls paired with
            // createInstance.
            App.getContext().unregisterReceiver(instance.receiver);
            App.getContext().unbindService(instance.connection);
            instance = null;
        }
    }

    public static MediaPlayerManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private void startService() {
        // Starting the service as well as binding to it keeps it alive apart from this binding,
        // including after destroyInstance unbinds.
        Intent intent = new Intent(App.getContext(), MediaPlayerService.class);
        App.getContext().startService(intent);
    }

    /**
     * On DID_STOP and DID_PAUSE the id, duration and progress extras are saved directly when an id
     * is attached.
     * A missing duration or progress extra becomes -1. Without an id, the values are read from the
     * binder instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MediaPlayerService.Events.DID_PLAY)) {
                notifyPlayListeners(MediaState.MEDIA_PLAYING);
            } else if (intent.getAction().equals(MediaPlayerService.Events.DID_STOP)) {
                notifyPlayListeners(MediaState.MEDIA_STOPPED);

                saveProgress(intent);
            } else if (intent.getAction().equals(MediaPlayerService.Events.DID_PAUSE)) {
                notifyPlayListeners(MediaState.MEDIA_PAUSED);
                // The extras are the paused item's; a new item still preparing may already have
                // replaced it in the binder.
                saveProgress(intent);
            } else if (intent.getAction().equals(MediaPlayerService.Events.DID_SEEK)) {
                // Listeners get the chapter-relative position, while the saved value is a
                // whole-file position read again from the binder.
                notifyProgressListeners(getCurrentPosition());
                saveProgress();
            }
        }
    };

    public int getFilePosition() {
        // Returns the raw position in the whole file, unlike getCurrentPosition, which is relative
        // to the current chapter.
        return connection.isConnected() ? connection.getBinder().getCurrentPosition() : 0;
    }

    public int getDuration() {
        if (connection.isConnected()) {
            Chapter currentChapter = getCurrentChapter();
            // With a current chapter this returns that chapter's length; otherwise it returns the
            // whole file's duration.
            return  currentChapter == null ? connection.getBinder().getDuration() : currentChapter.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (connection.isConnected()) {
            Chapter currentChapter = getCurrentChapter();
            int filePosition = connection.getBinder().getCurrentPosition();
            // Example: a chapter that starts at 60000 ms with the file at 75000 ms gives 15000.
            return currentChapter == null ? filePosition : filePosition - currentChapter.getStartTime();
        }
        return 0;
    }

    public Chapter getCurrentChapter() {
        if (connection.isConnected()) {
            return connection.getBinder().getCurrentChapter();
        }
        return null;
    }

    public PlaySource getCurrentItem() {
        if (connection.isConnected()) {
            MediaPlayerService.MediaSource currentSource = connection.getBinder().getCurrentSource();
            // A source of any other MediaSource type is reported as null, which also suppresses
            // progress notifications.
            return currentSource instanceof PlaySource ? (PlaySource) currentSource : null;
        }
        return null;
    }

    public boolean isPlaying(String id) {
        // Short-circuits, so the binder's current source is read only when connected and playing.
        return isPlaying() && connection.getBinder().getCurrentSource().getId().equals(id);
    }

    public boolean isPlaying() {
        return connection.isConnected() && connection.getBinder().getState() == MediaState.MEDIA_PLAYING;
    }

    public void seekTo(int milliseconds) {
        if (connection.isConnected())
            connection.getBinder().seekTo(milliseconds);
    }

    public void toggle(PlaySource item) {
        // The service is started even before the binding connects, but in that case the item
        // itself is not handed on.
        startService();

        if (connection.isConnected()) {
            // If a different item is playing, its progress is saved now, before the binder
            // switches to the new item and the old position is gone.
            if (isPlaying() && !isPlaying(item.getId())) {
                saveProgress();
            }

            connection.getBinder().toggle(item);
        }
    }

    public void play(PlaySource item) {
        startService();

        if (connection.isConnected()) {
            if (isPlaying() && !isPlaying(item.getId())) {
                saveProgress();
            }

            connection.getBinder().play(item);
        }
    }

    public void pause() {
        if (connection.isConnected()) {
            // Saving first reads the position while the item being paused is still current.
            saveProgress();
            connection.getBinder().pause();
        }
    }

    public void stop() {
        if (connection.isConnected()) {
            saveProgress();
            connection.getBinder().stop();
        }
    }

    public void previousChapter() {
        if (connection.isConnected()) {
            connection.getBinder().previousChapter();
        }
    }

    public void nextChapter() {
        if (connection.isConnected()) {
            connection.getBinder().nextChapter();
        }
    }

    public MediaState getState() {
        if (connection.isConnected()) {
            return connection.getBinder().getState();
        } else {
            return MediaState.MEDIA_NONE;
        }
    }

    public void registerMediaStateChangeListener(OnMediaStateChangedListener listener) {
        if (!mediaStateChangeListeners.contains(listener)) {
            this.mediaStateChangeListeners.add(listener);
        }
    }

    public void unregisterMediaStateChangeListener(OnMediaStateChangedListener listener) {
        this.mediaStateChangeListeners.remove(listener);
    }

    public void registerMediaProgressChangedListener(OnProgressChangedListener listener) {
        if (!mediaProgressChangedListeners.contains(listener)) {
            this.mediaProgressChangedListeners.add(listener);
        }
    }

    public void unregisterMediaProgressChangedListener(OnProgressChangedListener listener) {
        this.mediaProgressChangedListeners.remove(listener);
    }

    private void notifyPlayListeners(MediaState state) {
        for (OnMediaStateChangedListener listener : this.mediaStateChangeListeners) {
            listener.onMediaStateChanged(state);
        }
    }

    private void notifyProgressListeners(int position) {
        // Nothing is sent while there is no PlaySource, and getCurrentItem is read again for each
        // listener.
        if (getCurrentItem() != null) {
            for (OnProgressChangedListener listener : this.mediaProgressChangedListeners) {
                listener.onProgressChanged(position, getCurrentItem());
            }
        }
    }

    public interface OnMediaStateChangedListener {
        void onMediaStateChanged(MediaState state);
    }

    public interface OnProgressChangedListener {
        /**
         * position is relative to the current chapter, the same value getCurrentPosition returns.
         */
        void onProgressChanged(int position, PlaySource playingItem);
    }

    /**
     * Mark item as being completed
     **/
    private void saveAsComplete() {
        PlaySource playingItem = getCurrentItem();
        if (playingItem == null) {
            return;
        }
        MediaMetaData state = playingItem.getPlayState();
        long duration = state != null ? state.getDuration() : -1;
        if (duration > -1) {
            saveProgress(playingItem.getId(), duration, duration);
        }
    }

    /**
     * See the receiver above for what is saved from a DID_STOP or DID_PAUSE broadcast.
     */
    private void saveProgress(Intent intent) {
        if (intent.hasExtra(MediaPlayerService.Params.MEDIA_ID)) {
            saveProgress(intent.getExtras().getString(MediaPlayerService.Params.MEDIA_ID), intent.getIntExtra(MediaPlayerService.Params.MEDIA_DURATION, -1), intent.getIntExtra(MediaPlayerService.Params.MEDIA_PROGRESS, -1));
        } else {
            saveProgress();
        }
    }

    /**
     * Save the current stream progress.
     */
    private void saveProgress() {
        PlaySource playingItem = getCurrentItem();
        if (playingItem == null) {
            return;
        }
        Chapter chapter = getCurrentChapter();
        int startTime = chapter != null ? chapter.getStartTime() : 0;

        // Example: a chapter starting at 60000 with a chapter-relative position of 15000 saves
        // 75000. The duration saved is the binder's whole-file duration, not the chapter's.
        saveProgress(playingItem.getId(), connection.getBinder().getDuration(), startTime + getCurrentPosition());
    }

    private static void saveProgress(final String id, long duration, long progress) {
        // A null or empty id is dropped before it reaches ProductsManagerKt.saveProgress.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ProductsManagerKt.saveProgress(id, duration, progress);
    }

    /**
     * A media source that also carries its stored play state.
     */
    public interface PlaySource extends MediaPlayerService.MediaSource {
        MediaMetaData getPlayState();
    }

    /**
     * Calls the service's binder must offer; the connection is parameterised with this type.
     */
    interface MusicPlayerBinder extends IBinder {
        int getCurrentPosition();

        int getDuration();

        void stop();

        void pause();

        void nextChapter();

        void previousChapter();

        void seekTo(int milliseconds);

        void play(MediaPlayerService.MediaSource item);

        void toggle(MediaPlayerService.MediaSource item);

        MediaState getState();

        MediaPlayerService.MediaSource getCurrentSource();

        Chapter getCurrentChapter();
    }

    private class MediaPlayerConnection extends GenericServiceConnection<MusicPlayerBinder> {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            super.onServiceConnected(name, binder);
            // On each connection, listeners receive the service's current state so they can sync
            // without waiting for a broadcast. A PREPARING state is not passed on.
            MediaState state = getBinder().getState();
            if (state != MediaState.MEDIA_PREPARING) {
                notifyPlayListeners(state);
            }
        }
    }
}
