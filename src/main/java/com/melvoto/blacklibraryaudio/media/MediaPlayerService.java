package com.melvoto.blacklibraryaudio.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.melvoto.blacklibraryaudio.NowPlayingActivity;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.download.ImageDownloader;
import com.melvoto.blacklibraryaudio.media.parser.FileUrlParser;
import com.melvoto.blacklibraryaudio.media.players.CastPlayer;
import com.melvoto.blacklibraryaudio.media.players.DevicePlayer;
import com.melvoto.blacklibraryaudio.media.players.Player;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.server.ProductStreamer;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.Util;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

public class MediaPlayerService extends Service implements Player.Callback {

    private ProductStreamer streamer = new ProductStreamer();
    private Player player;
    private MediaSessionCompat mediaSession;

    private SessionManager castSessionManager;
    private SessionManagerListener<CastSession> castSessionManagerListener;
    private CastStateListener castStateListener;
    private MediaRouter mediaRouter;

    public static int UNKNOWN = -1;
    public static final int DO_NOT_CONTINUE = -1;

    private String currentId;
    private MediaSource currentSource;
    private final IBinder mBinder = new MediaPlayerBinder();
    private int NOTIFICATION = 2214;
    private final String defaultContentTitle = "Black Library Audio";
    private String contentTitle = defaultContentTitle;
    private ProgressHandler progressHandler;

    @Override
    public void onCreate() {
        // Below Lollipop, media buttons are registered with AudioManager. Newer versions use the
        // session's PendingIntent set in setUpMediaPlayer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());
            AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            ComponentName rec = new ComponentName(this, MediaButtonReceiver.class);
            aManager.registerMediaButtonEventReceiver(rec);
        }

        castSessionManager = CastContext.getSharedInstance(this).getSessionManager();
        castSessionManagerListener = new CastSessionListener();
        castSessionManager.addSessionManagerListener(castSessionManagerListener, CastSession.class);

        // End any cast session left over from before the service started.
        CastContext context = CastContext.getSharedInstance(this);
        // true asks the receiver to stop casting as well as ending the session locally.
        if (context.getSessionManager().getCurrentCastSession() != null) {
            context.getSessionManager().endCurrentSession(true);
        }

        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                Util.log("Cast state changed "+newState);
            }
        };
        context.addCastStateListener(castStateListener);

        Util.log("Is app visible "+context.isAppVisible());


        // A streamer that fails to start is only logged. The service keeps running without it.
        try {
            streamer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Media-button intents go to the media session. The custom actions below come from the
        // notification's PendingIntents.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        // START_STICKY restarts can deliver a null intent, and such restarts must be ignored.
        if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if(intent.getAction().equals(Actions.TOGGLE)) {
                if(player.getState() == Player.PlayerState.PLAYING) {
                    pause();
                } else {
                    play();
                }

            } else if(intent.getAction().equals(Actions.PLAY)) {
                play();
            } else if(intent.getAction().equals(Actions.PAUSE)) {
                pause();
            } else if(intent.getAction().equals(Actions.STOP)) {
                stop();
                // Unlike the other actions, STOP also ends the service.
                stopSelf();
            } else if(intent.getAction().equals(Actions.NEXT)) {
                skipToNextChapter();
            } else if(intent.getAction().equals(Actions.BACK)) {
                skipToPreviousChapter();
            }

        }

        return START_STICKY;
    }

    public void onDestroy() {
        // Playback is stopped before the player and session are released. The streamer is shut
        // down after them, and the cast listeners are removed last.
        stop();
        if(player != null) {
            player.release();
            player = null;
        }

        if(mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        streamer.stop();
        castSessionManager.removeSessionManagerListener(castSessionManagerListener, CastSession.class);
        CastContext.getSharedInstance(this).removeCastStateListener(castStateListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends the service only when nothing is loaded or playback has stopped. Paused
        // or playing audio keeps it alive.
        if(player == null || player.getState() == Player.PlayerState.STOPPED) {
            stop();
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onPlayerFinished(Player player) {
        // pause() acts only from PLAYING, so this does nothing if the player has already left that
        // state.
        pause();
    }

    @Override
    public void onPlayerStateChanged(Player player, Player.PlayerState playerState) {
        Intent intent = null;
        // Preparing leads straight into playback. The session is activated first, then play(),
        // which still has to win audio focus.
        if(playerState == Player.PlayerState.PREPARED) {
            mediaSession.setActive(true);
            play();
        } else if(playerState == Player.PlayerState.PLAYING) {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyAudioStreamReceiver, intentFilter);
            progressHandler = new ProgressHandler();
            progressHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showNotification();
            intent = new Intent();
            intent.setAction(Events.DID_PLAY);
        } else if(playerState == Player.PlayerState.PAUSED || playerState == Player.PlayerState.FINISHED) {
            if(progressHandler != null) {
                progressHandler.cancel(true);
                progressHandler = null;
            }
            intent = new Intent();
            intent.setAction(Events.DID_PAUSE);
            showNotification();
            // false keeps the paused notification visible while leaving foreground state.
            stopForeground(false);
            try {
                // The receiver is only registered on PLAYING. Unregistering when it was never
                // registered throws IllegalArgumentException, which is ignored here.
                unregisterReceiver(noisyAudioStreamReceiver);
            } catch (IllegalArgumentException e) {}
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusChangeListener);
        } else if(playerState == Player.PlayerState.STOPPED) {
            if(progressHandler != null) {
                progressHandler.cancel(true);
                progressHandler = null;
            }

            if(mediaSession != null) {
                mediaSession.setActive(false);
            }
            stopForeground(true);

            intent = new Intent();
            intent.setAction(Events.DID_STOP);
        }

        if(intent != null) {
            if(currentSource != null) {
                intent.putExtra(Params.MEDIA_ID, currentSource.getId());
            }
            intent.putExtra(Params.MEDIA_DURATION, player.getDuration());
            // A finished player reports progress equal to duration, so listeners see the end of
            // the file rather than the last sampled position.
            intent.putExtra(Params.MEDIA_PROGRESS, playerState == Player.PlayerState.FINISHED ? player.getDuration() : player.getCurrentPosition());
            sendBroadcast(intent);
        }
    }

    private class ProgressHandler extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs while the player exists and is PLAYING, publishing position and duration about
            // once per second. cancel(true) interrupts the sleep, which ends the loop.
            while(player != null && player.getState() == Player.PlayerState.PLAYING) {
                try {
                    publishProgress(player.getCurrentPosition(), player.getDuration());
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            showNotification();
            Intent intent = new Intent();
            intent.putExtra(Params.MEDIA_PROGRESS, values[0].intValue()).putExtra(Params.MEDIA_DURATION, player.getDuration());
            intent.setAction(Events.DID_SEEK);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onPlayerPositionChanged(Player player) {
        showNotification();
        Intent intent = new Intent();
        intent.setAction(Events.DID_SEEK);
        intent.putExtra(Params.MEDIA_DURATION, player.getDuration());
        intent.putExtra(Params.MEDIA_PROGRESS, player.getCurrentPosition());
        sendBroadcast(intent);
    }

    @Override
    public void onError(Player player, String error) {
        Util.log("Player error " + error);
    }

    private boolean hasChapters() {
        // A source needs more than one chapter to count as chaptered. With zero or one chapter,
        // getCurrentChapter returns null. The notification and progress text then use whole-file
        // timing, and next/previous do nothing.
        return currentSource != null && currentSource.getChapters() != null && currentSource.getChapters().size() > 1;
    }

    private Chapter getCurrentChapter(int time) {
        if(!hasChapters()) return null;
        for(Chapter chapter : currentSource.getChapters()) {
            // Chapters are half-open, [start, end). A position equal to a chapter's end therefore
            // belongs to the next chapter. That is why seeking to getEndTime() in
            // skipToNextChapter lands on the next chapter's start.
            if(chapter.getStartTime() <= time && chapter.getEndTime() > time) {
                return chapter;
            }
        }
        return null;
    }

    private void skipToNextChapter() {
        if(!hasChapters() || !canSeek()) return;

        Chapter currentChapter = getCurrentChapter(player.getCurrentPosition());
        if(currentChapter != null) {
            player.seekTo(currentChapter.getEndTime());
        }
    }

    private void skipToPreviousChapter() {
        if(!hasChapters() || !canSeek()) return;

        Chapter currentChapter = getCurrentChapter(player.getCurrentPosition());
        if(currentChapter == null) return;

        // Within the first 5000 ms of a chapter, go back to the previous chapter instead of
        // restarting this one. For example, a chapter starting at 60000 with the position at 63000
        // moves back, while the same chapter at 70000 rewinds to 60000. The first chapter,
        // starting at 0, always rewinds to its own start.
        if(currentChapter.getStartTime() + 5000 >= player.getCurrentPosition() && currentChapter.getStartTime() > 0) {
            // Looking 500 ms before this chapter's start finds whichever chapter covers that time.
            // If no chapter covers it, nothing happens.
            Chapter previousChapter = getCurrentChapter(currentChapter.getStartTime() - 500);
            if(previousChapter != null) {
                player.seekTo(previousChapter.getStartTime());
            }

        } else {
            player.seekTo(currentChapter.getStartTime());
        }

    }

    /**
     * These are the states in which the player holds loaded media.
     */
    private boolean canSeek() {
        return EnumSet.of(
                Player.PlayerState.FINISHED,
                Player.PlayerState.PAUSED,
                Player.PlayerState.PLAYING,
                Player.PlayerState.PREPARED
        ).contains(getState());
    }

    private void play() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Playback starts only once audio focus is granted. A refused request returns silently,
        // and the state does not change.
        int result = am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }

        // PLAYING and PREPARING are not in this set, so repeated play requests while already
        // playing or still loading are ignored.
        if (EnumSet.of(
                Player.PlayerState.FINISHED,
                Player.PlayerState.PAUSED,
                Player.PlayerState.PREPARED
            ).contains(getState())) {

            player.play();
        }
    }

    private void pause() {
        if(getState() == Player.PlayerState.PLAYING) {
            player.pause();
        }
    }

    private void stop(int startId, int flags) {
        pause();
        if(player != null) {
            player.stop();
        }
        currentSource = null;
        stopForeground(true);
    }

    private void stop() {
        pause();
        if(player != null) {
            player.stop();
        }
        currentSource = null;
        stopForeground(true);
        // This removes every notification this app has posted, not just the playback one.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    public interface MediaSource {
        public String getId();
        public String getTitle();
        public String getImageUrl();
        public List<Chapter> getChapters();
        public Uri getUri();
        int getProgress();
    }

    /**
     * NONE stands in for "no player", so callers need no null check.
     */
    private Player.PlayerState getState() {
        return player == null ? Player.PlayerState.NONE : player.getState();
    }

    public class CastSessionListener extends LoggingSessionManagerListener {

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            super.onSessionStarted(session, sessionId);
            // The new player carries on from the old one's position.
            int position = canSeek() ? player.getCurrentPosition() : UNKNOWN;

            // Make sure there isn't already a player running.
            if(player != null) {
                player.stop();
                player.release();
                player = null;
            }


            // mediaRouter is set only below Lollipop in onCreate, so this branch runs only on
            // those versions.
            if(mediaRouter != null) {
                mediaRouter.setMediaSessionCompat(mediaSession);
            }
            if(currentSource != null) {
                prepareContent(currentSource, position);
            }
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            super.onSessionEnded(session, error);
            int position = canSeek() ? player.getCurrentPosition() : UNKNOWN;

            // A device player replaces the cast player only if one was in use. prepareContent then
            // reloads the current source locally.
            if(player != null) {
                player.stop();
                player.release();
                player = null;

                // Switch back to a device player right away.
                player = newDevicePlayer();
            }

            if(mediaRouter != null) {
                mediaRouter.setMediaSessionCompat(null);
            }

            if(currentSource != null) {
                prepareContent(currentSource, position);
            }
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            super.onSessionSuspended(session, reason);
            // stop() clears currentSource, so a later start or end of the session has nothing to
            // reload.
            stop();
        }
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {

            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(ke == null) {
                return false;
            }

            // Only key-down is handled, so each press acts once. Key-up events return false.
            if(ke.getAction() == KeyEvent.ACTION_DOWN) {
                switch (ke.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        toggle(currentSource);
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pause();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stop();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        skipToNextChapter();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        skipToPreviousChapter();
                        return true;

                    default:
                        return false;
                }
            }
            return false;
        }


    }

    private void setUpMediaPlayer() {
        if (player == null) {

            // We need to work out whether we have to use a cast player or a local device player.
            CastContext ctx = CastContext.getSharedInstance(getApplicationContext());
            CastSession session = ctx.getSessionManager().getCurrentCastSession();

            // If we have a CastSession then we're dealing with a CastPlayer. Otherwise we're
            // dealing with a local DevicePlayer.
            player = (session != null) ? newCastPlayer() : newDevicePlayer();
            player.setCallback(this);

            // Later players, made after a cast session starts or ends, keep the first one's session.
            if(mediaSession != null) {
                return;
            }

            mediaSession = new MediaSessionCompat(this, "black_library_audio");
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The media session is created together with the first player. Later players
                // created in the cast listener reuse it.
                PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MediaButtonReceiver.class),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mediaSession.setMediaButtonReceiver(mediaButtonIntent);
            }
        }
    }

    private CastPlayer newCastPlayer() {
        CastPlayer player = new CastPlayer(getApplicationContext(), new FileUrlParser(streamer));
        player.setCallback(this);
        return player;
    }

    private DevicePlayer newDevicePlayer() {
        DevicePlayer player = new DevicePlayer(getApplicationContext());
        player.setCallback(this);
        return player;
    }

    private void toggle(MediaSource source) {
        // Pauses only when this same source id is playing. Any other case becomes a play request.
        if(getState() == Player.PlayerState.PLAYING && (!TextUtils.isEmpty(currentId) && currentId.equals(source.getId()))) {
            pause();
        } else {
            handlePlayRequest(source);
        }
    }


    private void handlePlayRequest(MediaSource source) {
        if(source == null) return;
        if(player != null) player.setCallback(this);

        contentTitle = source.getTitle();
        String id = source.getId();

        // Prepare from scratch when nothing is loaded, a different id is requested, or the player
        // has stopped. A source that is still playing is stopped first. Otherwise, the same source
        // resumes if paused or restarts from 0 if finished. Any other state, such as PLAYING or
        // PREPARING, is left unchanged.
        if(currentSource == null || TextUtils.isEmpty(currentId) || !currentId.equals(id) || getState() == Player.PlayerState.STOPPED) {
            if(getState() == Player.PlayerState.PLAYING) {
                stop();
            }
            prepareContent(source);
        } else if(player.getState() == Player.PlayerState.PAUSED){
            play();
        } else if(player.getState() == Player.PlayerState.FINISHED) {
            player.seekTo(0);
            play();
        }
    }


    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent focus loss stops playback and clears the current source. A later
                    // AUDIOFOCUS_GAIN will not restart it, because play() ignores STOPPED.
                    stop();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    pause();
                    break;
            }
        }
    };

    private BroadcastReceiver noisyAudioStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy, such as when headphones are unplugged, pauses rather than
            // stops.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    };

    private void prepareContent(MediaSource source) {
        prepareContent(source, UNKNOWN);
    }

    private void prepareContent(MediaSource source, int position) {
        Uri contentUri = source.getUri();

        if(player == null) {
            setUpMediaPlayer();
        }

        if(contentUri != null) {
            // Start streaming the audio file.
            try {
                // The id and source are recorded only when the source has a Uri. They are set
                // before start(), and cleared if it throws, so the next request prepares again.
                currentId = source.getId();
                currentSource = source;
                // Playback resumes at the given position, else at the source's saved progress.
                player.start(source, position == UNKNOWN ? source.getProgress() : position);
            } catch (IOException e) {
                onError(player, e.getMessage());
                currentId = null;
                currentSource = null;
            }
        }
    }

    Pair<String, Bitmap> artwork;
    private void showNotification() {
        Intent notificationIntent = new Intent(this, NowPlayingActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        String contentText = getNotificationProgressText(player.getCurrentPosition(), player.getDuration());
        String contentTitle = this.contentTitle;

        String subText = null;
        // With a chapter, the title becomes the chapter name, the book title moves to the text
        // line, and the progress goes to the subtext.
        Chapter chapter = getCurrentChapter(player.getCurrentPosition());
        if(chapter != null) {
            subText = contentText;
            contentText = contentTitle;
            contentTitle = chapter.getTitle();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), "playback")
                .setShowWhen(false)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentIntent(pendingIntent)
                .setOngoing(getState() == Player.PlayerState.PLAYING);

        Drawable largeIcon = ResourcesCompat.getDrawable(App.getContext().getResources(), R.drawable.black_libary_logo_rounded, null);
        Bitmap bitmap = null;
        if(largeIcon != null && largeIcon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)largeIcon).getBitmap();
        }

        // With no current source this returns before notify, so no notification is posted or
        // updated.
        if(currentSource == null) return;
        String imageUrl = currentSource.getImageUrl();
        if(!TextUtils.isEmpty(currentSource.getImageUrl())) {
            // The artwork cache holds one bitmap keyed by its URL. A different image URL falls
            // through to a download. The default logo is shown until onBitmapAvailable stores the
            // result and redraws.
            if(artwork != null &&  artwork.second != null && artwork.first.equals(currentSource.getImageUrl())) {
                bitmap = artwork.second;
            } else {
                ImageDownloader.getImage(imageUrl, new ImageDownloader.BitmapListener() {
                    @Override
                    public void onBitmapAvailable(Bitmap bitmap, String url) {
                        // Storing the URL with the bitmap lets the check above tell whether the
                        // cached image still matches the current source.
                        artwork = new Pair<>(url, bitmap);

                        if(currentSource != null) {
                            showNotification();
                        }
                    }
                });
            }
        }


        if(bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        builder.setSmallIcon(R.drawable.bl_play_w);

        // Get some intents
        PendingIntent backIntent = getPendingIntentForAction(Actions.BACK);
        PendingIntent pauseIntent = getPendingIntentForAction(Actions.PAUSE);
        PendingIntent playIntent = getPendingIntentForAction(Actions.PLAY);
        PendingIntent nextIntent = getPendingIntentForAction(Actions.NEXT);
        PendingIntent stopIntent = getPendingIntentForAction(Actions.STOP);

        // Action slots for the notification. With chapters: back=0, play=1, next=2. Without
        // chapters: back=-1, so it never matches, play=0 and next=1. The loop adds actions in slot
        // order, so each value is also that action's index in the builder. The compact view relies
        // on this through setShowActionsInCompactView(play).
        int back = hasChapters() ? 0 : -1;
        int play = back + 1;
        int next = back + (hasChapters() ? 2 : 1);

        for(int i = 0; i < 3; i++) {
            if (i == back) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(getAction(R.drawable.ic_skip_previous, "Previous", backIntent));
            } else if (i == play) {
                // The middle action reflects the state: Pause while playing, Play otherwise.
                if (player.getState() == Player.PlayerState.PLAYING) {
                    builder.addAction(getAction(R.drawable.bl_pause_w, "Pause", pauseIntent));
                } else {
                    builder.addAction(getAction(R.drawable.bl_play_w, "Play", playIntent));
                }
            } else if (i == next) {
                builder.addAction(getAction(R.drawable.ic_skip_next, "Next", nextIntent));
            }
        }

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(play)
                .setMediaSession(mediaSession.getSessionToken());
        
        // Before Lollipop, give the user a "cancel" button that stops playback.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            style.setShowCancelButton(true)
                .setCancelButtonIntent(stopIntent);
        }

        builder.setStyle(style);

        Notification notification = builder.build();
        // While playing, the service runs in the foreground, so the system keeps it alive in the
        // background. Pause and stop take it out of the foreground again (stopForeground).
        if(getState() == Player.PlayerState.PLAYING) {
            startForeground(NOTIFICATION, notification);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification);
        }
    }
    
    private NotificationCompat.Action getAction(int resource, String title, PendingIntent pendingIntent) {
        return new NotificationCompat.Action
                .Builder(resource, title, pendingIntent)
                .build();
    }

    private PendingIntent getPendingIntentForAction(String action) {
        Intent intent = new Intent(App.getContext(), MediaPlayerService.class);
        intent.setAction(action);
        // Every action uses request code 0. The PendingIntents still stay distinct because their
        // intents differ by action, which PendingIntent matching compares.
        return PendingIntent.getService(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Inside a chapter, both values are made relative to that chapter before converting ms to
     * whole seconds. For example, position 125500 in a chapter starting at 60000 with duration
     * 300000 gives "01:05 / 05:00".
     */
    private String getNotificationProgressText(int progress, int duration) {
        Chapter chapter = getCurrentChapter(progress);
        if(chapter != null) {
            progress = progress - chapter.getStartTime();
            duration = chapter.getDuration();
        }

        progress /= 1000;
        duration /= 1000;
        return formattedDuration(progress) + " / " + formattedDuration(duration);
    }

    private String formattedDuration(int duration) {
        return DateUtils.formatElapsedTime(duration);
    }


    public class MediaPlayerBinder extends Binder implements MediaPlayerManager.MusicPlayerBinder {
        /**
         * PREPARED and FINISHED are reported as paused, since both can be played from.
         */
        @Override
        public MediaState getState() {
            switch (MediaPlayerService.this.getState()) {
                case PLAYING:
                    return MediaState.MEDIA_PLAYING;
                case PREPARING:
                    return MediaState.MEDIA_PREPARING;
                case PREPARED:
                    return MediaState.MEDIA_PAUSED;
                case PAUSED:
                    return MediaState.MEDIA_PAUSED;
                case FINISHED:
                    return MediaState.MEDIA_PAUSED;
                case STOPPED:
                    return MediaState.MEDIA_STOPPED;
            }

            return MediaState.MEDIA_NONE;
        }

        @Override
        public MediaSource getCurrentSource() {
            // Nothing is reported as loaded once stopped or when there is no player.
            if (player == null || getState() == MediaState.MEDIA_STOPPED || getState() == MediaState.MEDIA_NONE) {
                return null;
            }
            return currentSource;
        }

        @Override
        public void play(MediaSource mediaSource) {
            MediaPlayerService.this.handlePlayRequest(mediaSource);
        }

        @Override
        public void toggle(MediaSource mediaSource) {
            MediaPlayerService.this.toggle(mediaSource);
        }

        @Override
        public void pause() {
            MediaPlayerService.this.pause();
        }

        @Override
        public void stop() {
            MediaPlayerService.this.stop();
        }

        @Override
        public void seekTo(int time) {
            if (!isReady()) return;
            player.seekTo(time);
        }

        @Override
        public void nextChapter() {
            if (!isReady()) return;
            skipToNextChapter();
        }

        @Override
        public void previousChapter() {
            if (!isReady()) return;
            skipToPreviousChapter();
        }

        @Override
        public int getCurrentPosition() {
            // UNKNOWN (-1) is returned until media is loaded.
            if (!isReady()) return UNKNOWN;
            return player.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            if (!isReady()) return UNKNOWN;
            return player.getDuration();
        }

        @Override
        public Chapter getCurrentChapter() {
            if (!isReady()) return null;
            return MediaPlayerService.this.getCurrentChapter(player.getCurrentPosition());
        }

        /**
         * Uses the same states as canSeek: FINISHED, PAUSED, PLAYING, PREPARED.
         */
        private boolean isReady() {
            return player != null && canSeek();
        }
    }

    /**
     * Broadcast actions sent when the player state changes.
     */
    public static class Events {
        public static final String DID_PLAY = "com.melvoto.blacklibraryaudio.Media.DID_PLAY";
        public static final String DID_PAUSE = "com.melvoto.blacklibraryaudio.Media.DID_PAUSE";
        public static final String DID_STOP = "com.melvoto.blacklibraryaudio.Media.DID_STOP";
        public static final String DID_SEEK = "com.melvoto.blacklibraryaudio.Media.DID_SEEK";

        /**
         * Lists every event action above. A new event belongs here too.
         */
        public static final String[] ALL = new String[]{
                DID_PLAY,
                DID_PAUSE,
                DID_STOP,
                DID_SEEK
        };
    }

    /**
     * Extra keys carried by the broadcast events.
     */
    public static class Params {
        public static final String MEDIA_ID = "com.melvoto.blacklibraryaudio.Media.ID";
        public static final String MEDIA_DURATION = "com.melvoto.blacklibraryaudio.Media.DURATION";
        public static final String MEDIA_PROGRESS = "com.melvoto.blacklibraryaudio.Media.PROGRESS";
    }

    public static class Actions {
        public static final String TOGGLE = "com.melvoto.blacklibraryaudio.Media.TOGGLE";
        public static final String STOP = "com.melvoto.blacklibraryaudio.Media.STOP";
        public static final String BACK = "com.melvoto.blacklibraryaudio.Media.BACK";
        public static final String NEXT = "com.melvoto.blacklibraryaudio.Media.NEXT";
        public static final String PLAY = "com.melvoto.blacklibraryaudio.Media.PLAY";
        public static final String PAUSE = "com.melvoto.blacklibraryaudio.Media.PAUSE";
    }

    /**
     * Base listener for the cast session that logs each session event. Subclasses add their own
     * handling on top of the logging.
     */
    public class LoggingSessionManagerListener implements SessionManagerListener<CastSession> {
        /**
         * false disables all session logging, since logSession returns at once.
         */
        private boolean logSessionInfo = false;

        @Override
        public void onSessionStarting(CastSession session) {
            logSession("Starting", session, null);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            logSession("Started", session, sessionId);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            logSession("Start Failed", session, CastStatusCodes.getStatusCodeString(error));
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            logSession("Resuming", session, sessionId);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            logSession("Resumed", session, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            logSession("Resume Failed", session, error);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            logSession("Suspended", session, reason);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            logSession("Ending", session, null);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            logSession("Ended", session, error);
        }

        /**
         * This logs info about the cast session
         *
         * @param event        the event being logged
         * @param session      the cast session
         * @param additionInfo this is logged if we need to log out more info
         */
        private void logSession(String event, CastSession session, Object additionInfo) {
            if (!logSessionInfo) {
                return;
            }

            if (additionInfo == null) {
                Util.log("Session: " + event);
            } else {
                Util.log("Session: " + event + "-" + additionInfo);
            }
        }
    }

}
