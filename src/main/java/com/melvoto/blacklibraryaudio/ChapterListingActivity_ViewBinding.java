/*
 * Fills the chapter list activity's toolbar and recyclerView fields from a view tree. unbind sets
 * both fields back to null, after which this binding cannot be used again.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the chapter list screen's toolbar and recycler; unbind clears them again.
 */
public class ChapterListingActivity_ViewBinding implements Unbinder {
  private ChapterListingActivity target;

  public ChapterListingActivity_ViewBinding(ChapterListingActivity target) {
    // Searches the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ChapterListingActivity_ViewBinding(ChapterListingActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.activity_chapter_listing, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ChapterListingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any second unbind hits the check above and throws.
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
