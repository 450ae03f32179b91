/*
 * Fills the category listing activity's summary text, toolbar and recycler fields from a view
 * tree, and copies the recycler_column_count integer resource into its columnCount field. unbind
 * nulls the three view fields but leaves columnCount, which is a plain number.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the category listing's summary, toolbar and recycler, and reads recycler_column_count.
 */
public class ProductCategoryActivity_ViewBinding implements Unbinder {
  private ProductCategoryActivity target;

  public ProductCategoryActivity_ViewBinding(ProductCategoryActivity target) {
    // Binds against the decor view, so it must follow setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public ProductCategoryActivity_ViewBinding(ProductCategoryActivity target, View source) {
    this.target = target;

    target.descriptions = Utils.findRequiredViewAsType(source, R.id.header_product_listing_summary, "field 'descriptions'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);

    // The resources come from the source view's context, so the resource qualifiers in effect for
    // that context decide the column count.
    Context context = source.getContext();
    Resources res = context.getResources();
    // Read once at bind time, before onCreate builds the grid with it.
    target.columnCount = res.getInteger(R.integer.recycler_column_count);
  }

  @Override
  public void unbind() {
    ProductCategoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind throws, since target is already null here.
    this.target = null;

    target.descriptions = null;
    target.toolbar = null;
    target.recyclerView = null;
  }
}
