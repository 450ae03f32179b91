/*
 * Drives the library screen under Robolectric, with products set up by the Screens helpers. It
 * covers listing, sorting, series filtering and hiding finished products, then the context menu
 * and a tap on a row. It ends with a purchased product's download started and cancelled from its
 * row. Where a UI action leads to a database write, a file change or playback, the result is
 * polled with TestSupport.waitFor rather than asserted at once.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Menu;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvoto.blacklibraryaudio.adapters.AudioCollectionAdapter;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Job 9: the library opened from the drawer, with products as a finished download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest extends Screens {

    private static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestSupport.waitFor(() -> true);
    }

    /** Long-presses the cell and picks the context menu entry at the index. */
    private static void contextMenu(RecyclerView recycler, int cell, int entry) {
        recycler.getChildAt(cell).performLongClick();
        // The context menu is the newest dialog, and clickOnItem picks its entry by position.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(entry);
        TestSupport.waitFor(() -> true);
    }

    /** Taps the positive button of the dialog shown last. */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsSortsAndFiltersTheLibrary() throws IOException {
        LibraryActivity library = openLibrary("ad-003", "ad-005", "ab-001");
        RecyclerView recycler = library.findViewById(R.id.recycler);
        TabLayout tabs = library.findViewById(R.id.library_tab_layout);
        assertEquals("All", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // Before any sort is chosen, the rows come in the order the ids were given to openLibrary.
        assertEquals(Arrays.asList("ad-003", "ad-005", "ab-001"), shownIds(recycler));
        // A row whose adapter position is gone (the data changed before the next layout) gets no spacing.
        recycler.getAdapter().notifyDataSetChanged();
        Rect offsets = new Rect();
        new AudioCollectionAdapter.AudioCollectionItemDecoration().getItemOffsets(offsets, recycler.getChildAt(0), recycler, new RecyclerView.State());
        assertEquals(new Rect(), offsets);

        menu(library, R.id.sort_release_date_desc);
        // Newest first moves ad-005 ahead of ad-003, while ab-001 stays last.
        assertEquals(Arrays.asList("ad-005", "ad-003", "ab-001"), shownIds(recycler));

        Menu series = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter).getSubMenu();
        assertEquals("The Lantern Cycle", series.getItem(1).getTitle().toString());
        // Submenu item ids match their positions here. Id 1 selects The Lantern Cycle, which among
        // these products holds only ab-001, and id 0 clears the series filter.
        assertTrue(series.performIdentifierAction(1, 0));
        assertEquals(Arrays.asList("ab-001"), shownIds(recycler));
        assertTrue(series.performIdentifierAction(0, 0));
        assertEquals(Arrays.asList("ad-005", "ad-003", "ab-001"), shownIds(recycler));

        // Marked finished from its context menu, then hidden by the switch.
        contextMenu(recycler, 2, 1);
        // The stored finished flag is polled rather than read once, since the write may commit
        // after the click returns.
        TestSupport.waitFor(() -> new ProductCollection().get("ab-001").getFinished());
        ((Switch) library.findViewById(R.id.header_library_finished)).setChecked(true);
        assertEquals(Arrays.asList("ad-005", "ad-003"), shownIds(recycler));

        // On Device: the downloaded ones (purchases cannot be had here, so the same ones).
        tabs.getTabAt(0).select();
        // Tab 0 is On Device. The finished switch stays on, so ab-001 is still hidden.
        assertEquals(Arrays.asList("ad-005", "ad-003"), shownIds(recycler));

        assertFalse(TestSupport.texts(recycler).contains("Harrowfield"));
        menu(library, R.id.view_type);
        layOutAll(recycler);
        String shown = TestSupport.texts(recycler);
        // The other view type shows a row's title and then its length, and the first row here is
        // ad-005.
        assertTrue(shown, shown.startsWith("Harrowfield\n1 hour 20 mins\n"));
    }

    @Test
    public void contextMenuAndTapActOnAProduct() throws IOException {
        LibraryActivity library = openLibrary("ad-003", "ad-005");
        RecyclerView recycler = library.findViewById(R.id.recycler);
        shownIds(recycler);

        // Entry 2 opens the product's info screen, and entry 0 deletes its download once
        // confirmed.
        contextMenu(recycler, 0, 2);
        assertStarted(library, ProductInfoActivity.getIntent(library, "ad-003"));

        contextMenu(recycler, 0, 0);
        confirm();
        TestSupport.waitFor(() -> !new ProductCollection().get("ad-003").isDownloaded());
        // Both the stored flag and the file on disk must be gone.
        assertFalse(BLDownloadManager.itemExists("ad-003"));

        shownIds(recycler);
        recycler.getChildAt(1).performClick();
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        // Tapping a downloaded row starts playback, and the player's state is polled before
        // following to the now-playing screen.
        TestSupport.waitFor(() -> manager.isPlaying("ad-005"));
        follow(library, NowPlayingActivity.class);
    }

    @Test
    public void aDownloadCancelledFromItsRowLeavesEveryRowListed() throws IOException {
        // ad-003 is downloaded and ab-004 is only marked purchased, so the library lists exactly
        // these two rows.
        MainActivity store = openStoreFront();
        download("ad-003");
        Realm.getDefaultInstance().executeTransaction(realm ->
                realm.where(Product.class).equalTo("id", "ab-004").findFirst().setPurchased(Product.PurchasedState.PURCHASED));
        LibraryActivity library = drawer(store, R.id.nav_library, LibraryActivity.class);
        RecyclerView recycler = library.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> shownIds(recycler).size() == 2);
        List<String> rows = shownIds(recycler);
        // The row is found by id because this test does not fix the sort order.
        int row = rows.indexOf("ab-004");

        // Wifi only on the mobile network: the download waits, and a tap on its row offers to cancel it.
        Product purchased = new ProductCollection().get("ab-004");
        recycler.getChildAt(row).performClick();
        confirm();
        TestSupport.waitFor(() -> BLDownloadManager.getDownloadState(purchased) == BLDownloadManager.DownloadState.PREPARING);
        // A second tap on the waiting row offers to cancel, and confirming returns the state to
        // NOT_DOWNLOADED.
        recycler.getChildAt(row).performClick();
        confirm();
        TestSupport.waitFor(() -> BLDownloadManager.getDownloadState(purchased) == BLDownloadManager.DownloadState.NOT_DOWNLOADED);
        // Cancelling leaves the row listed because ab-004 is still purchased.
        assertEquals(rows, shownIds(recycler));
    }
}
