package com.melvoto.blacklibraryaudio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.Purchase;
import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.billing.Iab;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager.DownloadState;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.utils.App;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job 14: BLDownloadManager with AudioDownloaderService, the audio URL behind the product server's
 * purchase validation. Robolectric's default network is a connected mobile one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.ShadowIab.class)
public class DownloadTest extends TestSupport {

    /**
     * Test-only seam: the billing client is unavailable here and no key is held, so no receipt can
     * come from it. When a test has placed a purchase, its receipt is what Iab.getPurchaseReceipt
     * answers; otherwise the real method runs. Whether the purchase is paid is still only the
     * product server's answer.
     */
    @Implements(Iab.class)
    public static class ShadowIab {
        static Iab.PurchaseReceipt receipt;

        @Implementation
        protected static Iab.PurchaseReceipt getPurchaseReceipt(Product product) {
            return receipt != null ? receipt
                    : Shadow.directlyOn(Iab.class, "getPurchaseReceipt", ClassParameter.from(Product.class, product));
        }
    }

    private static class Listener implements BLDownloadManager.OnAudioDownloadedListener {
        long progress = -1;
        long total = -1;
        Boolean fileMissing;
        boolean cancelled;

        @Override public void onAudioDownloaded(Product product, boolean fileMissing) {
            this.fileMissing = fileMissing;
        }

        @Override public void onCancellingCompleted(Product product) {
            cancelled = true;
        }

        @Override public void onDownloadStateUpdated(Product product, DownloadState downloadState) {
        }

        @Override public void onProgressUpdate(Product product, long soFar, long total) {
            progress = soFar;
            this.total = total;
        }
    }

    @Before
    public void setUp() {
        ShadowIab.receipt = null;
        TestSupport.startServices();
    }

    /** The product, once the app's start has synced it. */
    private static Product synced(String id) {
        if (new ProductCollection().get(id) == null) {
            ProductsManagerKt.getLiveProducts(null); // the start's sync may have run before this sandbox's server
        }
        TestSupport.waitFor(() -> new ProductCollection().get(id) != null);
        return new ProductCollection().get(id);
    }

    /** The synced product, with the service bound by the manager's first use. */
    private static Product product(String id) {
        Product product = synced(id);
        BLDownloadManager.getDownloadState(product);
        TestSupport.waitFor(() -> true);
        return product;
    }

    /** A purchase the test places: its receipt, paid only if the test marks its token. */
    private static void buy(Product product, String token, boolean paid) throws JSONException {
        ShadowIab.receipt = new Iab.PurchaseReceipt(new Purchase(new JSONObject()
                .put("orderId", "GPA.0000-" + token).put("packageName", App.getContext().getPackageName())
                .put("productId", product.getProductIdentifier()).put("purchaseToken", token)
                .put("purchaseState", 0).toString(), "unsigned"));
        if (paid) {
            TestSupport.SERVER.markPaid(token);
        }
    }

    private static Notification notification() {
        return shadowOf(TestSupport.downloader()).getLastForegroundNotification();
    }

    private static String notificationTitle() {
        Notification notification = notification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Product stored(String id) {
        return new ProductCollection().get(id);
    }

    @Test
    public void paidDownloadReadsChaptersMarksTheProductDownloadedAndDeleteUndoesIt() throws Exception {
        Product product = product("ad-001");
        buy(product, "paid-ad-001", true);
        Listener listener = new Listener();
        // A device's uptime: the downloader tells its progress at most once a second of it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // "Mobile & Wifi" on the mobile network: no waiting.
        BLDownloadManager.downloadAndSaveItem(product, false, listener);
        TestSupport.waitFor(() -> listener.fileMissing != null);

        assertFalse(listener.fileMissing);
        File file = BLDownloadManager.getProductFile("ad-001");
        long size = new File("stubs/productserver/data/audio/full-a.mp3").length();
        assertEquals(size, file.length());
        assertEquals(size, listener.total);
        assertTrue(listener.progress > 0);
        assertTrue(stored("ad-001").isDownloaded());
        assertEquals(DownloadState.DOWNLOADED, BLDownloadManager.getDownloadState(stored("ad-001")));

        MediaMetaData playState = stored("ad-001").getPlayState();
        assertEquals(30000, playState.getDuration(), 500);
        List<String> chapters = new ArrayList<>();
        for (Chapter chapter : playState.getChapters()) {
            chapters.add(chapter.getTitle() + "@" + chapter.getStartTime());
        }
        assertEquals("[Opening@0, The Vigil@10000, Dawn@20000]", chapters.toString());

        BLDownloadManager.deleteAudioFile(stored("ad-001"));
        TestSupport.waitFor(() -> !stored("ad-001").isDownloaded());
        assertFalse(file.exists());
        assertNull(stored("ad-001").getPlayState());
        assertNull(new MediaMetaDataCollection().get("ad-001"));
    }

    @Test
    public void aDownloadAskedForBeforeTheBindStartsOnceBoundAndReplacesAnOutdatedPartialFile() throws Exception {
        Product product = synced("ad-005");
        buy(product, "paid-ad-005", true);
        // Bytes an earlier try left of a file whose length the task does not know.
        File partial = new File(BLDownloadManager.BASE_DIR, "1005.mp3");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[1000]);
        Map<String, File> partials = ReflectionHelpers.getField(TestSupport.downloader(), "tempFileCache");
        partials.put("ad-005", partial);

        // The manager's first use: the service is not bound yet.
        Listener listener = new Listener();
        BLDownloadManager.downloadAndSaveItem(product, false, listener);
        TestSupport.waitFor(() -> listener.fileMissing != null);
        assertFalse(listener.fileMissing);
        assertArrayEquals(Files.readAllBytes(new File("stubs/productserver/data/audio/full-b.mp3").toPath()),
                Files.readAllBytes(BLDownloadManager.getProductFile("ad-005").toPath()));
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifiAndResumesWhenItConnects() throws Exception {
        Product product = product("ad-002");
        buy(product, "paid-ad-002", true);
        Listener listener = new Listener();
        BLDownloadManager.downloadAndSaveItem(product, true, listener);
        TestSupport.waitFor(() -> "Connect to wifi to download".equals(notificationTitle()));
        assertEquals(DownloadState.PREPARING, BLDownloadManager.getDownloadState(product));
        assertFalse(BLDownloadManager.itemExists("ad-002"));

        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.waitFor(() -> listener.fileMissing != null);
        assertFalse(listener.fileMissing);
        assertTrue(stored("ad-002").isDownloaded());
    }

    @Test
    public void cancelStopsOneDownloadAndCancelAllTheRest() throws Exception {
        Product first = product("ad-003");
        Product second = product("ab-001");
        Product third = product("ab-002");
        Listener a = new Listener();
        Listener b = new Listener();
        Listener c = new Listener();
        // Wifi only on the mobile network: the first waits for wifi, the others are queued behind it.
        BLDownloadManager.downloadAndSaveItem(first, true, a);
        TestSupport.waitFor(() -> "Connect to wifi to download".equals(notificationTitle()));
        Notification waiting = notification();
        BLDownloadManager.downloadAndSaveItem(second, true, b);
        BLDownloadManager.downloadAndSaveItem(third, true, c);

        BLDownloadManager.cancelDownload(second);
        TestSupport.waitFor(() -> b.cancelled);
        assertEquals(DownloadState.NOT_DOWNLOADED, BLDownloadManager.getDownloadState(second));
        assertEquals(DownloadState.PREPARING, BLDownloadManager.getDownloadState(third));

        // The waiting notification's Cancel stops the first; the queue moves on to the third.
        assertEquals("Cancel", waiting.actions[0].title.toString());
        waiting.actions[0].actionIntent.send();
        TestSupport.waitFor(() -> a.cancelled && third.getTitle().equals(
                String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                && notificationTitle().startsWith("Connect to wifi to download"));
        assertEquals(DownloadState.NOT_DOWNLOADED, BLDownloadManager.getDownloadState(first));

        // Cancel All, as the notification sends it.
        App.getContext().startService(new Intent(App.getContext(), AudioDownloaderService.class)
                .setAction(AudioDownloaderService.CANCEL_ALL));
        TestSupport.waitFor(() -> c.cancelled);
        assertEquals(DownloadState.NOT_DOWNLOADED, BLDownloadManager.getDownloadState(third));
        assertTrue(shadowOf(TestSupport.downloader()).isStoppedBySelf());
        assertFalse(a.fileMissing != null || b.fileMissing != null || c.fileMissing != null);

        // A sticky restart after the process died brings no intent.
        assertEquals(Service.START_STICKY, TestSupport.downloader().onStartCommand(null, 0, 2));
    }

    @Test
    public void unpaidDownloadFailsWithoutRetryingAndSucceedsOnceThePurchaseIsPaid() throws Exception {
        Product product = product("ad-004");
        Listener listener = new Listener();
        // No purchase at all (the real billing client), then a purchase the server never saw paid.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) {
                buy(product, "paid-later-ad-004", false);
            }
            BLDownloadManager.downloadAndSaveItem(product, false, listener);
            // The worker ends: no task is left in the service.
            TestSupport.waitFor(() -> BLDownloadManager.getDownloadState(product) == DownloadState.NOT_DOWNLOADED);
            assertNull(listener.fileMissing);
            assertFalse(BLDownloadManager.itemExists("ad-004"));
            assertFalse(stored("ad-004").isDownloaded());
        }

        TestSupport.SERVER.markPaid("paid-later-ad-004");
        BLDownloadManager.downloadAndSaveItem(product, false, listener);
        TestSupport.waitFor(() -> listener.fileMissing != null);
        assertFalse(listener.fileMissing);
        assertTrue(stored("ad-004").isDownloaded());
    }
}
