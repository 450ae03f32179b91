/*
 * Extends the drawer binding to NowPlayingActivity. The super constructor first binds the base
 * fields and the mini player clicks, then this one binds the seek bar, text, art and layout views
 * and routes the on-screen play, rewind and fast forward buttons. unbind clears this class's
 * fields and listeners, then calls the base unbind, so one call releases both levels.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

public class NowPlayingActivity_ViewBinding extends NavDrawerActivity_ViewBinding {
  /**
   * Kept apart from the base's own target field, so each level can check and clear its bindings
   * separately.
   */
  private NowPlayingActivity target;

  private View view2131296532;

  private View view2131296531;

  private View view2131296536;

  public NowPlayingActivity_ViewBinding(NowPlayingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NowPlayingActivity_ViewBinding(final NowPlayingActivity target, View source) {
    // Base bindings come first, so the drawer, toolbar and mini player fields are set before the
    // subclass fields.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.frag_now_playing_play, "field 'playButton' and method 'playClicked'");
    target.playButton = Utils.castView(view, R.id.frag_now_playing_play, "field 'playButton'", ImageButton.class);
    view2131296532 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playClicked();
      }
    });
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_position_bar, "field 'seekBar'", SeekBar.class);
    target.remaindersText = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_remainder, "field 'remaindersText'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_progress, "field 'progressText'", TextView.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_title, "field 'titleText'", TextView.class);
    target.subtitleText = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_subtitle, "field 'subtitleText'", TextView.class);
    target.albumArt = Utils.findRequiredViewAsType(source, R.id.frag_now_playing_album_art, "field 'albumArt'", SimpleDraweeView.class);
    target.emptyState = Utils.findRequiredView(source, R.id.now_playing_empty_layout, "field 'emptyState'");
    target.playingLayout = Utils.findRequiredView(source, R.id.now_playing_layout, "field 'playingLayout'");
    // Rewind and fast forward are bound to methods only, so no field is set; the view is stored
    // only to detach its listener in unbind.
    view = Utils.findRequiredView(source, R.id.frag_now_playing_rewind, "method 'rewindClicked'");
    view2131296536 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Calls the NowPlayingActivity override, which seeks without refreshing the mini player.
        target.rewindClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.frag_now_playing_fast_forward, "method 'fastForwardClicked'");
    view2131296531 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fastForwardClicked();
      }
    });
  }

  @Override
  public void unbind() {
    NowPlayingActivity target = this.target;
    // A second call throws here, before super.unbind, so the base's own check is never reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playButton = null;
    target.seekBar = null;
    target.remaindersText = null;
    target.progressText = null;
    target.titleText = null;
    target.subtitleText = null;
    target.albumArt = null;
    target.emptyState = null;
    target.playingLayout = null;

    view2131296532.setOnClickListener(null);
    view2131296532 = null;
    view2131296536.setOnClickListener(null);
    view2131296536 = null;
    view2131296531.setOnClickListener(null);
    view2131296531 = null;

    // Base fields and listeners are cleared last; the base also throws if its own bindings were
    // already cleared.
    super.unbind();
  }
}
