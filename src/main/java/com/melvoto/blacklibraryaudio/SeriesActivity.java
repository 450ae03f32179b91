/*
 * Shows one series as a collapsing header image above a grid of its summary and products, which
 * SeriesProductsAdapter fills. The series id arrives as an intent extra, and onCreate looks the
 * series up through SeriesCollection. onCreate then fills the adapter, subscribes to both Realm
 * product lists so that any change refills it, and starts loading the header image. The image
 * request carries a PalettePostProcessor built with this activity, and onGenerated picks dark or
 * light status bar and up-arrow styling from the image's colours. The app bar listener switches to
 * collapsed styling once the header is fully scrolled away, and both paths share the dark and
 * isShow fields so each respects the other's state.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.melvoto.blacklibraryaudio.adapters.SeriesProductsAdapter;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.models.collections.SeriesCollection;
import com.melvoto.blacklibraryaudio.utils.PalettePostProcessor;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeriesActivity extends AppCompatActivity implements SeriesProductsAdapter.ProductClickListener, Palette.PaletteAsyncListener, RealmChangeListener<RealmList<SeriesProduct>> {

    /**
     * Extra key whose value is a series id; getIntent sets it and onCreate reads it.
     */
    private static final String KEY_PRODUCT = "keyProduct";

    public static Intent getIntent(Context context, Series series) {
        return getIntent(context, series.getId());
    }

    /**
     *
     * @param context App's context.
     * @param seriesId {@link Series#getId()} of the Series audio book to show.
     */
    public static Intent getIntent(Context context, String seriesId) {
        Intent intent = new Intent(context, SeriesActivity.class);
        intent.putExtra(KEY_PRODUCT, seriesId);
        return intent;
    }

    private SeriesProductsAdapter adapter;

    /**
     * Filled by ButterKnife.bind, so setRecyclerSettings must run after binding; otherwise the
     * grid would be built with a span count of 0, which GridLayoutManager rejects.
     */
    @BindInt(R.integer.recycler_column_count)
    int gridColumnCount;

    @BindView(R.id.series_header_image)
    SimpleDraweeView imageView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.appbar)
    AppBarLayout appBarLayout;

    private Series series;
    /**
     * True when the header image is light enough to need dark status bar icons and the dark up
     * arrow; onGenerated sets it.
     */
    private boolean dark;

    @BindView(R.id.series_recycler)
    RecyclerView seriesRecycler;

    /**
     * True while the collapsed styling is applied (title shown, light up arrow); it makes the
     * expanded branch run once per transition and tells onGenerated to keep the collapsed styling.
     */
    boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new SeriesProductsAdapter(this);
        setRecyclerSettings(seriesRecycler, adapter);

        final String seriesId = getIntent().getStringExtra(KEY_PRODUCT);
        // Every later step reads this series, including the listener removal in onDestroy.
        series = new SeriesCollection().get(seriesId);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Cached on the first offset callback, once the app bar has been laid out; -1 means it
            // has not been read yet.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                final View decor = getWindow().getDecorView();

                // verticalOffset runs from 0 down to -scrollRange, so the sum is 0 only when fully
                // collapsed; with a range of 400, an offset of -400 shows the title.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(series.getTitle());
                    isShow = true;
                    // Light status bar flags exist only from API 23; clearing that bit keeps light
                    // icons over the collapsed toolbar.
                    if (Build.VERSION.SDK_INT >= 23) {
                        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                    if (dark) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_dark);
                    } else {
                        if (Build.VERSION.SDK_INT >= 23) {
                            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                    }
                }
            }
        });

        // Fills the adapter once for the first frame; onChange repeats the same call when either
        // list changes.
        adapter.update(series.getSummary(), series.getAudioDramas(), series.getAudioBooks(), series.getStrictOrdering());
        // Both lists register this activity, and onDestroy removes both registrations.
        series.getAudioBooks().addChangeListener(this);
        series.getAudioDramas().addChangeListener(this);
        refreshUi();
    }

    private void refreshUi() {
        setTitle(null);
        // The postprocessor receives the decoded image and is handed this activity as its Palette
        // listener.
        final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(series.getImageLarge()))
                .setPostprocessor(new PalettePostProcessor(this))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(imageView.getController())
                .build();
        imageView.setController(controller);
    }

    private void setRecyclerSettings(RecyclerView recycler, final RecyclerView.Adapter adapter) {
        GridLayoutManager grid = new GridLayoutManager(this, gridColumnCount);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Product items take a single column, everything else spans the full row
                if (adapter.getItemViewType(position) == SeriesProductsAdapter.VIEW_TYPE_PRODUCT) {
                    return 1;
                } else {
                    return gridColumnCount;
                }
            }
        });
        recycler.setLayoutManager(grid);
        recycler.setAdapter(adapter);
    }

    @Override
    public void onClick(Product product) {
        startActivity(ProductInfoActivity.getIntent(SeriesActivity.this, product));
    }

    @Override
    public void onGenerated(Palette palette) {
        // Only the three muted swatches are considered, and any the palette did not produce are
        // left out.
        List<Palette.Swatch> swatches = new ArrayList<>();

        if (palette.getDarkMutedSwatch() != null) {
            swatches.add(palette.getDarkMutedSwatch());
        }
        if (palette.getLightMutedSwatch() != null) {
            swatches.add(palette.getLightMutedSwatch());
        }
        if (palette.getMutedSwatch() != null) {
            swatches.add(palette.getMutedSwatch());
        }

        Collections.sort(swatches, new Comparator<Palette.Swatch>() {
            @Override
            public int compare(Palette.Swatch a, Palette.Swatch b) {
                // Sorts by population in descending order, so the most common muted colour comes
                // first.
                return b.getPopulation() - a.getPopulation();
            }
        });
        // An image with none of these swatches yields null here, and dark falls back to false.
        final Palette.Swatch first = swatches.isEmpty() ? null : swatches.get(0);

        if (first != null) {
            // A luminance of 100 or more counts as a light image: mid grey 0x808080 gives 128 and
            // turns dark on, while pure red 0xFF0000 gives 76 and leaves it off.
            dark = getLuminance(first.getRgb()) >= 100;
        } else {
            dark = false;
        }

        final View decor = getWindow().getDecorView();

        // While the header is collapsed, the collapsed styling stays, and the palette result takes
        // effect on the next expand through the offset listener.
        if (isShow) {
            if (Build.VERSION.SDK_INT >= 23) {
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        } else if (dark) {
            if (Build.VERSION.SDK_INT >= 23) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_dark);
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registrations in onCreate, so the Realm lists stop calling this activity
        // after it is destroyed.
        series.getAudioDramas().removeChangeListener(this);
        series.getAudioBooks().removeChangeListener(this);
    }

    @Override
    public void onChange(RealmList<SeriesProduct> seriesProducts) {
        // Whichever list changed, the whole adapter is refilled from the current series.
        adapter.update(series.getSummary(), series.getAudioDramas(), series.getAudioBooks(), series.getStrictOrdering());
    }

    private int getLuminance(int color) {
        // Takes a weighted sum of red, green and blue whose weights total 256, so shifting right
        // by 8 gives a value from 0 to 255; white gives 255 and black gives 0.
        return (77 * (color >> 16 & 255) + 150 * (color >> 8 & 255) + 29 * (color & 255)) >> 8;
    }
}
