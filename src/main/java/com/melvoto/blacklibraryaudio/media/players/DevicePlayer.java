/*
 * Plays a source on the device through android.media.MediaPlayer, reusing one MediaPlayer for
 * every item. start resets the player, sets the new source and prepares it asynchronously.
 * onPrepared then seeks to the requested position and reports PREPARED, leaving the actual start
 * to a later play call. Completion and seek-complete events are forwarded to the callback.
 */
package com.melvoto.blacklibraryaudio.media.players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.melvoto.blacklibraryaudio.media.MediaPlayerService;
import com.melvoto.blacklibraryaudio.utils.App;

import java.io.IOException;

public class DevicePlayer extends BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    private MediaPlayer mediaPlayer;
    private String mediaId;
    private int continueFromPos = MediaPlayerService.DO_NOT_CONTINUE, fromPosition = 0;

    public DevicePlayer(Context appContext) {
        this.mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; this
        // requires the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(appContext,
                PowerManager.PARTIAL_WAKE_LOCK);

        // AudioAttributes exist from Lollipop on; older versions take the legacy stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
            );
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void start(MediaPlayerService.MediaSource source, int fromPosition) throws IOException {
        // reset returns the player to idle so setDataSource is accepted even when a previous item
        // was loaded or playing.
        mediaPlayer.reset();
        Uri uri = source.getUri();
        mediaPlayer.setDataSource(App.getContext(), uri);
        this.continueFromPos = source.getProgress();
        updateState(PlayerState.PREPARING);
        // Returns at once; the state stays PREPARING until onPrepared runs.
        mediaPlayer.prepareAsync();
        this.mediaId = source.getId();
        this.fromPosition = fromPosition;
    }

    @Override
    public void play() {
        mediaPlayer.start();
        updateState(PlayerState.PLAYING);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        updateState(PlayerState.PAUSED);
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
        updateState(PlayerState.STOPPED);
    }

    @Override
    public void seekTo(int milliseconds) {
        // super runs first, so a FINISHED player becomes PAUSED before the seek.
        super.seekTo(milliseconds);
        mediaPlayer.seekTo(milliseconds);
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        // A released MediaPlayer cannot be used again, so this player must not be started after
        // release.
        mediaPlayer.release();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        updateState(PlayerState.FINISHED);
        if (callback != null) {
            callback.onPlayerFinished(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A fromPosition of 0 seeks to the start. The seek's completion then triggers
        // onPlayerPositionChanged.
        mp.seekTo(fromPosition);
        updateState(PlayerState.PREPARED);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (callback != null) {
            callback.onPlayerPositionChanged(this);
        }
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }
}
