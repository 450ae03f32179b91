/*
 * Connects StorefrontFragment's bound view fields and its restore-purchases click to the views of
 * an inflated layout, and can clear them again. The constructor looks up each view by id, failing
 * if one is missing or has the wrong type, and sets a click listener that calls restorePurchases.
 * unbind nulls those fields and removes the listener.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvoto.blacklibraryaudio.views.RecyclerHeaderView;

public class StorefrontFragment_ViewBinding implements Unbinder {
  private StorefrontFragment target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View restorePurchasesButton;

  public StorefrontFragment_ViewBinding(final StorefrontFragment target, View source) {
    this.target = target;

    target.audioDramaHeader = Utils.findRequiredViewAsType(source, R.id.storefront_audio_drama_header, "field 'audioDramaHeader'", RecyclerHeaderView.class);
    target.audioBookHeader = Utils.findRequiredViewAsType(source, R.id.storefront_audio_book_header, "field 'audioBookHeader'", RecyclerHeaderView.class);
    target.seriesHeader = Utils.findRequiredViewAsType(source, R.id.storefront_series_header, "field 'seriesHeader'", RecyclerHeaderView.class);
    target.promosViewPager = Utils.findRequiredViewAsType(source, R.id.storefront_promos, "field 'promosViewPager'", ViewPager.class);
    target.audioDramaRecycler = Utils.findRequiredViewAsType(source, R.id.storefront_audio_drama_recycler, "field 'audioDramaRecycler'", RecyclerView.class);
    target.audioBookRecycler = Utils.findRequiredViewAsType(source, R.id.storefront_audio_books_recycler, "field 'audioBookRecycler'", RecyclerView.class);
    target.seriesRecycler = Utils.findRequiredViewAsType(source, R.id.storefront_series_recycler, "field 'seriesRecycler'", RecyclerView.class);
    View view;
    // The description strings name the field or method in the error raised when a view cannot be
    // found.
    view = Utils.findRequiredView(source, R.id.storefront_restore_all_purchases, "method 'restorePurchases'");
    restorePurchasesButton = view;
    // DebouncingOnClickListener ignores clicks that arrive too soon after one it has already
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restorePurchases();
      }
    });
  }

  @Override
  public void unbind() {
    StorefrontFragment target = this.target;
    // Because target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.audioDramaHeader = null;
    target.audioBookHeader = null;
    target.seriesHeader = null;
    target.promosViewPager = null;
    target.audioDramaRecycler = null;
    target.audioBookRecycler = null;
    target.seriesRecycler = null;

    restorePurchasesButton.setOnClickListener(null);
    restorePurchasesButton = null;
  }
}
