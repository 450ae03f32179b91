/*
 * Drives the now-playing screen through Robolectric along the two paths a user takes: from the
 * store front's drawer with nothing playing, and from the library after tapping a downloaded
 * product. The second test plays ad-001, whose three chapters and 300 s length come from
 * Screens.download. It then checks the mini player, the chapter-relative title and times, seeking
 * by drag and by the ±30 s buttons, and the chapter list opened from the toolbar.
 * MediaPlayerManager is a shared singleton, so each position check waits for getFilePosition to
 * reach the expected value instead of reading it once.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 10 to 12: now playing (empty and playing), the chapter list it opens, and the drawer's
 * entries and mini player.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest extends Screens {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // After the click, passes TestSupport.waitFor a condition that holds at once, so every
        // click goes through the same wait before the caller checks anything.
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void nothingPlayingShowsTheEmptyStateAndTheDrawerOpensEachScreen() {
        TestSupport.startServices();
        MainActivity store = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing loaded, the mini player's play button and title are INVISIBLE rather than
        // GONE, and assertEquals checks that exact value.
        assertEquals(View.INVISIBLE, store.findViewById(R.id.menu_play).getVisibility());
        assertEquals(View.INVISIBLE, store.findViewById(R.id.menu_title).getVisibility());

        NowPlayingActivity nowPlaying = drawer(store, R.id.nav_now_playing, NowPlayingActivity.class);
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.now_playing_empty_layout).getVisibility());
        assertEquals(View.INVISIBLE, nowPlaying.findViewById(R.id.now_playing_layout).getVisibility());
        Toolbar toolbar = nowPlaying.findViewById(R.id.toolbar);
        // The chapters entry is hidden here and shown once something plays, as the second test
        // checks.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_chapters).isVisible());

        drawer(nowPlaying, R.id.nav_store, MainActivity.class);
        LibraryActivity library = drawer(nowPlaying, R.id.nav_library, LibraryActivity.class);
        // The flags must equal exactly CLEAR_TOP | SINGLE_TOP, so any extra flag the drawer adds
        // fails this.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, library.getIntent().getFlags());
    }

    @Test
    public void playingShowsTheChapterAndItsControlsSeekAndPause() throws Exception {
        LibraryActivity library = openLibrary("ad-001");
        RecyclerView recycler = library.findViewById(R.id.recycler);
        shownIds(recycler);
        recycler.getChildAt(0).performClick();
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        TestSupport.waitFor(() -> manager.isPlaying("ad-001"));

        // Mini player: the title, pause, and ±30 s from the place in the whole file.
        assertEquals("The Ninth Lantern", text(library, R.id.menu_title));
        click(library, R.id.menu_play);
        TestSupport.waitFor(() -> !manager.isPlaying());
        // Seeking while paused keeps the position from drifting, so the ±30 s steps land on exact
        // values: 100_000 + 30_000 = 130_000, then back to 100_000.
        manager.seekTo(100_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 100_000);
        click(library, R.id.menu_next);
        TestSupport.waitFor(() -> manager.getFilePosition() == 130_000);
        click(library, R.id.menu_previous);
        TestSupport.waitFor(() -> manager.getFilePosition() == 100_000);

        // 40 s into the second chapter.
        NowPlayingActivity nowPlaying = follow(library, NowPlayingActivity.class);
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.now_playing_layout).getVisibility());
        assertEquals("The Deep", text(nowPlaying, R.id.frag_now_playing_title));
        assertEquals("The Ninth Lantern", text(nowPlaying, R.id.frag_now_playing_subtitle));
        // File position 100_000 minus The Deep's start at 60_000 gives 40_000 ms, shown as 00:40.
        // The chapter's end at 180_000 leaves 80_000 ms, shown as 01:20.
        assertEquals("00:40", text(nowPlaying, R.id.frag_now_playing_progress));
        assertEquals("01:20", text(nowPlaying, R.id.frag_now_playing_remainder));

        // A drag keeps the thumb where the finger is while progress arrives; the release seeks there.
        SeekBar bar = nowPlaying.findViewById(R.id.frag_now_playing_position_bar);
        // The bar's progress is in chapter time. Between start and stop tracking, an
        // onProgressChanged from the player does not move the thumb.
        nowPlaying.onStartTrackingTouch(bar);
        bar.setProgress(90_000);
        nowPlaying.onProgressChanged(40_000, manager.getCurrentItem());
        assertEquals(90_000, bar.getProgress());
        nowPlaying.onStopTrackingTouch(bar);
        // Releasing at 90_000 into a chapter that starts at 60_000 seeks the file to 150_000.
        TestSupport.waitFor(() -> manager.getFilePosition() == 150_000);
        manager.seekTo(100_000);
        TestSupport.waitFor(() -> manager.getFilePosition() == 100_000);

        click(nowPlaying, R.id.frag_now_playing_fast_forward);
        TestSupport.waitFor(() -> manager.getFilePosition() == 130_000);
        click(nowPlaying, R.id.frag_now_playing_rewind);
        TestSupport.waitFor(() -> manager.getFilePosition() == 100_000);
        // The play button toggles. The player has been paused since the mini player's pause, so
        // the first click resumes it and the second pauses it again.
        click(nowPlaying, R.id.frag_now_playing_play);
        TestSupport.waitFor(manager::isPlaying);
        click(nowPlaying, R.id.frag_now_playing_play);
        TestSupport.waitFor(() -> !manager.isPlaying());

        Toolbar toolbar = nowPlaying.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_chapters).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_chapters, 0);
        ChapterListingActivity chapters = follow(nowPlaying, ChapterListingActivity.class);
        RecyclerView rows = chapters.findViewById(R.id.activity_chapter_listing);
        layOutAll(rows);
        // Lengths are 60_000, 120_000 and 120_000 ms. The bullet marks The Deep as the chapter
        // holding position 100_000.
        assertEquals("Arrival\n01:00\nThe Deep\n• 02:00\nAscent\n02:00\n", TestSupport.texts(rows));
        TextView current = rows.getChildAt(1).findViewById(R.id.row_chapter_title);
        assertEquals(ContextCompat.getColor(chapters, R.color.colorAccent), current.getCurrentTextColor());

        // Tapping Ascent seeks to its start at 180_000 and closes the listing.
        rows.getChildAt(2).performClick();
        TestSupport.waitFor(() -> manager.getFilePosition() == 180_000);
        assertTrue(chapters.isFinishing());
    }
}
