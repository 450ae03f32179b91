package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Cast framework's RemoteMediaClient (play-services-cast-framework), acting as
 * the receiver's media player. Each command changes the status as a receiver would report it
 * (player state, idle reason, stream position and duration), and listeners then get
 * onStatusUpdated on the main looper. While playing, the position advances with the clock, and at
 * the end of the stream the status turns IDLE with IDLE_REASON_FINISHED. A receiver learns the
 * duration from the media itself; here it is the MediaInfo's stream duration, else the one a test
 * gave through setStreamDurationForTest, else unknown (-1).
 */
public class RemoteMediaClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable finishPlayback = new Runnable() {
        @Override
        public void run() {
            synchronized (RemoteMediaClient.this) {
                setPosition(streamDuration);
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
            }
            for (Listener listener : listeners) {
                listener.onStatusUpdated();
            }
        }
    };

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long positionTime;
    private long streamDuration = MediaInfo.UNKNOWN_DURATION;
    private long testStreamDuration = MediaInfo.UNKNOWN_DURATION;

    public RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * For tests only: the duration the receiver finds in media whose MediaInfo gives none.
     */
    public synchronized void setStreamDurationForTest(long durationMs) {
        testStreamDuration = durationMs;
    }

    public synchronized void load(MediaInfo mediaInfo, boolean autoplay, long playPosition, JSONObject customData) {
        this.mediaInfo = mediaInfo;
        streamDuration = mediaInfo.getStreamDuration() > 0 ? mediaInfo.getStreamDuration() : testStreamDuration;
        setPosition(playPosition);
        report(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public synchronized void play() {
        if (mediaInfo != null) {
            setPosition(getApproximateStreamPosition());
            report(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public synchronized void pause() {
        if (mediaInfo != null) {
            setPosition(getApproximateStreamPosition());
            report(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    /**
     * A seek on finished media leaves it paused at the new position.
     */
    public synchronized void seek(long position) {
        if (mediaInfo != null) {
            setPosition(position);
            report(playerState == MediaStatus.PLAYER_STATE_IDLE ? MediaStatus.PLAYER_STATE_PAUSED : playerState,
                    MediaStatus.IDLE_REASON_NONE);
        }
    }

    public synchronized void stop() {
        mediaInfo = null;
        setPosition(0);
        report(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /**
     * True from a load until stop; finished media keeps its session, so it can be played again.
     */
    public synchronized boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized int getPlayerState() {
        return playerState;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    /**
     * Nothing is preloaded: there is no queue.
     */
    public MediaQueueItem getLoadingItem() {
        return null;
    }

    public synchronized long getStreamDuration() {
        return streamDuration;
    }

    public synchronized long getApproximateStreamPosition() {
        long now = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            now += SystemClock.uptimeMillis() - positionTime;
        }
        return streamDuration > 0 ? Math.min(now, streamDuration) : now;
    }

    private void setPosition(long newPosition) {
        position = Math.max(0, streamDuration > 0 ? Math.min(newPosition, streamDuration) : newPosition);
        positionTime = SystemClock.uptimeMillis();
    }

    /**
     * Stores the new status, restarts the end-of-stream timer while playing, and tells the
     * listeners on the main looper.
     */
    private void report(int newPlayerState, int newIdleReason) {
        playerState = newPlayerState;
        idleReason = newIdleReason;
        mainHandler.removeCallbacks(finishPlayback);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && streamDuration > 0) {
            mainHandler.postDelayed(finishPlayback, streamDuration - position);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    /**
     * The real framework's listener for receiver updates.
     */
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
