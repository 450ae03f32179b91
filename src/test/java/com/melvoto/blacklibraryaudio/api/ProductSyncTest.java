/*
 * Checks that products, promos and series synced from TestSupport.SERVER land in the Realm store,
 * and that a later product sync keeps the user's state on kept products while deleting dropped
 * ones with their audio file and play state. It also checks that a failed product request reaches
 * its handler on the main thread, and that purchase validation yields an audio URL only after the
 * receipt's token is marked paid. Tests that stop SERVER restart it in a finally block, so later
 * tests and TestSupport's after-test cleanup still find it listening on port 8088.
 */
package com.melvoto.blacklibraryaudio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.billing.Iab;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Promo;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.models.collections.PromoCollection;
import com.melvoto.blacklibraryaudio.models.collections.SeriesCollection;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import io.realm.Realm;
import io.realm.RealmResults;
import productserver.ProductServer;

/**
 * Jobs 2 and 3: products, promos and series from the product server stand-in into the store, and
 * the purchase validation the download job asks the server for.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSyncTest extends TestSupport {

    /**
     * Gives each test a new directory, removed afterwards; withServedProducts writes its altered
     * product list there.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads the default Realm: get() returns every stored product and get(id) one product or null,
     * so the waits below poll it rather than holding a snapshot.
     */
    private final ProductCollection products = new ProductCollection();

    /** App's own sync at start may come before the first test starts the server: sync again once it is up. */
    private void waitForSync() {
        // waitFor calls serve first, so this sandbox's SERVER is the one on the port before the
        // resync request goes out.
        TestSupport.waitFor(() -> true);
        // With a null handler a failure is not recorded here; it shows instead as the next wait
        // timing out after ten seconds.
        ProductsManagerKt.getLiveProducts(null);
        // Ten is the product count the served data gives; the drop test below expects nine after
        // removing one.
        TestSupport.waitFor(() -> products.get().size() == 10);
    }

    @Test
    public void productSyncFillsTheStore() {
        // A one-element array lets the lambda write the failure, since a captured local must be
        // effectively final.
        Throwable[] failure = new Throwable[1];
        ProductsManagerKt.getLiveProducts(t -> failure[0] = t);
        waitForSync();
        assertNull(failure[0]);
        Product drama = products.get("ad-004");
        assertEquals("The Gilded Verge", drama.getTitle());
        assertEquals(Product.Category.AUDIO_DRAMA, drama.getCategory());
        assertEquals(2, drama.getAuthors().length);
        assertEquals("verge", drama.getKeywords().get(0).getValue());
        // Read in UTC so the year and month do not shift with the JVM's default time zone.
        Calendar released = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        released.setTime(drama.getReleaseDate());
        assertEquals(2020, released.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, released.get(Calendar.MONTH));
        // Cover URLs are built on SERVER's base URL, so they point at the local server.
        assertTrue(drama.getCoverLarge().startsWith(TestSupport.SERVER.getBaseUrl()));
    }

    @Test
    public void productSyncKeepsUserStateAndDeletesWhatTheServerDropped() throws IOException {
        waitForSync();
        // Three bytes at ad-005's product file path, so the sync can be seen deleting the file
        // when the server drops ad-005.
        File audio = BLDownloadManager.getProductFile("ad-005");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        for (String id : new String[]{"ad-001", "ad-005"}) {
            products.setAsDownloaded(products.get(id), true, false);
            // The 5_000 is the progress later read back from ad-001's play state after the resync.
            ProductsManagerKt.saveProgress(id, 60_000, 5_000);
        }
        // Finished, purchased and purchase time are set straight in a transaction; the resync must
        // keep all three.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Product product = realm.where(Product.class).equalTo("id", "ad-001").findFirst();
            product.setFinished(true);
            product.setPurchased(Product.PurchasedState.PURCHASED);
            product.setPurchaseTime(1234);
        });

        // The server renames ad-001 and no longer lists ad-005.
        JsonArray served = readServedProducts();
        JsonArray changed = new JsonArray();
        // Elements are changed in place: ad-001 gets a new title, and every product but ad-005 is
        // copied.
        for (JsonElement product : served) {
            String id = product.getAsJsonObject().get("_id").getAsString();
            if (id.equals("ad-001")) {
                product.getAsJsonObject().addProperty("title", "The Ninth Lantern (Remastered)");
            }
            if (!id.equals("ad-005")) {
                changed.add(product);
            }
        }
        // The altered list is served only while the lambda runs; the wait ends once ad-005 is gone
        // from the store.
        withServedProducts(changed, () -> {
            ProductsManagerKt.getLiveProducts(null);
            TestSupport.waitFor(() -> products.get("ad-005") == null);
        });

        Product kept = products.get("ad-001");
        assertEquals("The Ninth Lantern (Remastered)", kept.getTitle());
        assertTrue(kept.isDownloaded());
        assertTrue(kept.getFinished());
        assertEquals(Product.PurchasedState.PURCHASED, kept.getPurchased());
        assertEquals(1234, kept.getPurchaseTime());
        assertEquals(5_000, kept.getPlayState().getProgress());
        // Ten synced minus the dropped ad-005 leaves nine.
        assertEquals(9, products.get().size());
        assertFalse(audio.exists());
        MediaMetaDataCollection playStates = new MediaMetaDataCollection();
        // The play state row is waited for rather than checked at once.
        TestSupport.waitFor(() -> playStates.get("ad-005") == null);
    }

    @Test
    public void failedProductRequestReachesTheFailureHandler() throws IOException {
        Throwable[] failure = new Throwable[1];
        Thread[] thread = new Thread[1];
        // With SERVER stopped the request cannot connect; finally restarts it whether or not the
        // wait succeeds.
        TestSupport.SERVER.stop();
        try {
            ProductsManagerKt.getLiveProducts(t -> {
                // Recording the thread lets the test check where the handler ran, not only that it
                // ran.
                thread[0] = Thread.currentThread();
                failure[0] = t;
            });
            TestSupport.waitFor(() -> failure[0] != null);
        } finally {
            TestSupport.SERVER.start();
        }
        assertTrue(failure[0] instanceof IOException);
        // On the main thread, as on a device: the store front's handler touches its views.
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    public void promoAndSeriesSyncFillTheStoreAndLinkTheStoredProducts() {
        waitForSync();
        // Marked downloaded before the series sync, so the check below shows that saving series
        // does not overwrite a stored product's user state.
        products.setAsDownloaded(products.get("ab-002"), true, false);
        PromosManager.getLivePromos();
        SeriesManager.getLiveSeries();
        // A live async result that updates as promos are saved, which is why its size is polled
        // rather than read once.
        RealmResults<Promo> promos = new PromoCollection().getByOrderAsync();
        SeriesCollection series = new SeriesCollection();
        // Four promos and three series are what the served data holds.
        TestSupport.waitFor(() -> promos.size() == 4 && series.get().size() == 3);

        assertEquals(Promo.PromoCategory.PRODUCT, promos.get(0).getCategory());
        assertEquals("promo-new-dramas", promos.get(1).getId());
        assertEquals(Promo.PromoCategory.GROUP, promos.get(2).getCategory());
        assertEquals("ab-004", promos.get(2).getGroup().get(1).getValue());

        Series lantern = series.get("s-001");
        assertEquals("The Lantern Cycle", lantern.getTitle());
        List<Product> books = lantern.getAudioBooksSorted();
        assertEquals("Lantern-Bearer", books.get(0).getTitle());
        assertEquals("ab-002", books.get(1).getId());
        // Saving the series left the stored product (and its user state) as it was.
        assertTrue(products.get("ab-002").isDownloaded());
        // isValid stays true only while the Realm object is still stored, so ab-002 was not
        // deleted and re-created.
        assertTrue(books.get(1).isValid());
        assertEquals(10, products.get().size());
    }

    @Test
    public void purchaseValidationGivesTheAudioUrlOnlyForAPaidReceipt() throws JSONException {
        waitForSync();
        Product product = products.get("ab-001");
        // The receipt wraps the purchase's original JSON; its purchaseToken is what the server
        // checks.
        Iab.PurchaseReceipt receipt = new Iab.PurchaseReceipt(new Purchase(
                "{\"orderId\":\"GPA.1\",\"packageName\":\"com.melvoto.blacklibraryaudio\","
                        + "\"productId\":\"ab_lantern_bearer\",\"purchaseToken\":\"token-ab-001\","
                        + "\"purchaseState\":0,\"purchaseTime\":1}", "signature"));

        // Before markPaid the server does not accept the token, and the method answers null.
        assertNull(ProductsManagerKt.getPurchaseValidationResponse(product, receipt));

        TestSupport.SERVER.markPaid("token-ab-001");
        Iab.PurchaseValidationResponse response = ProductsManagerKt.getPurchaseValidationResponse(product, receipt);
        assertNotNull(response);
        // The URL is passed as the message, so a failure shows the actual value.
        assertTrue(response.getAudioUrl(), response.getAudioUrl().startsWith(TestSupport.SERVER.getBaseUrl() + "app/products/ab-001/audio"));
    }

    /**
     * Reads the same file SERVER serves, so the test alters the real list rather than a copy of
     * its own.
     */
    private static JsonArray readServedProducts() throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(new File("stubs/productserver/data/products.json").toPath()),
                StandardCharsets.UTF_8), JsonArray.class);
    }

    /** Serves the given product list on the app's server port while run runs. */
    private void withServedProducts(JsonArray served, Runnable run) throws IOException {
        File data = temp.newFolder();
        Files.write(new File(data, "products.json").toPath(), served.toString().getBytes(StandardCharsets.UTF_8));
        // SERVER must stop first to free port 8088 for a second server on the same port.
        TestSupport.SERVER.stop();
        ProductServer server = new ProductServer(8088, data);
        try {
            server.start();
            run.run();
        } finally {
            // Restores SERVER even if run throws, so later tests find it answering.
            server.stop();
            TestSupport.SERVER.start();
        }
    }
}
