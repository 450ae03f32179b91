/*
 * Common contract for playback backends. start loads a source at a position, and the transport
 * methods act on the loaded source. State changes, seeks, completion and errors come back through
 * the single Callback given to setCallback.
 */
package com.melvoto.blacklibraryaudio.media.players;

import com.melvoto.blacklibraryaudio.media.MediaPlayerService;

import java.io.IOException;

public interface Player {
    void start(MediaPlayerService.MediaSource source, int fromPosition) throws IOException;
    void play();
    void pause();
    void stop();
    void seekTo(int milliseconds);
    int getCurrentPosition();
    int getDuration();
    PlayerState getState();
    void setCallback(Callback callback);
    String getMediaId();
    void release();
    boolean isAvailable();


    interface Callback {
        void onPlayerStateChanged(Player player, PlayerState playerState);
        void onPlayerPositionChanged(Player player);

        void onPlayerFinished(Player player);

        void onError(Player player, String error);
    }

    /**
     * PREPARED means loaded but not yet started; FINISHED means the source played to its end.
     */
    enum PlayerState {
        PLAYING,
        PREPARING,
        PREPARED,
        PAUSED,
        STOPPED,
        FINISHED,
        NONE,
    }
}
