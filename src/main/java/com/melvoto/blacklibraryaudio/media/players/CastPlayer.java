/*
 * Plays sources on a connected cast receiver through the cast framework's RemoteMediaClient. start
 * reports PREPARING, asks the URLParser for a URL the receiver can fetch, then attaches the status
 * listener and loads the media with Cast metadata built from the source. Receiver status updates
 * come back through CastMediaClientListener and are mapped onto PlayerState by
 * handleClientStateUpdate, which also reports completion. Transport calls and position queries do
 * nothing, or return 0, while the client has no media session. The client is looked up from the
 * current cast session on first use and then cached.
 */
package com.melvoto.blacklibraryaudio.media.players;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import com.melvoto.blacklibraryaudio.media.MediaPlayerService;
import com.melvoto.blacklibraryaudio.media.parser.URLParser;
import com.melvoto.blacklibraryaudio.utils.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CastPlayer extends BasePlayer {

    /**
     * Content type declared for every load.
     */
    private static final String MIME_TYPE_AUDIO_MPEG = "audio/mpeg";

    private Context appContext;
    private RemoteMediaClient mediaClient;
    private CastMediaClientListener clientListener;
    /**
     * Id of the source most recently handed to the receiver. It is set only after the source's URL
     * resolves, so while a lookup is pending getMediaId still reports the previous item.
     */
    private String currentId;
    private URLParser parser;

    public CastPlayer(Context appContext, URLParser parser) {
        this.appContext = appContext;
        this.clientListener = new CastMediaClientListener();
        this.parser = parser;
    }

    @Override
    public void start(final MediaPlayerService.MediaSource source, final int fromPosition) throws IOException {
        // PREPARING is reported before the URL lookup, so callers see the new load at once even if
        // the parser answers later.
        updateState(PlayerState.PREPARING);
        parser.getCastUrlForMedia(source, new URLParser.Callback() {
            @Override
            public void onURLAvailable(String url) {
                // Added once however many items this player starts.
                CastPlayer.this.getMediaClient().removeListener(clientListener);
                CastPlayer.this.getMediaClient().addListener(clientListener);
                currentId = source.getId();
                // A JSON error while building the custom data is only printed. No state change or
                // callback follows, so the state stays PREPARING.
                try {
                    loadMedia(source, url, true, fromPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // Parser errors go to the player callback without a state change.
                callback.onError(CastPlayer.this, error);
            }
        });
    }

    private RemoteMediaClient getMediaClient() {
        // After the first lookup the client is kept, so this instance stays tied to the session
        // that was current then. A cast session must exist at that first call.
        if (mediaClient == null) {
            mediaClient = CastContext.getSharedInstance(appContext).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        }
        return mediaClient;
    }

    @Override
    public void release() {
        // Only detaches the listener; remote playback is left as it is.
        if (mediaClient != null) {
            mediaClient.removeListener(clientListener);
        }
    }

    @Override
    public void play() {
        if(getMediaClient().hasMediaSession()) {
            getMediaClient().play();
        }
    }

    @Override
    public void pause() {
        if(getMediaClient().hasMediaSession()) {
            getMediaClient().pause();
        }
    }

    @Override
    public void stop() {
        if(getMediaClient().hasMediaSession()) {
            getMediaClient().stop();
            // Only stop sets the state directly. Play and pause wait for the receiver's status
            // update to report PLAYING or PAUSED.
            updateState(PlayerState.STOPPED);
        }
    }

    @Override
    public void seekTo(int milliseconds) {
        // super turns FINISHED into PAUSED first. The position callback fires once the seek
        // request is sent, not when the receiver confirms it.
        super.seekTo(milliseconds);
        if(getMediaClient().hasMediaSession()) {
            getMediaClient().seek(milliseconds);
            if (callback != null) {
                callback.onPlayerPositionChanged(this);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        if(getMediaClient().hasMediaSession()) {
            // The cast client reports positions as long milliseconds; they are narrowed to int to
            // fit the Player contract.
            return (int) getMediaClient().getApproximateStreamPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        if (getMediaClient().hasMediaSession()) {
            return (int) getMediaClient().getStreamDuration();
        } else {
            return 0;
        }
    }

    /**
     * Builds local metadata whose title, artist, album and art URI feed toCastMediaMetadata. The
     * id, title and art URL come from the source; the other fields are fixed values.
     */
    private MediaMetadataCompat getMetaData(MediaPlayerService.MediaSource source) {
        String id = source.getId();
        String title = source.getTitle();

        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Black Library Audio")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Gameswork shop")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 100 * 60000)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "Audio Drama")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, source.getImageUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 12)
                .build();
    }

    /**
     * Copies the title and subtitle (each an empty string when absent), artist and album into Cast
     * music-track metadata. The stream is declared as buffered audio/mpeg at the given URL.
     */
    private static MediaInfo toCastMediaMetadata(MediaMetadataCompat mediaMetadata,
                                                 JSONObject customData, MediaPlayerService.MediaSource item, String url) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE,
                mediaMetadata.getDescription().getTitle() == null ? "" :
                        mediaMetadata.getDescription().getTitle().toString());
        metadata.putString(MediaMetadata.KEY_SUBTITLE,
                mediaMetadata.getDescription().getSubtitle() != null
                        ? mediaMetadata.getDescription().getSubtitle().toString() : "");
        metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE,
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        // encodedPath puts the art string into the URI as given, without encoding it again.
        Uri uri = new Uri.Builder().encodedPath(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).build();
        WebImage image = new WebImage(uri);
        metadata.addImage(image);
        metadata.addImage(image);
        return new MediaInfo.Builder(url).setContentType(MIME_TYPE_AUDIO_MPEG)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata)
                .setCustomData(customData).build();
    }

    /**
     * Load the media to play.
     *
     * @param mediaToPlay    The media item to play
     * @param shouldStartPlayback       Indicates whether playback should start after load completion
     */
    private void loadMedia(MediaPlayerService.MediaSource mediaToPlay, String url, boolean shouldStartPlayback, int startPosition)
            throws JSONException {
        String mediaId = mediaToPlay.getId();
        MediaMetadataCompat mediaMetaData = getMetaData(mediaToPlay);

        JSONObject customData = new JSONObject();
        // ITEM_ID carries the source id to the receiver, both inside the MediaInfo and with the
        // load request.
        customData.put("ITEM_ID", mediaId);
        MediaInfo media = toCastMediaMetadata(mediaMetaData, customData,
                mediaToPlay, url);

        // Reads the field directly; this works because onURLAvailable called getMediaClient just
        // before, so loadMedia must not run before a client has been looked up.
        mediaClient.load(media, shouldStartPlayback, startPosition, customData);
    }

    /**
     * Maps receiver status onto PlayerState: BUFFERING becomes PREPARING, PAUSED and PLAYING map
     * to themselves, and IDLE counts only when the reason is FINISHED, giving FINISHED plus
     * onPlayerFinished. IDLE for any other reason leaves the state as it was. A repeated status
     * reports the same state again, because updateState does not compare with the old value.
     */
    private void handleClientStateUpdate() {
        int playerState = this.mediaClient.getPlayerState();
        int reason = this.mediaClient.getIdleReason();
        Util.log("onRemoteMediaPlayerStatusUpdated " + playerState + " loading " + mediaClient.getLoadingItem());
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                    updateState(PlayerState.FINISHED);
                    if (callback != null) {
                        callback.onPlayerFinished(this);
                    }

                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                updateState(PlayerState.PREPARING);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                updateState(PlayerState.PAUSED);
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                updateState(PlayerState.PLAYING);
                break;
            default:
                Util.log("Default");
                break;
        }
    }

    /**
     * Status and metadata updates both re-run the state mapping. The queue, preload and request
     * events are only logged, and ad-break updates are ignored.
     */
    private class CastMediaClientListener implements RemoteMediaClient.Listener {

        @Override
        public void onStatusUpdated() {
            Util.log("Status updated");
            handleClientStateUpdate();
        }

        @Override
        public void onMetadataUpdated() {
            Util.log("Meta data updated");
            handleClientStateUpdate();
        }

        @Override
        public void onQueueStatusUpdated() {
            Util.log("Queue status update");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Util.log("On preload status update");

        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Util.log("Sending remote media request");
        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }

    @Override
    public boolean isAvailable() {
        // Checks the live session on every call instead of the cached client, so the result
        // follows the current connection.
        CastSession session = CastContext.getSharedInstance(appContext).getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    @Override
    public String getMediaId() {
        return currentId;
    }
}
