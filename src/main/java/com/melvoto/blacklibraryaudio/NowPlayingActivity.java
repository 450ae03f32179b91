/*
 * Full now playing screen: it shows the current item's art, title, chapter and a seek bar with
 * elapsed and remaining time, or an empty state when nothing is loaded. It builds on the drawer
 * base by supplying the layout in setupUI and the checked drawer entry. While resumed, it listens
 * to MediaPlayerManager for state changes, which rebuild the whole screen through updateUi, and
 * for progress ticks, which refresh only the time and the bar through updateProgress. Dragging the
 * seek bar sets the seeking flag, so ticks leave the thumb alone until release, when the player
 * seeks.
 */
package com.melvoto.blacklibraryaudio;

import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.media.MediaState;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.google.android.gms.cast.framework.CastButtonFactory;

public class NowPlayingActivity extends NavDrawerActivity implements SeekBar.OnSeekBarChangeListener, MediaPlayerManager.OnMediaStateChangedListener, MediaPlayerManager.OnProgressChangedListener {
    @BindView(R.id.frag_now_playing_remainder)
    TextView remaindersText;

    @BindView(R.id.frag_now_playing_progress)
    TextView progressText;

    @BindView(R.id.frag_now_playing_title)
    TextView titleText;

    @BindView(R.id.frag_now_playing_subtitle)
    TextView subtitleText;

    @BindView(R.id.frag_now_playing_album_art)
    SimpleDraweeView albumArt;

    @BindView(R.id.frag_now_playing_play)
    ImageButton playButton;

    @BindView(R.id.frag_now_playing_position_bar)
    SeekBar seekBar;

    @BindView(R.id.now_playing_empty_layout)
    View emptyState;

    @BindView(R.id.now_playing_layout)
    View playingLayout;

    private MediaPlayerManager.PlaySource currentItem;

    /**
     * Whether the chapters menu item is shown; set through updateChapterMenuIcon and read in
     * onPrepareOptionsMenu.
     */
    private boolean showChapters;

    /** True while the user drags the seek bar, so playback progress does not move the thumb. */
    private boolean seeking;

    @Override
    protected void setupUI() {
        setContentView(R.layout.activity_now_playing);
        // Binding after setContentView fills both this class's fields and the base's, including
        // the toolbar that onCreate uses next.
        ButterKnife.bind(this);
        seekBar.setOnSeekBarChangeListener(this);

        remaindersText = findViewById(R.id.frag_now_playing_remainder);
        progressText = findViewById(R.id.frag_now_playing_progress);
        titleText = findViewById(R.id.frag_now_playing_title);
        subtitleText = findViewById(R.id.frag_now_playing_subtitle);
        albumArt = findViewById(R.id.frag_now_playing_album_art);

        playingLayout = findViewById(R.id.now_playing_layout);
        emptyState = findViewById(R.id.now_playing_empty_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.now_playing, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu, so the chapters item follows
        // showChapters.
        menu.findItem(R.id.menu_chapters).setVisible(showChapters);
        return super.onPrepareOptionsMenu(menu);
    }

    private void setAudioControlsHidden(boolean hide) {
        int visibility = hide ? View.INVISIBLE : View.VISIBLE;
        // The empty state and the player layout always get opposite visibility, so exactly one of
        // them shows.
        int opposite = hide ? View.VISIBLE : View.INVISIBLE;
        emptyState.setVisibility(opposite);
        playingLayout.setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        // The base onResume registers the state listener and refreshes the mini player before this
        // screen's views are filled.
        super.onResume();
        updateUi();
        MediaPlayerManager.getInstance().registerMediaProgressChangedListener(this);
        MediaPlayerManager.getInstance().registerMediaStateChangeListener(this);
    }

    private void updateUi() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        currentItem = player.getCurrentItem();
        if (currentItem == null) {
            albumArt.setVisibility(View.GONE);
            updateChapterMenuIcon(false);
            setAudioControlsHidden(true);
        } else {
            albumArt.setVisibility(View.VISIBLE);
            int playPauseDrawable = player.isPlaying() ? R.drawable.bl_pause_w : R.drawable.bl_play_w;
            playButton.setImageResource(playPauseDrawable);
            setAudioControlsHidden(false);
            albumArt.setImageURI(currentItem.getImageUrl());
            titleText.setText(currentItem.getTitle());
            // Chapters count only when the list is non-null and non-empty; the menu is rebuilt to
            // match.
            updateChapterMenuIcon(currentItem.getChapters() != null && !currentItem.getChapters().isEmpty());

            // While the player is preparing, the item's saved progress is shown instead of the
            // player's position.
            if (player.getState() == MediaState.MEDIA_PREPARING) {
                updateProgress(currentItem.getProgress(), player.getDuration());
            } else {
                updateProgress(player.getCurrentPosition(), player.getDuration());
            }
        }
    }

    private void updateChapterMenuIcon(boolean show) {
        showChapters = show;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerManager.getInstance().unregisterMediaProgressChangedListener(this);
        MediaPlayerManager.getInstance().unregisterMediaStateChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_chapters) {
            MediaPlayerManager player = MediaPlayerManager.getInstance();
            if (player.getCurrentItem() != null) {
                // Passes the chapter list and the whole-file position to the chapter listing;
                // nothing starts when no item is loaded, and the item still falls through to
                // super.
                startActivity(ChapterListingActivity.getIntent(this, currentItem.getChapters(), player.getFilePosition()));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        Chapter chapter = player.getCurrentChapter();
        if (chapter != null) {
            // While a chapter is current, the text follows the bar, so a drag previews the time:
            // 95000 ms becomes 95 s, shown as 01:35.
            progressText.setText(DateUtils.formatElapsedTime(bar.getProgress() / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        seeking = false;
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        Chapter chapter = player.getCurrentChapter();
        // With a current chapter, the bar value is an offset from that chapter's start: start
        // 600000 and bar 15000 seek to 615000. Without a chapter, the value is taken as a
        // whole-file position.
        player.seekTo(chapter != null ? chapter.getStartTime() + bar.getProgress() : bar.getProgress());
    }

    @Override
    public void onMediaStateChanged(MediaState newState) {
        // This replaces the base handler, so a state change rebuilds this screen through updateUi
        // and does not call updateControls.
        updateUi();
    }

    @Override
    public void onProgressChanged(int progress, MediaPlayerManager.PlaySource source) {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // The callback's arguments are unused; position and duration are read fresh from the
        // player.
        updateProgress(player.getCurrentPosition(), player.getDuration());
    }

    @OnClick(R.id.frag_now_playing_play)
    void playClicked() {
        // Delegates to the base handler, which toggles playback and refreshes the drawer's mini
        // player.
        navPlayClicked();
    }

    @OnClick(R.id.frag_now_playing_rewind)
    @Override
    void rewindClicked() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // Seeks 30 s from getFilePosition, as the base does, without its controls refresh.
        player.seekTo(player.getFilePosition() - 30000);
    }

    @OnClick(R.id.frag_now_playing_fast_forward)
    @Override
    public void fastForwardClicked() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // The drawer's next button also reaches this override through its binding, so neither path
        // refreshes the mini player here.
        player.seekTo(player.getFilePosition() + 30000);
    }

    private void updateProgress(int position, int duration) {
        // Values are in milliseconds: duration 3600000 and position 600000 leave 3000000, shown as
        // 50:00. Integer division truncates, so 1999 ms shows as one second.
        int remainder = duration - position;
        Chapter chapter = MediaPlayerManager.getInstance().getCurrentChapter();
        // A current chapter puts its title on top with the item title as subtitle; otherwise only
        // the item title shows and the subtitle is removed from the layout.
        if (chapter != null) {
            subtitleText.setVisibility(View.VISIBLE);
            titleText.setText(chapter.getTitle());
            subtitleText.setText(currentItem != null ? currentItem.getTitle() : "");
        } else {
            titleText.setText(currentItem != null ? currentItem.getTitle() : "");
            subtitleText.setVisibility(View.GONE);
        }
        // The bar is touched only on change, and not while the user drags it. setProgress calls
        // onProgressChanged with fromUser false.
        if (seekBar.getMax() != duration) {
            seekBar.setMax(duration);
        }
        if (!seeking && seekBar.getProgress() != position) {
            seekBar.setProgress(position);
        }
        progressText.setText(DateUtils.formatElapsedTime(position / 1000));
        remaindersText.setText(DateUtils.formatElapsedTime(remainder / 1000));
    }

    @Override
    protected int getSelectedItem() {
        // Checks the now playing entry in the drawer on resume.
        return R.id.nav_now_playing;
    }
}
