/*
 * Binds the four views of a library list row onto a LibraryListHolder's fields when constructed,
 * and clears them again on unbind; each lookup fails at construction if its view id is missing
 * from the row layout.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvoto.blacklibraryaudio.R;

public class LibraryAdapter$LibraryListHolder_ViewBinding implements Unbinder {
  /**
   * Kept only until unbind, which nulls it so a second unbind can be detected.
   */
  private LibraryAdapter.LibraryListHolder target;

  public LibraryAdapter$LibraryListHolder_ViewBinding(LibraryAdapter.LibraryListHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.row_audio_collection_list_title, "field 'title'", TextView.class);
    // The duration field is bound to the view with the author id.
    target.duration = Utils.findRequiredViewAsType(source, R.id.row_audio_collection_list_author, "field 'duration'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.row_audio_collection_list_progress, "field 'progress'", ProgressBar.class);
    target.chapter = Utils.findRequiredViewAsType(source, R.id.row_audio_collection_list_narrator, "field 'chapter'", TextView.class);
  }

  @Override
  public void unbind() {
    LibraryAdapter.LibraryListHolder target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.duration = null;
    target.progress = null;
    target.chapter = null;
  }
}
