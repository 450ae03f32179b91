/*
 * Tests playback of a downloaded product through MediaPlayerManager and the running service with
 * the device player, whose host shadow is told each file's length. storeDownloadedProduct copies
 * an audio file into the download location and stores a 300 s play state with chapters at 0–60 s,
 * 60–180 s and 180–300 s. All chapter arithmetic in the tests rests on those bounds.
 * connectedManager records every reported state into `states` and waits for the first, so later
 * waits can check both the manager's current state and its last report. The tests cover the
 * notification, saved progress, reopening after a failed open, chapter navigation, switching
 * products, and control through notification actions, media buttons, noisy audio and audio focus.
 */
package com.melvoto.blacklibraryaudio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.api.ProductPlaySource;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job 13: playback of a downloaded product through MediaPlayerManager and the bound, started
 * MediaPlayerService with the device player (the host's ShadowMediaPlayer plays the file).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest extends TestSupport {

    /**
     * Length in milliseconds of every stored file. Both the shadow player's media info and the
     * stored play state use it, so the last chapter's end and the saved duration agree.
     */
    static final int LENGTH = 300_000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every state the manager reports, in order, filled by the listener that connectedManager
     * registers.
     */
    private final List<MediaState> states = new ArrayList<>();

    /**
     * A product as a finished download leaves it: its file (a server stand-in MP3) in the download
     * folder and a play state with three chapters; the host's player knows the file's length.
     */
    static Product storeDownloadedProduct(String id, String audio) throws IOException {
        // mkdirs creates the download folder if it is absent, and REPLACE_EXISTING lets a second
        // call with the same id overwrite the file.
        File file = BLDownloadManager.getProductFile(id);
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/productserver/data/audio/" + audio).toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The shadow player only plays data sources registered here: LENGTH ms long with a 0 ms
        // preparation delay, so playback can start without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        Product product = new Product();
        product.setId(id);
        product.setTitle("Title of " + id);
        product.setDownloaded(true);
        ProductCollection products = new ProductCollection();
        products.put(product, false);
        MediaMetaData playState = new MediaMetaData(id, LENGTH);
        playState.getChapters().add(new Chapter("Arrival", 0, 60_000));
        playState.getChapters().add(new Chapter("The Deep", 60_000, 180_000));
        playState.getChapters().add(new Chapter("Ascent", 180_000, LENGTH));
        MediaMetaDataCollection playStates = new MediaMetaDataCollection();
        playStates.put(playState, false);
        // Links the stored play state to the product. The product is read again afterwards so the
        // returned object carries that link.
        products.setPlayState(products.get(id), playStates.get(id), false);
        product = products.get(id, false);
        products.close();
        playStates.close();
        return product;
    }

    /**
     * Opens a new collection on each call, so each poll in a waitFor reads what has been saved by
     * then.
     */
    static MediaMetaData savedPlayState(String id) {
        ProductCollection products = new ProductCollection(false);
        MediaMetaData playState = products.get(id).getPlayState();
        products.close();
        return playState;
    }

    /** The manager once its binding has connected (it then reports the service's state). */
    private MediaPlayerManager connectedManager() {
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        manager.registerMediaStateChangeListener(states::add);
        TestSupport.waitFor(() -> !states.isEmpty());
        return manager;
    }

    private MediaPlayerManager playing(Product product) {
        MediaPlayerManager manager = connectedManager();
        manager.play(new ProductPlaySource(product));
        TestSupport.waitFor(() -> manager.isPlaying(product.getId()));
        return manager;
    }

    private void waitForState(MediaPlayerManager manager, MediaState state) {
        // Both the manager's polled state and the last listener report must match, so a state left
        // over from before the call cannot end the wait early.
        TestSupport.waitFor(() -> manager.getState() == state && states.get(states.size() - 1) == state);
    }

    private static Notification notification() {
        // Looks up the notification posted under id 2214. This returns null when none is shown, as
        // the stopped case expects.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2214);
    }

    private static String[] actionTitles(Notification notification) {
        // Titles are returned in display order, for example Previous, Pause, Next while playing.
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = notification.actions[i].title.toString();
        }
        return titles;
    }

    /**
     * A media button press: the app's receiver starts the service with it, and the service hands
     * it to its media session. Robolectric's session service drops it there, so it is then
     * delivered to the app's session as the system would.
     */
    private void pressMediaButton(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new MediaButtonReceiver().onReceive(app, button);
        // Waits until no started-service intent is pending, so the service has taken the button
        // before its session is fetched.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() == null);
        MediaSessionCompat session = ReflectionHelpers.getField(TestSupport.player(), "mediaSession");
        // Calls the framework session's dispatchMediaButton by reflection, with caller info naming
        // the system media package and this process's pid and uid.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("android.media", Process.myPid(), Process.myUid())),
                ClassParameter.from(Intent.class, button));
    }

    @Test
    public void playsADownloadedProductReportsProgressAndSavesIt() throws Exception {
        TestSupport.startServices();
        Product product = storeDownloadedProduct("ad-001", "full-a.mp3");
        List<Integer> progress = new ArrayList<>();
        MediaPlayerManager manager = connectedManager();
        // Progress is reported relative to the current chapter. At file position 70_000 in the
        // chapter starting at 60_000, the listener gets 10_000.
        manager.registerMediaProgressChangedListener((seconds, item) -> progress.add(seconds));

        manager.play(new ProductPlaySource(product));
        waitForState(manager, MediaState.MEDIA_PLAYING);
        assertEquals("ad-001", manager.getCurrentItem().getId());
        // Playing keeps the service in the foreground, so the system does not stop it.
        assertSame(notification(), shadowOf(TestSupport.player()).getLastForegroundNotification());
        assertFalse(shadowOf(TestSupport.player()).isForegroundStopped());
        Notification shown = notification();
        // The title is the current chapter's and the text is the product's title.
        assertEquals("Arrival", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Title of ad-001", shown.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new String[]{"Previous", "Pause", "Next"}, actionTitles(shown));

        // 70 s of playing: the position is 10 s into the second chapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        TestSupport.waitFor(() -> progress.contains(10_000));
        assertEquals(70_000, manager.getFilePosition());

        manager.pause();
        waitForState(manager, MediaState.MEDIA_PAUSED);
        // Pausing triggers the save, so the stored progress becomes the paused file position.
        TestSupport.waitFor(() -> savedPlayState("ad-001").getProgress() == 70_000);
        // The saved state is the whole file's, as the download stored it: progress within duration.
        assertEquals(LENGTH, savedPlayState("ad-001").getDuration());
        assertArrayEquals(new String[]{"Previous", "Play", "Next"}, actionTitles(notification()));

        manager.stop();
        waitForState(manager, MediaState.MEDIA_STOPPED);
        // Stopping clears the current item and removes the notification.
        assertNull(manager.getCurrentItem());
        assertNull(notification());
    }

    @Test
    public void aSourceThatFailsToOpenIsOpenedAgainOnTheNextRequest() throws Exception {
        TestSupport.startServices();
        Product product = storeDownloadedProduct("ad-001", "full-a.mp3");
        DataSource file = DataSource.toDataSource(app, Uri.fromFile(BLDownloadManager.getProductFile("ad-001")));
        // Makes the shadow player throw when this data source is set, so the first open fails.
        ShadowMediaPlayer.addException(file, new IOException("unreadable"));
        MediaPlayerManager manager = connectedManager();
        manager.play(new ProductPlaySource(product));
        // Runs the failed open; the manager must not end up playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isPlaying());

        // Robolectric keeps these failures in a static map. Removing the entry lets the second
        // play succeed, which shows the manager opens the file again rather than reusing the
        // failure.
        Map<DataSource, Exception> failures = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "exceptions");
        failures.remove(file);
        manager.play(new ProductPlaySource(product));
        TestSupport.waitFor(() -> manager.isPlaying("ad-001"));
    }

    @Test
    public void chaptersPositionsAndSkipsFollowTheChapterRules() throws Exception {
        TestSupport.startServices();
        MediaPlayerManager manager = playing(storeDownloadedProduct("ad-001", "full-a.mp3"));

        // Positions and durations are the current chapter's; the file position stays absolute.
        manager.seekTo(63_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 63_000);
        assertEquals("The Deep", manager.getCurrentChapter().getTitle());
        assertEquals(3_000, manager.getCurrentPosition());
        assertEquals(120_000, manager.getDuration());

        // Within 5 s of a chapter's start, previous goes to the chapter before.
        manager.previousChapter();
        TestSupport.waitFor(() -> manager.getFilePosition() == 0);
        // At the first chapter, previous rewinds to its start; later in a chapter, to that start.
        manager.seekTo(2_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 2_000);
        manager.previousChapter();
        TestSupport.waitFor(() -> manager.getFilePosition() == 0);
        // 100_000 is 40 s into "The Deep", so previous goes back to that chapter's start, 60_000.
        manager.seekTo(100_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 100_000);
        manager.previousChapter();
        TestSupport.waitFor(() -> manager.getFilePosition() == 60_000);

        // Next lands on the next chapter's start.
        manager.nextChapter();
        TestSupport.waitFor(() -> manager.getFilePosition() == 180_000);
        assertEquals("Ascent", manager.getCurrentChapter().getTitle());
        assertEquals(0, manager.getCurrentPosition());

        // ±30 s as the now-playing screen seeks: from the file position, across chapters.
        manager.seekTo(manager.getFilePosition() - 30_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 150_000);
        assertEquals("The Deep", manager.getCurrentChapter().getTitle());
        manager.seekTo(manager.getFilePosition() + 30_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 180_000);
        assertEquals(MediaState.MEDIA_PLAYING, manager.getState());
    }

    @Test
    public void toggleAndSwitchingProductsKeepEachProductsProgress() throws Exception {
        TestSupport.startServices();
        Product first = storeDownloadedProduct("ad-001", "full-a.mp3");
        Product second = storeDownloadedProduct("ad-002", "full-b.mp3");
        // Gives ad-002 a saved position of 45_000 before playback. The save is asynchronous, hence
        // the wait.
        ProductsManagerKt.saveProgress("ad-002", LENGTH, 45_000);
        TestSupport.waitFor(() -> savedPlayState("ad-002").getProgress() == 45_000);
        MediaPlayerManager manager = playing(first);

        // Toggling the playing product pauses it, and toggling it again resumes it.
        manager.toggle(new ProductPlaySource(first));
        waitForState(manager, MediaState.MEDIA_PAUSED);
        manager.toggle(new ProductPlaySource(first));
        waitForState(manager, MediaState.MEDIA_PLAYING);

        // The second product takes a second to prepare; what the switch saves meanwhile is the
        // first product's progress only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(BLDownloadManager.getProductFile("ad-002"))),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 1_000));
        // ad-002 is registered again with a 1_000 ms preparation delay, so it is still preparing
        // during the switch. The 20 s idle puts ad-001 at 20_000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Toggling a different product switches to it instead of pausing.
        manager.toggle(new ProductPlaySource(second));
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] saved = {false};
        // Waits for an empty asynchronous Realm transaction to complete before reading, relying on
        // it finishing after the saves the switch queued.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> { }, () -> saved[0] = true);
        TestSupport.waitFor(() -> saved[0]);
        // ad-001 keeps its 20_000, and ad-002 still holds its own 45_000 and LENGTH, untouched by
        // the switch.
        assertEquals(20_000, savedPlayState("ad-001").getProgress());
        assertEquals(45_000, savedPlayState("ad-002").getProgress());
        assertEquals(LENGTH, savedPlayState("ad-002").getDuration());

        // Then it plays from where it was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> manager.isPlaying("ad-002"));
        assertEquals(45_000, manager.getFilePosition());
    }

    @Test
    public void notificationActionsMediaButtonsFocusAndNoisyAudioControlTheService() throws Exception {
        TestSupport.startServices();
        MediaPlayerManager manager = playing(storeDownloadedProduct("ad-001", "full-a.mp3"));

        // The notification's actions are delivered to the service.
        notification().actions[1].actionIntent.send();
        waitForState(manager, MediaState.MEDIA_PAUSED);
        notification().actions[1].actionIntent.send();
        waitForState(manager, MediaState.MEDIA_PLAYING);
        notification().actions[2].actionIntent.send();
        TestSupport.waitFor(() -> manager.getFilePosition() == 60_000);

        // Goes through the receiver, service and session path that pressMediaButton sets up.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForState(manager, MediaState.MEDIA_PAUSED);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForState(manager, MediaState.MEDIA_PLAYING);
        // At 60_000, the start of "The Deep", previous goes back to the first chapter's start, 0.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        TestSupport.waitFor(() -> manager.getFilePosition() == 0);

        // Headphones unplugged: pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForState(manager, MediaState.MEDIA_PAUSED);

        // A passing focus loss pauses and regaining focus plays on; a lasting loss stops.
        manager.play(manager.getCurrentItem());
        waitForState(manager, MediaState.MEDIA_PLAYING);
        // The service's focus listener, taken from the last focus request, is called directly as
        // the system would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForState(manager, MediaState.MEDIA_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(manager, MediaState.MEDIA_PLAYING);
        // A permanent loss ends in MEDIA_STOPPED rather than a pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitForState(manager, MediaState.MEDIA_STOPPED);
    }
}
