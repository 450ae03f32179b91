/*
 * Tests that starting a cast session hands playback of a downloaded product to the receiver at the
 * device's position, that a local HTTP streamer serves that product's file whole or by byte range,
 * and that ending the session brings playback back to the device. The first test sets up a playing
 * service through TestSupport.startServices and MediaPlayerManagerTest.storeDownloadedProduct. The
 * second test drives a CastPlayer directly against a test receiver, checking how the receiver's
 * states map to Player states. Its URL provider answers at once with a fixed address, so no
 * streamer is involved there.
 */
package com.melvoto.blacklibraryaudio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.api.PreviewPlaySource;
import com.melvoto.blacklibraryaudio.api.ProductPlaySource;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.players.CastPlayer;
import com.melvoto.blacklibraryaudio.media.players.Player;
import com.melvoto.blacklibraryaudio.models.Product;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Job 15: a cast session moves playback from the device player to CastPlayer, which hands the
 * receiver the ProductStreamer's URL for the downloaded file; ending the session moves it back.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingTest extends TestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only builds the request; the connection is made later, when the response code or body is
     * first read, so the Range header must be set here. A null range asks for the whole file.
     */
    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /**
     * Reads the full body into memory, and try-with-resources closes the stream. It is only used
     * on success responses, because getInputStream throws for an error status such as 404.
     */
    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aCastSessionStreamsTheDownloadToTheReceiverAndEndingItReturnsToTheDevice() throws Exception {
        TestSupport.startServices();
        Product product = MediaPlayerManagerTest.storeDownloadedProduct("ad-001", "full-a.mp3");
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        // The play call sits inside the polled condition, so it is issued again on each poll until
        // the manager reports ad-001 as playing.
        TestSupport.waitFor(() -> {
            manager.play(new ProductPlaySource(product));
            return manager.isPlaying("ad-001");
        });

        // Forty seconds of main-looper time bring the device player to 40_000 ms, the position the
        // receiver must resume from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Kept so the test can check later that the cast handover reuses this same session object.
        MediaSessionCompat session = ReflectionHelpers.getField(TestSupport.player(), "mediaSession");

        // The receiver plays on from where the device was, with the same media session.
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        RemoteMediaClient receiver = sessions.startSessionForTest().getRemoteMediaClient();
        TestSupport.waitFor(() -> receiver.hasMediaSession() && manager.isPlaying("ad-001"));
        assertEquals(40_000, manager.getFilePosition());
        assertSame(session, ReflectionHelpers.getField(TestSupport.player(), "mediaSession"));
        String url = receiver.getMediaInfo().getContentId();
        // The receiver gets a loopback URL ending in the product id rather than a file path; the
        // port varies, hence the \d+.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/product/ad-001"));
        assertEquals("audio/mpeg", receiver.getMediaInfo().getContentType());

        // The streamer serves the downloaded file, whole or by range, and nothing else.
        byte[] file = Files.readAllBytes(BLDownloadManager.getProductFile("ad-001").toPath());
        // With no range, the body must equal the stored file byte for byte.
        assertArrayEquals(file, body(open(url, null)));
        // The range is inclusive, so bytes 100 to 199 are 100 bytes, matching copyOfRange(file,
        // 100, 200), whose end is exclusive; the status is 206 Partial Content.
        HttpURLConnection part = open(url, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), body(part));
        // Only the status is read here, because reading the body of an unknown id would throw
        // instead of returning it.
        assertEquals(404, open(url.replace("ad-001", "ad-404"), null).getResponseCode());

        // The receiver's pause reaches the app's listeners as the device player's would.
        manager.pause();
        TestSupport.waitFor(() -> manager.getState() == MediaState.MEDIA_PAUSED);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getPlayerState());

        // Ending the session stops the receiver; the device player plays on from its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sessions.endCurrentSession(true);
        // After the session ends, the test expects the device to be playing ad-001 again, even
        // though it was paused on the receiver.
        TestSupport.waitFor(() -> !receiver.hasMediaSession() && manager.isPlaying("ad-001"));
        assertEquals(40_000, manager.getFilePosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds of device playback: 40_000 + 5_000 = 45_000.
        assertEquals(45_000, manager.getFilePosition());

        // A preview is not a download: a receiver gets the server's URL as it is.
        RemoteMediaClient next = sessions.startSessionForTest().getRemoteMediaClient();
        // The preview URL is set after the second session starts, and the receiver must get
        // exactly this server URL, not a streamer address.
        product.setPreview("http://127.0.0.1:8088/files/previews/preview-drama.mp3");
        manager.play(new PreviewPlaySource(product));
        TestSupport.waitFor(() -> manager.isPlaying("ad-001_preview"));
        assertEquals(product.getPreview(), next.getMediaInfo().getContentId());
    }

    @Test
    public void receiverStatesMapToThePlayersStates() throws Exception {
        Product product = MediaPlayerManagerTest.storeDownloadedProduct("ad-001", "full-a.mp3");
        RemoteMediaClient receiver = CastContext.getSharedInstance(app).getSessionManager()
                .startSessionForTest().getRemoteMediaClient();
        // A 60 s stream started at 10 s reaches its end after 50 s of looper time, which the idle
        // further down relies on.
        receiver.setStreamDurationForTest(60_000);
        // A one-element array, so the anonymous callback can set it.
        boolean[] finished = {false};
        // The URL provider calls back synchronously with a fixed address, so start does not wait
        // on any streamer.
        CastPlayer player = new CastPlayer(app, (source, callback) -> callback.onURLAvailable("http://127.0.0.1/a.mp3"));
        player.setCallback(new Player.Callback() {
            @Override
            public void onPlayerStateChanged(Player p, Player.PlayerState state) {
            }

            @Override
            public void onPlayerPositionChanged(Player p) {
            }

            @Override
            public void onPlayerFinished(Player p) {
                finished[0] = true;
            }

            @Override
            public void onError(Player p, String error) {
            }
        });

        // Loading reports PREPARING until the receiver plays from the given position.
        player.start(new ProductPlaySource(product), 10_000);
        // Read before the looper runs, so the receiver has not reported playing yet.
        assertEquals(Player.PlayerState.PREPARING, player.getState());
        TestSupport.waitFor(() -> player.getState() == Player.PlayerState.PLAYING);
        assertEquals(10_000, player.getCurrentPosition());
        assertEquals(60_000, player.getDuration());
        assertEquals("ad-001", player.getMediaId());

        player.pause();
        TestSupport.waitFor(() -> player.getState() == Player.PlayerState.PAUSED);
        player.play();
        TestSupport.waitFor(() -> player.getState() == Player.PlayerState.PLAYING);

        // Idle because the media finished: FINISHED, and the callback hears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(Player.PlayerState.FINISHED, player.getState());
        assertTrue(finished[0]);
        // A seek on finished media leaves it paused there.
        player.seekTo(5_000);
        TestSupport.waitFor(() -> player.getState() == Player.PlayerState.PAUSED && player.getCurrentPosition() == 5_000);

        // Stopped at once; the receiver's idle (cancelled) report that follows changes nothing.
        player.stop();
        assertEquals(Player.PlayerState.STOPPED, player.getState());
        // Runs the receiver's pending status updates. The CANCELED idle reason that follows the
        // stop must not move the player out of STOPPED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, receiver.getIdleReason());
        assertEquals(Player.PlayerState.STOPPED, player.getState());
    }
}
