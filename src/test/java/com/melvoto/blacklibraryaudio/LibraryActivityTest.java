package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.collections.MediaMetaDataCollection;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Job 9: the library opened from the drawer, with products as a finished download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    static final int LENGTH = 300_000;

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

    /** Picks a drawer entry as a tap on it does and builds the screen it starts. */
    static <T extends Activity> T drawer(NavDrawerActivity from, int item, Class<T> type) {
        NavigationView navigation = from.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        return StoreFrontTest.follow(from, type);
    }

    static LibraryActivity openLibrary(String... downloaded) throws IOException {
        MainActivity store = StoreFrontTest.openStoreFront();
        for (String id : downloaded) {
            download(id);
        }
        LibraryActivity library = drawer(store, R.id.nav_library, LibraryActivity.class);
        RecyclerView recycler = library.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == downloaded.length);
        return library;
    }

    private static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestSupport.waitFor(() -> true);
    }

    /** Long-presses the cell and picks the context menu entry at the index. */
    private static void contextMenu(RecyclerView recycler, int cell, int entry) {
        recycler.getChildAt(cell).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(entry);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void listsSortsAndFiltersTheLibrary() throws IOException {
        LibraryActivity library = openLibrary("ad-003", "ad-005", "ab-001");
        RecyclerView recycler = library.findViewById(R.id.recycler);
        TabLayout tabs = library.findViewById(R.id.library_tab_layout);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(Arrays.asList("ad-003", "ad-005", "ab-001"), StoreFrontTest.shownIds(recycler));

        menu(library, R.id.sort_release_date_desc);
        assertEquals(Arrays.asList("ad-005", "ad-003", "ab-001"), StoreFrontTest.shownIds(recycler));

        Menu series = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter).getSubMenu();
        assertEquals("The Lantern Cycle", series.getItem(1).getTitle().toString());
        assertTrue(series.performIdentifierAction(1, 0));
        assertEquals(Arrays.asList("ab-001"), StoreFrontTest.shownIds(recycler));
        assertTrue(series.performIdentifierAction(0, 0));
        assertEquals(Arrays.asList("ad-005", "ad-003", "ab-001"), StoreFrontTest.shownIds(recycler));

        // Marked finished from its context menu, then hidden by the switch.
        contextMenu(recycler, 2, 1);
        TestSupport.waitFor(() -> new ProductCollection().get("ab-001").getFinished());
        ((Switch) library.findViewById(R.id.header_library_finished)).setChecked(true);
        assertEquals(Arrays.asList("ad-005", "ad-003"), StoreFrontTest.shownIds(recycler));

        tabs.getTabAt(0).select();
        assertEquals(Arrays.asList("ad-005", "ad-003"), StoreFrontTest.shownIds(recycler));

        assertFalse(TestSupport.texts(recycler).contains("Harrowfield"));
        menu(library, R.id.view_type);
        StoreFrontTest.layOutAll(recycler);
        String shown = TestSupport.texts(recycler);
        assertTrue(shown, shown.startsWith("Harrowfield\n1 hour 20 mins\n"));
    }

    @Test
    public void contextMenuAndTapActOnAProduct() throws IOException {
        LibraryActivity library = openLibrary("ad-003", "ad-005");
        RecyclerView recycler = library.findViewById(R.id.recycler);
        StoreFrontTest.shownIds(recycler);

        contextMenu(recycler, 0, 2);
        StoreFrontTest.assertStarted(library, ProductInfoActivity.getIntent((Context) library, "ad-003"));

        contextMenu(recycler, 0, 0);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !new ProductCollection().get("ad-003").isDownloaded());
        assertFalse(BLDownloadManager.itemExists("ad-003"));

        StoreFrontTest.shownIds(recycler);
        recycler.getChildAt(1).performClick();
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        TestSupport.waitFor(() -> manager.isPlaying("ad-005"));
        StoreFrontTest.follow(library, NowPlayingActivity.class);
    }
}
