/*
 * Fills the search activity's toolbar, searchRecycler and searchView fields from one view tree,
 * and nulls them again on unbind. A second unbind throws because target is already cleared.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the search screen's toolbar, result recycler and the search view inside the toolbar.
 */
public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  public SearchActivity_ViewBinding(SearchActivity target) {
    // Uses the window's decor view as the root, so the content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    // If any of the three ids is missing from the layout, the bind fails here rather than later at
    // first use.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'searchRecycler'", RecyclerView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.toolbar_search_view, "field 'searchView'", SearchView.class);
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchRecycler = null;
    target.searchView = null;
  }
}
