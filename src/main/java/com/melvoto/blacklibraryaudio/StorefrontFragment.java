/*
 * Shows a storefront screen with a promo pager and three horizontal lists (audio dramas, audio
 * books, series), filled from asynchronous Realm queries, plus buttons that open related apps and
 * restore purchases. onCreateView binds the views, wires up the adapters and starts the promo and
 * series downloads. Each onResume opens fresh query results and attaches listeners that push every
 * change into the matching adapter. When the product results are empty, ProductsChangeListener
 * asks for a download once, and shows a connection snackbar if that download fails. Listeners are
 * detached before results are replaced and again in onDestroy.
 */
package com.melvoto.blacklibraryaudio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvoto.blacklibraryaudio.adapters.AudioCollectionAdapter;
import com.melvoto.blacklibraryaudio.adapters.PromoAdapter;
import com.melvoto.blacklibraryaudio.adapters.SeriesAdapter;
import com.melvoto.blacklibraryaudio.adapters.StoreFrontProductAdapter;
import com.melvoto.blacklibraryaudio.api.FailureHandler;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.api.PromosManager;
import com.melvoto.blacklibraryaudio.api.SeriesManager;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Promo;
import com.melvoto.blacklibraryaudio.models.RealmString;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.models.collections.PromoCollection;
import com.melvoto.blacklibraryaudio.models.collections.SeriesCollection;
import com.melvoto.blacklibraryaudio.views.HorizontalSpacingItemDecoration;
import com.melvoto.blacklibraryaudio.views.RecyclerHeaderView;
import com.google.android.material.snackbar.Snackbar;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

/**
 * Serves as the click listener for the promo, product and series adapters, which each receive this
 * fragment when they are constructed.
 */
public class StorefrontFragment extends Fragment implements
        AudioCollectionAdapter.OnProductItemActionListener,
        SeriesAdapter.OnSeriesItemClickedListener,
        PromoAdapter.OnPromotionClickedListener
{

    private static final String TAG = "StoreFrontFragment";

    @BindView(R.id.storefront_audio_drama_header)
    RecyclerHeaderView audioDramaHeader;

    @BindView(R.id.storefront_audio_book_header)
    RecyclerHeaderView audioBookHeader;

    @BindView(R.id.storefront_series_header)
    RecyclerHeaderView seriesHeader;

    @BindView(R.id.storefront_promos)
    ViewPager promosViewPager;

    @BindView(R.id.storefront_audio_drama_recycler)
    RecyclerView audioDramaRecycler;
    @BindView(R.id.storefront_audio_books_recycler)
    RecyclerView audioBookRecycler;
    @BindView(R.id.storefront_series_recycler)
    RecyclerView seriesRecycler;

    private PromoAdapter promoAdapter;
    /**
     * There are two separate product adapters, so the drama list and the book list each keep their
     * own data.
     */
    private StoreFrontProductAdapter audioBookAdapter;
    private StoreFrontProductAdapter audioDramaAdapter;
    private SeriesAdapter seriesAdapter;

    /**
     * Kept in fields so that removeResultsListeners can detach listeners from the previous
     * resume's results. These stay null until the first onResume.
     */
    private RealmResults<Promo> promoResults;
    private RealmResults<Series> seriesResults;
    private RealmResults<Product> productsResults;

    /**
     * Held in a field so the same instance can later be passed to removeChangeListener.
     */
    private RealmChangeListener<RealmResults<Promo>> promoRealmChangeListener = new RealmChangeListener<RealmResults<Promo>>()
    {
        @Override
        public void onChange(RealmResults<Promo> element)
        {
            onPromoItemsDownloaded(element);
        }
    };
    private RealmChangeListener<RealmResults<Series>> seriesRealmChangeListener = new RealmChangeListener<RealmResults<Series>>()
    {
        @Override
        public void onChange(RealmResults<Series> element)
        {
            onSeriesItemsDownloaded(element);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View frag = inflater.inflate(R.layout.frag_storefront, container, false);
        // Must run before any bound field is used below, because binding is what fills those
        // fields from this layout.
        ButterKnife.bind(this, frag);

        RecyclerView[] recyclers = new RecyclerView[]{audioDramaRecycler, audioBookRecycler, seriesRecycler};
        for(RecyclerView rv : recyclers)
        {
            rv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            rv.setNestedScrollingEnabled(false);
            rv.addItemDecoration(new HorizontalSpacingItemDecoration());
        }

        audioDramaHeader.setButtonOnClickListener(audioDramasClicked);
        audioBookHeader.setButtonOnClickListener(audioBooksClicked);

        seriesHeader.setButtonText("");

        // All header buttons start hidden. onProductsDownloaded shows the drama and book buttons
        // once their categories have items. This code never shows the series button again.
        for(RecyclerHeaderView rhv : new RecyclerHeaderView[]{audioDramaHeader, audioBookHeader, seriesHeader})
        {
            rhv.setButtonHidden(true);
        }

        promoAdapter = new PromoAdapter(this);
        promosViewPager.setAdapter(promoAdapter);

        audioBookAdapter = new StoreFrontProductAdapter(this);
        audioDramaAdapter = new StoreFrontProductAdapter(this);
        seriesAdapter = new SeriesAdapter(this);

        audioDramaRecycler.setAdapter(audioDramaAdapter);
        audioBookRecycler.setAdapter(audioBookAdapter);
        seriesRecycler.setAdapter(seriesAdapter);

        setupApps(frag);

        // Without this call, the fragment's onCreateOptionsMenu is not invoked, so the search item
        // never appears.
        setHasOptionsMenu(true);

        // Download live data; the Realm listeners are notified when the stored results change.
        PromosManager.getLivePromos();
        SeriesManager.getLiveSeries();

        return frag;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PromoCollection promoCollection = new PromoCollection();
        ProductCollection productCollection = new ProductCollection();
        SeriesCollection seriesCollection = new SeriesCollection();

        // The last resume's results stop calling back before they are replaced.
        removeResultsListeners();

        this.promoResults = promoCollection.getByOrderAsync();
        // Sorted by release date, so the at-most-15 items that getProductsForCategory keeps per
        // category follow that order.
        this.productsResults = productCollection.getSortedAsync(ProductCollection.OrderBy.ReleaseDate);
        this.seriesResults = seriesCollection.getAsync();

        this.promoResults.addChangeListener(promoRealmChangeListener);
        this.seriesResults.addChangeListener(seriesRealmChangeListener);

        // A new instance is made on each resume and kept in no field. That is why
        // removeResultsListeners removes all listeners from productsResults rather than one.
        this.productsResults.addChangeListener(new ProductsChangeListener());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        removeResultsListeners();
    }

    /**
     * The null checks cover the first onResume, when no results exist yet to detach from.
     */
    private void removeResultsListeners()
    {
        if(this.promoResults != null)
        {
            this.promoResults.removeChangeListener(promoRealmChangeListener);
        }
        if(this.productsResults != null)
        {
            this.productsResults.removeAllChangeListeners();
        }
        if(this.seriesResults != null)
        {
            this.seriesResults.removeChangeListener(seriesRealmChangeListener);
        }
    }

    /**
     * Hands the list to the pager adapter, then jumps to page 1 without animation.
     */
    public void onPromoItemsDownloaded(List<Promo> items) {
        promoAdapter.update(items);
        promosViewPager.setCurrentItem(1, false);
    }

    /**
     * Receives the whole sorted product list and splits it by category. For example, 25 dramas and
     * 0 books gives a drama list of the first 15 with its button shown, and an empty book list
     * with its button hidden.
     */
    public void onProductsDownloaded(RealmResults<Product> items)
    {
        List<Product> audioDramas = getProductsForCategory(items, Product.Category.AUDIO_DRAMA);
        audioDramaAdapter.update(audioDramas);

        audioDramaHeader.setButtonHidden(audioDramas.size() == 0);

        List<Product> audioBooks = getProductsForCategory(items, Product.Category.AUDIO_BOOK);
        audioBookHeader.setButtonHidden(audioBooks.size() == 0);
        audioBookAdapter.update(audioBooks);
    }

    public void onSeriesItemsDownloaded(List<Series> items)
    {
        // Series are passed through whole, with no per-category filter or 15-item cap.
        seriesAdapter.setData(items);
    }

    /**
     * Header button for the drama list. It opens the full category screen, in contrast to the
     * shortened list shown here.
     */
    private View.OnClickListener audioDramasClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(ProductCategoryActivity.getIntent(getContext(), Product.Category.AUDIO_DRAMA));
        }
    };

    private View.OnClickListener audioBooksClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(ProductCategoryActivity.getIntent(getContext(), Product.Category.AUDIO_BOOK));
        }
    };

    @Override
    public void onProductItemClicked(Product product, ImageView loadedImageView)
    {
        startActivity(ProductInfoActivity.getIntent(getContext(), product));
    }

    @Override
    public void onProductMenuItemClicked(Product product, MenuItem item)
    {

    }

    @Override
    public void onPromotionClicked(Promo promotion, ImageView loadedImageView)
    {
        // A PRODUCT promo opens the product's info screen when a product with the promo's id can
        // be found. Otherwise it falls back to the category screen for the promo's product
        // category.
        if(promotion.getCategory() == Promo.PromoCategory.PRODUCT)
        {
            Product product = getProduct(promotion.getId());
            if(product != null)
            {
                onProductItemClicked(product, loadedImageView);
            }
            else
            {
                Product.Category category = Product.Category.fromId(promotion.getProductCategory());
                startActivity(ProductCategoryActivity.getIntent(getContext(), category));
            }
        }
        else if(promotion.getCategory() == Promo.PromoCategory.GROUP)
        {
            // A GROUP promo with exactly one entry is treated as a single product, and only opens
            // a screen if that product is found. Any other size, including zero, opens the
            // category screen with the whole group. Promos of any other category do nothing.
            if(promotion.getGroup().size() == 1)
            {
                Product product = getProduct(promotion.getGroup().get(0).getValue());
                if(product != null)
                {
                    onProductItemClicked(product, loadedImageView);
                }
            }
            else
            {
                startActivity(ProductCategoryActivity.getIntent(getContext(), promotion.getGroup()));
            }
        }
    }

    @Override
    public void onSeriesItemClicked(Series item, ImageView loadedImage)
    {
        startActivity(SeriesActivity.getIntent(getContext(), item));
    }

    /**
     * Each "our apps" button gets its own AppOnClickListener subclass, which differs only in the
     * package name it returns.
     */
    private void setupApps(View view)
    {
        view.findViewById(R.id.our_apps_citadel_paint).setOnClickListener(new AppOnClickListener()
        {
            @Override
            protected String getAppPackage()
            {
                return "com.melvoto.citadelpaint";
            }
        });
        view.findViewById(R.id.our_apps_age_of_sigmar).setOnClickListener(new AppOnClickListener()
        {
            @Override
            protected String getAppPackage()
            {
                return "com.melvoto.aos";
            }
        });
        view.findViewById(R.id.our_apps_40k).setOnClickListener(new AppOnClickListener()
        {
            @Override
            protected String getAppPackage()
            {
                return "com.melvoto.w40k";
            }
        });
    }

    /**
     * Filters the products of a category and returns at most 15 of them as a list
     * @param products the products to filter
     * @param category the category to filter
     * @return a list of at most 15 products for a category
     */
    private List<Product> getProductsForCategory(RealmResults<Product> products, Product.Category category)
    {
        // The filter runs a synchronous query over the given results, matching on the category's
        // stored id rather than on the enum itself.
        RealmResults<Product> filtered = products.where().equalTo("category", category.getId()).findAll();
        // The result is capped at 15 items: 20 matches give subList(0, 15), 8 give subList(0, 8),
        // and 0 give an empty list.
        return filtered.subList(0, filtered.size() <= 15 ? filtered.size() : 15);
    }

    /**
     * Uses a new ProductCollection for each lookup. Callers treat a null result as "not found" and
     * pick a fallback.
     */
    private Product getProduct(String id)
    {
        ProductCollection productCollection = new ProductCollection();

        return productCollection.get(id);
    }

    @OnClick(R.id.storefront_restore_all_purchases)
    void restorePurchases()
    {
        ProductsManagerKt.processDownloadedProducts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the search item is handled here; every other item goes to the superclass.
        if(item.getItemId() == R.id.search)
        {
            startActivity(new Intent(getContext(), SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getPackageInfo works as a presence test here, because it throws NameNotFoundException when
     * no package with that name is installed.
     */
    private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * A fresh instance is attached on each resume, so the flag below limits the download to one
     * attempt per resume while the results stay empty.
     */
    private class ProductsChangeListener implements RealmChangeListener<RealmResults<Product>>
    {
        private boolean performedProductDownload = false;

        @Override
        public void onChange(final RealmResults<Product> element)
        {
            // Any non-empty change goes straight to the lists. A download is only requested the
            // first time the results are seen empty.
            if(element.size() > 0)
            {
                onProductsDownloaded(element);
            }
            else if(!performedProductDownload)
            {
                performedProductDownload = true;
                ProductsManagerKt.getLiveProducts(new FailureHandler()
                {
                    @Override
                    public void onFailure(Throwable t)
                    {
                        // On failure, the current results are still pushed through, so the lists
                        // and header buttons match whatever is stored, even when nothing is.
                        onProductsDownloaded(element);
                        Snackbar snackbar = null;
                        // Reads the productsResults field, which a later resume may have replaced.
                        // The message appears only if those results are empty and the fragment
                        // still has a view to attach the snackbar to.
                        if(productsResults.size() == 0 && getView() != null)
                        {
                            snackbar = Snackbar.make(getView(), "There was a problem connecting. Check your internet connection and try again", Snackbar.LENGTH_LONG);
                        }
                        if(snackbar != null)
                        {
                            // The text view is found by the Material library's snackbar_text id so
                            // that its colour can be set to white.
                            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Launches the named app when it is installed. Otherwise it opens that app's store page.
     */
    private abstract class AppOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            String appPackage = getAppPackage();
            if(isPackageInstalled(appPackage))
            {
                Intent app = getActivity().getPackageManager().getLaunchIntentForPackage(appPackage);
                startActivity(app);
            }
            else
            {
                try
                {
                    // Tries the market: scheme first. If no activity can handle it, startActivity
                    // throws ActivityNotFoundException and the https store page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                }
            }
        }

        /**
         * Returns the package name used both for the installed check and for the store URIs.
         */
        protected abstract String getAppPackage();
    }
}
