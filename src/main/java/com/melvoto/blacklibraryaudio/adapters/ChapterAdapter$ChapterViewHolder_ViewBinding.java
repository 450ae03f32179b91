/*
 * Fills ChapterViewHolder's title and startTime fields with the views found by id in the row.
 * findRequiredViewAsType fails if either view is missing or of another type, and unbind clears
 * both fields.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvoto.blacklibraryaudio.R;

public class ChapterAdapter$ChapterViewHolder_ViewBinding implements Unbinder {
  private ChapterAdapter.ChapterViewHolder target;

  public ChapterAdapter$ChapterViewHolder_ViewBinding(ChapterAdapter.ChapterViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.row_chapter_title, "field 'title'", TextView.class);
    target.startTime = Utils.findRequiredViewAsType(source, R.id.row_chapter_start, "field 'startTime'", TextView.class);
  }

  @Override
  public void unbind() {
    ChapterAdapter.ChapterViewHolder target = this.target;
    // A second unbind throws, because the first one cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.startTime = null;
  }
}
