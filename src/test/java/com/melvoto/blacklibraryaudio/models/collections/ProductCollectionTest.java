/*
 * Checks ProductCollection and the ProductsManagerKt functions against the ten products the sync
 * puts in the Realm store. Each test waits in syncProducts until all ten are present, so every
 * expected id list below depends on that same data. The library and play-state tests change the
 * store first: purchases, downloads, finished marks and saved progress. Then they read it back
 * through the collection. Several writes finish in the background, so the tests poll with
 * TestSupport.waitFor before asserting.
 */
package com.melvoto.blacklibraryaudio.models.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.api.SeriesManager;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Setting;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection.OrderBy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The store's rules behind the library (job 9), category listing (job 5), search (job 8) and the
 * play state kept for playback and downloads, on the products synced from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCollectionTest extends TestSupport {

    /**
     * One collection per test instance; its get and query methods read the shared store, so it
     * sees what the app's sync and the tests write.
     */
    private final ProductCollection products = new ProductCollection();

    /** App's own sync at start may come before the first test starts the server: sync again once it is up. */
    @Before
    public void syncProducts() {
        TestSupport.waitFor(() -> true);
        // Runs the product sync again with a null argument; the tests see its result only through
        // the count check below.
        ProductsManagerKt.getLiveProducts(null);
        TestSupport.waitFor(() -> products.get().size() == 10);
    }

    /**
     * Keeps the list's order, so assertions compare ordered id lists; it also takes RealmResults,
     * which are Lists.
     */
    private static List<String> ids(List<Product> list) {
        return list.stream().map(Product::getId).collect(Collectors.toList());
    }

    @Test
    public void libraryHoldsPurchasedAndDownloadedProductsWithItsTabsSwitchAndSeriesFilter() {
        // ab-001, ad-001 and ad-003 are bought; ab-004 is only downloaded below, yet it still
        // appears in the full library list.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (Product product : realm.where(Product.class).in("id", new String[]{"ab-001", "ad-001", "ad-003"}).findAll()) {
                product.setPurchased(Product.PurchasedState.PURCHASED);
            }
        });
        products.setAsDownloaded(products.get("ad-001"), true, false);
        products.setAsDownloaded(products.get("ab-004"), true, false);
        // An array so the lambdas can count the finished callbacks, which arrive later; the wait
        // needs both of them and the three synced series.
        int[] finished = {0};
        products.markAsFinished(products.get("ab-004"), () -> finished[0]++);
        products.markAsFinished(products.get("ad-003"), () -> finished[0]++);
        SeriesManager.getLiveSeries();
        TestSupport.waitFor(() -> finished[0] == 2 && new SeriesCollection().get().size() == 3);

        assertEquals(Arrays.asList("ad-003", "ab-001", "ad-001", "ab-004"),
                ids(products.getLibraryProducts(false, false, OrderBy.Name, null)));
        // The first flag keeps downloaded products only: ad-001 and ab-004.
        assertEquals(Arrays.asList("ad-001", "ab-004"),
                ids(products.getLibraryProducts(true, false, OrderBy.Name, null)));
        // The second flag drops finished products: ad-003 and ab-004 were marked finished, which
        // leaves ab-001 and ad-001.
        assertEquals(Arrays.asList("ab-001", "ad-001"),
                ids(products.getLibraryProducts(false, true, OrderBy.Name, null)));
        assertEquals(Arrays.asList("ab-001", "ad-001"),
                ids(products.getLibraryProducts(false, false, OrderBy.Name, "The Lantern Cycle")));
        assertEquals(Arrays.asList("ab-004"),
                ids(products.getLibraryProducts(true, false, OrderBy.Name, "Tales of the Verge")));
        // With all three filters the only candidate, ab-004, is finished, so the list is empty.
        assertTrue(products.getLibraryProducts(true, true, OrderBy.Name, "Tales of the Verge").isEmpty());

        // Marking a finished product again makes it unfinished.
        products.markAsFinished(products.get("ad-003"), () -> finished[0]++);
        TestSupport.waitFor(() -> finished[0] == 3);
        // ad-003 is unfinished again and returns, ahead of ab-001 and ad-001.
        assertEquals(Arrays.asList("ad-003", "ab-001", "ad-001"),
                ids(products.getLibraryProducts(false, true, OrderBy.Name, null)));
    }

    @Test
    public void categoryListingFiltersBySettingAndCategoryNewestFirst() {
        RealmResults<Product> dramas40k = products.getFilteredProductsAsync(Setting.WH_40K, Product.Category.AUDIO_DRAMA);
        RealmResults<Product> heresy = products.getFilteredProductsAsync(Setting.HORUS_HERESY, Product.Category.BOTH);
        RealmResults<Product> books = products.getFilteredProductsAsync(Setting.ALL, Product.Category.AUDIO_BOOK);
        RealmResults<Product> all = products.getFilteredProductsAsync(Setting.ALL, Product.Category.BOTH);
        // Only all and books are waited on; the other two results are read after that wait.
        TestSupport.waitFor(() -> all.isLoaded() && books.isLoaded());

        // Newest first: ad-002 before ad-001.
        assertEquals(Arrays.asList("ad-002", "ad-001"), ids(dramas40k));
        assertEquals(Arrays.asList("ab-005", "ab-003", "ad-003"), ids(heresy));
        assertEquals(Arrays.asList("ab-005", "ab-004", "ab-003", "ab-002", "ab-001"), ids(books));
        // ALL with BOTH filters nothing out: all ten products.
        assertEquals(10, all.size());
    }

    @Test
    public void searchGivesTitledSectionsAndSuggestions() {
        List<LinkedHashMap<String, List<Product>>> results = new ArrayList<>();
        ProductsManagerKt.searchWithValue(" RE ", results::add);
        ProductsManagerKt.searchWithValue("   ", results::add);
        ProductsManagerKt.searchWithValue("nothing like it", results::add);
        // Three searches give two results, checked right after the calls; one of the last two
        // queries gives no callback and the other gives an empty map.
        assertEquals(2, results.size());

        Map<String, List<String>> sections = new LinkedHashMap<>();
        results.get(0).forEach((title, list) -> sections.put(title, ids(list)));
        // The LinkedHashMap keeps section order: Titles, then Narrators, then Keywords.
        assertEquals("{Titles=[ab-005, ab-001], Narrators=[ad-003, ad-005, ab-002, ad-001], Keywords=[ab-004]}",
                sections.toString());
        assertTrue(results.get(1).isEmpty());
        assertEquals(Arrays.asList("ab-005", "ad-003", "ab-003"),
                ids(products.search("legion").get("Keywords")));

        // Suggestions hold every title and author once, after the sync has processed them.
        TestSupport.waitFor(() -> ProductsManagerKt.getSearchSuggestions().size() == 13);
        List<String> suggestions = ProductsManagerKt.getSearchSuggestions();
        assertTrue(suggestions.containsAll(Arrays.asList("Harrowfield", "Mara Quell", "Dorian Hale", "Jonah Vell")));
    }

    @Test
    public void playStateIsMadeOnFirstSaveAndClearedWithTheAudioFile() throws IOException {
        ProductsManagerKt.saveProgress("ab-002", 60_000, 1_000);
        // A second save for the same id updates progress on the existing play state to 2500 rather
        // than adding another.
        ProductsManagerKt.saveProgress("ab-002", 60_000, 2_500);
        ProductsManagerKt.saveProgress("ab-002_preview", 30_000, 700);
        MediaMetaDataCollection playStates = new MediaMetaDataCollection();
        // The file id and duration are readable at once, while the progress needs the wait below.
        MediaMetaData playState = products.get("ab-002").getPlayState();
        assertEquals("ab-002", playState.getFileId());
        assertEquals(60_000, playState.getDuration());
        // Progress is written in the background.
        TestSupport.waitFor(() -> playStates.get("ab-002_preview").getProgress() == 700);
        assertEquals(2_500, playState.getProgress());
        // Two play states, ab-002 and ab-002_preview; the repeated save made no duplicate.
        assertEquals(2, playStates.get().size());

        File audio = BLDownloadManager.getProductFile("ab-002");
        audio.getParentFile().mkdirs();
        // A one-byte file is enough for the product to count as downloaded.
        Files.write(audio.toPath(), new byte[]{1});
        products.setAsDownloaded(products.get("ab-002"), true, false);
        assertTrue(products.get("ab-002").isDownloaded());

        BLDownloadManager.deleteAudioFile(products.get("ab-002"));
        TestSupport.waitFor(() -> !products.get("ab-002").isDownloaded());
        assertFalse(audio.exists());
        assertNull(products.get("ab-002").getPlayState());
        assertNull(playStates.get("ab-002"));
        // Deleting the audio drops only ab-002's play state; the preview's progress stays at 700.
        assertEquals(700, playStates.get("ab-002_preview").getProgress());

        // A download's chapters for a play state deleted meanwhile are dropped, not a crash.
        playStates.update(playState, new ArrayList<>(), 60_000, 0, false);
        assertNull(playStates.get("ab-002"));
    }
}
