package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base of the screen tests: opens screens the way the app does, from the store the app's own
 * start-up sync fills from the product server stand-in.
 */
abstract class Screens extends TestSupport {

    static final int LENGTH = 300_000;

    /** Puts the server up before the first test's app starts, so its start-up sync reaches it. */
    @BeforeClass
    public static void serverUp() {
        TestSupport.serve();
    }

    /** Waits for the app's start-up sync and the search suggestions it leads to. */
    static void waitForSync() {
        TestSupport.waitFor(() -> new ProductCollection().get().size() == 10);
        TestSupport.waitFor(() -> !ProductsManagerKt.getSearchSuggestions().isEmpty());
    }

    /** The launcher once the store is synced and its promos, rows and series are shown. */
    static MainActivity openStoreFront() {
        TestSupport.startServices();
        waitForSync();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> promos(activity).getAdapter().getCount() == 6
                && row(activity, R.id.storefront_series_recycler).getAdapter().getItemCount() == 3
                && row(activity, R.id.storefront_audio_books_recycler).getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * A synced product as a finished download leaves it: its file in the download folder (the
     * host's player knows its length) and a play state with three chapters.
     */
    static void download(String id) throws IOException {
        File file = BLDownloadManager.getProductFile(id);
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/productserver/data/audio/full-a.mp3").toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        MediaMetaData playState = new MediaMetaData(id, LENGTH);
        playState.getChapters().add(new Chapter("Arrival", 0, 60_000));
        playState.getChapters().add(new Chapter("The Deep", 60_000, 180_000));
        playState.getChapters().add(new Chapter("Ascent", 180_000, LENGTH));
        new MediaMetaDataCollection().put(playState, false);
        ProductCollection products = new ProductCollection();
        products.setAsDownloaded(products.get(id), true, false);
    }

    /** The library, from the store front's drawer, with these products downloaded. */
    static LibraryActivity openLibrary(String... downloaded) throws IOException {
        MainActivity store = openStoreFront();
        for (String id : downloaded) {
            download(id);
        }
        LibraryActivity library = drawer(store, R.id.nav_library, LibraryActivity.class);
        RecyclerView recycler = library.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == downloaded.length);
        return library;
    }

    /** Picks a drawer entry as a tap on it does and builds the screen it starts. */
    static <T extends Activity> T drawer(NavDrawerActivity from, int item, Class<T> type) {
        NavigationView navigation = from.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        return follow(from, type);
    }

    /** Builds the activity the screen started last, from the intent the app made. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void assertStarted(Activity from, Intent expected) {
        Intent actual = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getComponent(), actual.getComponent());
        for (String key : expected.getExtras().keySet()) {
            assertTrue(key, Objects.equals(expected.getExtras().get(key), actual.getExtras().get(key)));
        }
    }

    /** The product ids of a vertical list's cells, in order, with every row laid out. */
    static List<String> shownIds(RecyclerView recycler) {
        layOutAll(recycler);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View cover = recycler.getChildAt(i).findViewById(R.id.row_audio_collection_cover);
            if (cover != null) {
                ids.add(cover.getTransitionName());
            }
        }
        return ids;
    }

    static void layOutAll(RecyclerView recycler) {
        TestSupport.waitFor(() -> true);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 20000);
    }

    static RecyclerView row(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static ViewPager promos(Activity activity) {
        return activity.findViewById(R.id.storefront_promos);
    }
}
