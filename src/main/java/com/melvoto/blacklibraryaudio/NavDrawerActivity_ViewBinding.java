/*
 * Binds NavDrawerActivity's fields to views found under a root view, and routes the drawer's play,
 * previous and next clicks to its methods. The one-argument constructor uses the activity window's
 * decor view as the root, and the two-argument one does the lookups. unbind reverses this once: it
 * nulls the fields and detaches the three click listeners that are kept for that purpose.
 */
package com.melvoto.blacklibraryaudio;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;

public class NavDrawerActivity_ViewBinding implements Unbinder {
  private NavDrawerActivity target;

  private View view2131296632;

  private View view2131296633;

  private View view2131296631;

  public NavDrawerActivity_ViewBinding(NavDrawerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NavDrawerActivity_ViewBinding(final NavDrawerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with the quoted description if the id is missing or the view
    // has another type, so a layout that lacks any of these ids fails at bind time.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.albumCover = Utils.findRequiredViewAsType(source, R.id.menu_album_cover, "field 'albumCover'", SimpleDraweeView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.menu_title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.menu_play, "field 'play' and method 'navPlayClicked'");
    target.play = Utils.castView(view, R.id.menu_play, "field 'play'", ImageButton.class);
    // The clicked view is kept so that unbind can remove its listener later.
    view2131296632 = view;
    // DebouncingOnClickListener drops clicks that follow another one too quickly, so a fast double
    // tap does not toggle playback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navPlayClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_previous, "field 'previous' and method 'rewindClicked'");
    target.previous = Utils.castView(view, R.id.menu_previous, "field 'previous'", ImageButton.class);
    view2131296633 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The call dispatches virtually, so a subclass override runs here; NowPlayingActivity's
        // rewindClicked seeks without the mini player refresh.
        target.rewindClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_next, "field 'next' and method 'fastForwardClicked'");
    target.next = Utils.castView(view, R.id.menu_next, "field 'next'", ImageButton.class);
    view2131296631 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fastForwardClicked();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
  }

  @Override
  public void unbind() {
    NavDrawerActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.albumCover = null;
    target.title = null;
    target.play = null;
    target.previous = null;
    target.next = null;
    target.toolbar = null;
    target.navigationView = null;

    // Removing the listeners drops the anonymous classes' references to the target activity.
    view2131296632.setOnClickListener(null);
    view2131296632 = null;
    view2131296633.setOnClickListener(null);
    view2131296633 = null;
    view2131296631.setOnClickListener(null);
    view2131296631 = null;
  }
}
