/*
 * Shows the user's audiobook library as a grid or a list, and lets them play, delete, mark as
 * finished or inspect a product. Four filter values are kept as fields: the on-device tab, the
 * hide-finished switch, the sort order and the series filter. Every control funnels through
 * updateProducts, which compares new values with the stored ones and re-queries ProductCollection
 * only when something changed or the adapter is empty. A Realm async query registered in onResume
 * triggers the same reload through onChange; it relies on collection, which setupUI creates.
 */
package com.melvoto.blacklibraryaudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.melvoto.blacklibraryaudio.adapters.AudioCollectionAdapter;
import com.melvoto.blacklibraryaudio.adapters.LibraryAdapter;
import com.melvoto.blacklibraryaudio.api.ProductPlaySource;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.models.collections.SeriesCollection;
import com.melvoto.blacklibraryaudio.utils.App;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

public class LibraryActivity extends NavDrawerActivity implements AudioCollectionAdapter.OnProductItemActionListener,
                                                                  TabLayout.OnTabSelectedListener, RealmChangeListener<RealmResults<Product>>
{
    private static final String TAG = LibraryActivity.class.getSimpleName();

    @BindView(R.id.recycler) RecyclerView libraryRecycler;
    @BindView(R.id.header_library_finished) Switch finishedToggle;
    @BindView(R.id.library_tab_layout) TabLayout tabLayout;

    /**
     * Starts false, matching the selection of tab 1 in setupUI; tab position 0 means products
     * stored on the device.
     */
    private boolean showingProductsOnDevice = false;
    private boolean hidingFinished = false;
    /**
     * Series title the list is filtered by, or null for all series.
     */
    private String seriesFilter;

    private ProductCollection collection;
    private RealmResults<Product> productsResults;

    private ProductCollection.OrderBy order;

    private LibraryAdapter adapter;

    /**
     * Two columns on a phone and four otherwise; the span lookup below sizes each item against
     * this count.
     */
    private final int gridColumnCount = App.isPhone() ? 2 : 4;

    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
    {
        @Override public int getSpanSize(int position)
        {

            // VIEW_TYPE_NORMAL takes one column and VIEW_TYPE_LIST takes two. Any other type spans the
            // whole row; on a phone, VIEW_TYPE_LIST also fills the row.
            if(adapter.getItemViewType(position) == AudioCollectionAdapter.VIEW_TYPE_NORMAL) return 1;
            if(adapter.getItemViewType(position) == LibraryAdapter.VIEW_TYPE_LIST) return 2;

            return gridColumnCount;
        }
    };

    @Override protected int getSelectedItem()
    {
        return R.id.nav_library;
    }

    @Override protected void setupUI()
    {

        setContentView(R.layout.activity_library);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        collection = new ProductCollection();
        order = ProductCollection.OrderBy.Name;

        adapter = new LibraryAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, gridColumnCount);
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        libraryRecycler.setLayoutManager(layoutManager);
        libraryRecycler.setAdapter(adapter);
        libraryRecycler.setHasFixedSize(true);
        registerForContextMenu(libraryRecycler);

        // The tab is selected before the listener is attached, so this does not fire
        // onTabSelected; the first load instead comes from onChange once the async query delivers.
        tabLayout.getTabAt(showingProductsOnDevice ? 0 : 1).select();
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Re-queried on every resume. When the async results change, onChange reloads the list.
        // The last resume's results stop calling it.
        if (productsResults != null)
        {
            productsResults.removeChangeListener(this);
        }
        productsResults = collection.getAsync();
        productsResults.addChangeListener(this);

    }

    @Override protected void onPause()
    {
        super.onPause();
        MediaPlayerManager.getInstance().unregisterMediaStateChangeListener(this);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the listener so a later Realm change does not reload an adapter that belongs to
        // a destroyed activity.
        if (productsResults != null)
        {
            productsResults.removeChangeListener(this);
        }
    }


    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.library, menu);
        menu.findItem(R.id.sort_name_asc).setChecked(true);


        // Builds the series submenu each time the menu is created. "All" gets id and order 0, and
        // each series gets 1, 2, 3 and so on, in the order SeriesCollection returns them.
        SeriesCollection seriesCollection = new SeriesCollection();
        List<Series> series = seriesCollection.get();

        SubMenu submenu = menu.findItem(R.id.filter).getSubMenu();
        // Clearing first avoids duplicate entries when the options menu is created again.
        submenu.clear();
        submenu.setHeaderTitle("Filter by Series");
        submenu.add(R.id.submenu_group, 0, 0, "All");

        int i = 1;
        for(Series s : series)
        {
            submenu.add(R.id.submenu_group, i, i, s.getTitle());
            i++;
        }


        // "All" starts checked, and the group is made exclusive, so checking one series unchecks
        // the others.
        submenu.getItem(0).setChecked(true);
        submenu.setGroupCheckable(R.id.submenu_group, true, true);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (item.getGroupId() == R.id.submenu_group)
        {
            // Flips the check mark. The filter is taken from the tapped item's title, and "All"
            // maps to null.
            item.setChecked(!item.isChecked());
            String title = (String)item.getTitle();

            String seriesFilter = !title.equals("All") ? title : null;

            if(!item.isChecked())
            {
                // If no filter is applied, we want to cancel an accumulated filter
                seriesFilter = null;
            }
            this.updateProducts(showingProductsOnDevice, this.hidingFinished, this.order, seriesFilter );
            return true;
        }
        else if (id == R.id.view_type)
        {
            // The icon is chosen from the mode before the toggle, so it shows the mode the next
            // tap switches to: while a list is shown, it becomes the list icon as the adapter
            // changes to a grid.
            item.setIcon(adapter.isShowingList() ? R.drawable.ic_view_list : R.drawable.ic_view_grid );
            adapter.toggleShowAsList();
            return true;
        }
        else if (id == R.id.sort_name_asc)
        {
            item.setChecked(true);

            // Sorting marks the chosen item checked and reloads; control then continues to the
            // superclass handler.
            this.updateProducts(showingProductsOnDevice, hidingFinished, ProductCollection.OrderBy.Name, seriesFilter);
        }
        else if( id == R.id.sort_release_date_desc)
        {
            item.setChecked(true);

            this.updateProducts(showingProductsOnDevice, hidingFinished, ProductCollection.OrderBy.ReleaseDate, seriesFilter);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override public void onProductItemClicked(Product product, ImageView artImageView)
    {
        // Toggles playback of the tapped product through the shared player, then opens the
        // now-playing screen whether playback started or paused.
        MediaPlayerManager.getInstance().toggle( new ProductPlaySource(product) );
        startActivity( new Intent(this, NowPlayingActivity.class) );
    }

    @Override public void onProductMenuItemClicked(Product product, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_delete:
                deleteClicked(product);
                break;
            case R.id.menu_mark_as_finished:
                markAsFinished( product );
                break;
            case R.id.menu_more_info:
                moreInfoClicked( product );
                break;
        }
    }

    private void deleteClicked(final Product product)
    {
        String title = "Delete " + product.getTitle();
        String message = "Are you sure you want to delete " + product.getTitle();

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        MediaPlayerManager mpm = MediaPlayerManager.getInstance();
                        // Stops the player first if this product is the one playing, so playback
                        // does not continue on a file that is about to be removed.
                        if (mpm.isPlaying(product.getId()))
                        {
                            mpm.stop();
                        }
                        BLDownloadManager.deleteAudioFile(product);
                        // Rebinds every row so the item reflects that its audio file is gone.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void moreInfoClicked(Product product)
    {
        startActivity(ProductInfoActivity.getIntent(this, product));
    }

    private void markAsFinished(Product product)
    {
        // A null product is ignored without any feedback.
        if (product == null) return;

        collection.markAsFinished(product, new Realm.Transaction.OnSuccess()
        {
            @Override public void onSuccess()
            {
                // Runs only after the Realm write succeeds, so rows are rebound with the updated
                // finished state.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override public void onTabSelected(TabLayout.Tab tab)
    {
        // Tab position 0 shows on-device products; any other tab shows the full library.
        updateProducts(tab.getPosition() == 0, hidingFinished, order, seriesFilter);
    }

    @Override public void onTabUnselected(TabLayout.Tab tab) { }

    @Override public void onTabReselected(TabLayout.Tab tab) { }

    @OnCheckedChanged(R.id.header_library_finished)
    public void onFinishedToggle()
    {
        // Reads the switch directly; checked means finished products are hidden.
        updateProducts(showingProductsOnDevice, finishedToggle.isChecked(), order, seriesFilter);
    }

    /**
     * Single entry point for reloading the list: it stores the four values as the new state and
     * replaces the adapter data. For example, with the hide switch on, turning it off calls this
     * with hidingFinished false; the stored value is true, so the check below fails and the list
     * reloads.
     */
    public void updateProducts(boolean showingOnDevice, boolean hidingFinished, ProductCollection.OrderBy order, String seriesFilter)
    {
        // apply filter to library
        if (this.showingProductsOnDevice == showingOnDevice
                && this.hidingFinished == hidingFinished
                && this.order == order
                && ((seriesFilter == null && this.seriesFilter == null) || (seriesFilter != null && seriesFilter.equals(this.seriesFilter)))
                && adapter.getItemCount() != 0)
        {
            return;
        }

        if (adapter == null) return;

        this.showingProductsOnDevice = showingOnDevice;
        this.hidingFinished = hidingFinished;
        this.order = order;
        this.seriesFilter = seriesFilter;

        // Synchronous query whose result replaces whatever the adapter showed.
        List<Product> products = collection.getLibraryProducts(showingOnDevice, hidingFinished, order, seriesFilter);

        adapter.setData(products);
    }

    @Override public void onChange(RealmResults<Product> element)
    {
        // Reuses the stored state, so the early-return check in updateProducts decides whether the
        // query runs again.
        updateProducts(showingProductsOnDevice, hidingFinished, order, seriesFilter);
    }
}
