/*
 * Fills the series activity's header image, toolbar, collapsing toolbar, app bar and series
 * recycler fields from a view tree, and copies recycler_column_count into gridColumnCount. unbind
 * nulls the five view fields, leaves the integer, and clears its own target so any later unbind
 * throws.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Binds the series screen's header image, toolbars and recycler, and reads recycler_column_count.
 */
public class SeriesActivity_ViewBinding implements Unbinder {
  private SeriesActivity target;

  public SeriesActivity_ViewBinding(SeriesActivity target) {
    // The decor view is searched, so this must follow setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public SeriesActivity_ViewBinding(SeriesActivity target, View source) {
    this.target = target;

    // Each lookup fails at once if its id is absent or the view has another type, so a layout
    // change must keep all five ids and types.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.series_header_image, "field 'imageView'", SimpleDraweeView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.seriesRecycler = Utils.findRequiredViewAsType(source, R.id.series_recycler, "field 'seriesRecycler'", RecyclerView.class);

    // The resources come from the source view's context, so the column count follows the resource
    // qualifiers in effect for it.
    Context context = source.getContext();
    Resources res = context.getResources();
    // Read once at bind time, before onCreate builds the grid with it.
    target.gridColumnCount = res.getInteger(R.integer.recycler_column_count);
  }

  @Override
  public void unbind() {
    SeriesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.toolbar = null;
    target.collapsingToolbarLayout = null;
    target.appBarLayout = null;
    target.seriesRecycler = null;
  }
}
