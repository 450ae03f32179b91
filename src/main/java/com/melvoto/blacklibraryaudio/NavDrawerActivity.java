/*
 * Base screen for activities that share a navigation drawer with a mini player in it. onCreate
 * first has the subclass set its layout and bind views through setupUI, then wires the toolbar and
 * drawer toggle. onResume checks the subclass's drawer entry from getSelectedItem and subscribes
 * to MediaPlayerManager state, and onPause undoes that. Each state change, and each click on the
 * drawer's play, previous or next button, reads the shared MediaPlayerManager instance and redraws
 * the mini player through updateControls.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.media.MediaState;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.navigation.NavigationView;

public abstract class NavDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MediaPlayerManager.OnMediaStateChangedListener {
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @BindView(R.id.menu_album_cover)
    SimpleDraweeView albumCover;

    @BindView(R.id.menu_title)
    TextView title;

    @BindView(R.id.menu_play)
    ImageButton play;

    @BindView(R.id.menu_previous)
    ImageButton previous;

    @BindView(R.id.menu_next)
    ImageButton next;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.nav_view)
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupUI must run first: it sets the content view and binds the fields, so toolbar,
        // drawerLayout and navigationView are null until it returns.
        setupUI();
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Subclasses set their layout and bind every field here, before onCreate touches any of them.
     */
    protected abstract void setupUI();

    @Override
    protected void onResume() {
        super.onResume();
        navigationView.setCheckedItem(getSelectedItem());
        drawerLayout.closeDrawer(GravityCompat.START);
        // Paired with the unregister in onPause, so state updates reach this screen from resume
        // until pause.
        MediaPlayerManager.getInstance().registerMediaStateChangeListener(this);
        // Redraws now, because state may have changed while the screen was paused.
        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerManager.getInstance().unregisterMediaStateChangeListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.nav_library:
                intent = new Intent(this, LibraryActivity.class);
                break;
            case R.id.nav_store:
                intent = new Intent(this, MainActivity.class);
                break;
            case R.id.nav_now_playing:
                intent = new Intent(this, NowPlayingActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target screen and
            // clears what sits above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        // Ids with no case leave intent null, so nothing starts; the drawer still closes and the
        // item counts as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; back leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMediaStateChanged(MediaState newState) {
        updateControls();
    }

    private void updateControls() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        MediaPlayerManager.PlaySource item = player.getCurrentItem();

        // The icon shows the action a tap would take: pause while playing, play otherwise.
        play.setImageResource(player.isPlaying() ? R.drawable.bl_pause_w : R.drawable.bl_play_w);

        if (item == null) {
            setNotPlaying();
        } else {
            boolean hasChapters = item.getChapters() != null && item.getChapters().size() > 0;
            setPlaying(hasChapters);
            title.setText(item.getTitle());
            albumCover.setImageURI(item.getImageUrl());
        }
    }

    private void setNotPlaying() {
        setNavAudioControlsHidden(true);
    }

    private void setPlaying(boolean hasChapters) {
        setNavAudioControlsHidden(false);
        // Runs after the reset above, which made every control visible; without chapters, only
        // next and previous go back to invisible.
        next.setVisibility(hasChapters ? View.VISIBLE : View.INVISIBLE);
        previous.setVisibility(hasChapters ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNavAudioControlsHidden(boolean hide) {
        // INVISIBLE rather than GONE keeps the space of the hidden views, so the layout does not
        // shift.
        int visibility = hide ? View.INVISIBLE : View.VISIBLE;
        play.setVisibility(visibility);
        next.setVisibility(visibility);
        previous.setVisibility(visibility);
        title.setVisibility(visibility);
        albumCover.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cast, menu);
        // Wires the cast button into the media_route_menu_item entry of the inflated cast menu.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    @OnClick(R.id.menu_play)
    public void navPlayClicked() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        player.toggle(player.getCurrentItem());
        // Redraws at once instead of waiting for a state callback.
        updateControls();
    }

    @OnClick(R.id.menu_previous)
    void rewindClicked() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // Steps back 30000 ms, which is 30 s, from getFilePosition, the place in the whole file.
        player.seekTo(player.getFilePosition() - 30000);
        updateControls();
    }

    @OnClick(R.id.menu_next)
    public void fastForwardClicked() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // Jumps 30000 ms forward from the position in the whole file; for example, 120000 becomes
        // 150000.
        player.seekTo(player.getFilePosition() + 30000);
        updateControls();
    }

    /**
     * Returns the navigation menu id that onResume marks as checked for this screen.
     */
    protected abstract int getSelectedItem();
}
