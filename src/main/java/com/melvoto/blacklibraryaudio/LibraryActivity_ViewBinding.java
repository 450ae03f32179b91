/*
 * Connects LibraryActivity's annotated fields to views in its layout and routes the finished
 * switch's changes to onFinishedToggle; unbind undoes each step. The superclass binds the fields
 * NavDrawerActivity declares before this class binds its own, and it is unbound after them.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

public class LibraryActivity_ViewBinding extends NavDrawerActivity_ViewBinding {
  private LibraryActivity target;

  private View finishedToggleView;

  public LibraryActivity_ViewBinding(LibraryActivity target) {
    // Uses the window's decor view as the root in which the views are looked up.
    this(target, target.getWindow().getDecorView());
  }

  public LibraryActivity_ViewBinding(final LibraryActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.libraryRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'libraryRecycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.header_library_finished, "field 'finishedToggle' and method 'onFinishedToggle'");
    target.finishedToggle = Utils.castView(view, R.id.header_library_finished, "field 'finishedToggle'", Switch.class);
    finishedToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onFinishedToggle();
      }
    });
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.library_tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    LibraryActivity target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.libraryRecycler = null;
    target.finishedToggle = null;
    target.tabLayout = null;

    ((CompoundButton) finishedToggleView).setOnCheckedChangeListener(null);
    finishedToggleView = null;

    super.unbind();
  }
}
