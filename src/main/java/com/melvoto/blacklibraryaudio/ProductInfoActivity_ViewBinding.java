/*
 * Connects ProductInfoActivity's fields and click handlers to the views of its layout, and later
 * clears them. The constructor finds each view by id under source, casts it, and assigns it to the
 * target's field. It attaches debounced click listeners that call priceClicked and previewClicked,
 * and reads the use_parallax boolean into isLandscape. unbind nulls the target and every view
 * field and removes both click listeners, and a second call throws IllegalStateException.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.ui.WorkableButton;

public class ProductInfoActivity_ViewBinding implements Unbinder {
  private ProductInfoActivity target;

  /**
   * Kept only so unbind can remove the click listener. The same holds for previewView.
   */
  private View priceView;

  private View previewView;

  public ProductInfoActivity_ViewBinding(ProductInfoActivity target) {
    // Uses the window's decor view as the search root, so ids are looked up across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  public ProductInfoActivity_ViewBinding(final ProductInfoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has the wrong type, and the
    // quoted text names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.coverImage = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_header_image, "field 'coverImage'", SimpleDraweeView.class);
    // The view is found once and used for both the field and the click binding, so the message
    // lists both.
    view = Utils.findRequiredView(source, R.id.dialog_product_listing_price, "field 'price' and method 'priceClicked'");
    target.price = Utils.castView(view, R.id.dialog_product_listing_price, "field 'price'", WorkableButton.class);
    priceView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a fast double
    // tap calls priceClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.priceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_product_listing_preview, "field 'preview' and method 'previewClicked'");
    target.preview = Utils.castView(view, R.id.dialog_product_listing_preview, "field 'preview'", WorkableButton.class);
    previewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.previewClicked();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_header_progress, "field 'progressBar'", ProgressBar.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_scrollview, "field 'scrollView'", NestedScrollView.class);
    target.about = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_about, "field 'about'", TextView.class);
    target.readBecause = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_read_because, "field 'readBecause'", TextView.class);
    target.authorSpinner = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_author_spinner, "field 'authorSpinner'", Spinner.class);
    target.narratorSpinner = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_narrator_spinner, "field 'narratorSpinner'", Spinner.class);
    target.length = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_length, "field 'length'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.dialog_product_listing_type, "field 'type'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // A resource boolean, not a view, read through the source view's context.
    target.isLandscape = res.getBoolean(R.bool.use_parallax);
  }

  @Override
  public void unbind() {
    ProductInfoActivity target = this.target;
    // Clearing target first makes a repeated unbind fail here instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.coverImage = null;
    target.price = null;
    target.preview = null;
    target.progressBar = null;
    target.scrollView = null;
    target.about = null;
    target.readBecause = null;
    target.authorSpinner = null;
    target.narratorSpinner = null;
    target.length = null;
    target.type = null;

    // Removing the listeners stops the views from calling into the unbound target.
    priceView.setOnClickListener(null);
    priceView = null;
    previewView.setOnClickListener(null);
    previewView = null;
  }
}
