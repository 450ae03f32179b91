/*
 * Checks the synced store front in two tests. The first reads the drama and book rows straight
 * from their adapters' data. It then taps every promo page, both "see all" buttons, a series, a
 * product, search and restore purchases, matching each started intent through assertStarted. The
 * second writes twenty newer audio dramas into Realm before building the activity, to check the
 * row's cap and order.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvoto.blacklibraryaudio.adapters.StoreFrontProductAdapter;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.RealmString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;

/**
 * Job 4: the store front at launch with the server's products, promos and series, and where each
 * of its taps leads.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFrontTest extends Screens {

    private static List<String> ids(RecyclerView row) {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's data rather than laid-out cells, so every item counts whether or not
        // it has a view.
        for (Product product : ((StoreFrontProductAdapter) row.getAdapter()).getData()) {
            ids.add(product.getId());
        }
        return ids;
    }

    /**
     * Builds the RealmString id list that ProductCategoryActivity.getIntent takes for a group
     * listing.
     */
    private static List<RealmString> group(String... ids) {
        List<RealmString> group = new ArrayList<>();
        for (String id : ids) {
            RealmString value = new RealmString();
            value.setValue(id);
            group.add(value);
        }
        return group;
    }

    @Test
    public void showsTheStoreAndOpensWhatEachTapNames() {
        MainActivity activity = openStoreFront();
        Context context = RuntimeEnvironment.getApplication();

        // Rows newest first; the series row in the server's order.
        assertEquals(Arrays.asList("ad-005", "ad-004", "ad-003", "ad-002", "ad-001"),
                ids(row(activity, R.id.storefront_audio_drama_recycler)));
        assertEquals(Arrays.asList("ab-005", "ab-004", "ab-003", "ab-002", "ab-001"),
                ids(row(activity, R.id.storefront_audio_books_recycler)));
        String shown = TestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("The Lantern Cycle\nCauseway Chronicles\nTales of the Verge\n"));
        assertFalse(shown, shown.contains("No promotions"));

        // Promo pages wrap around: it opens on the first promo; dragged back from there it lands
        // on the last promo's own page.
        ViewPager pager = promos(activity);
        // The adapter holds six pages for four promos, with a copy at each end, so the first real
        // promo is page 1.
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        // Dragging right by 90% of the width moves back one page, onto the copy at page 0. The
        // pager then sits on page 4, the last promo's real page.
        pager.fakeDragBy(pager.getWidth() * 0.9f);
        pager.endFakeDrag();
        TestSupport.waitFor(() -> true);
        assertEquals(4, pager.getCurrentItem());
        // A tap on each page: page 0 repeats the last promo (a one-product group), page 5 the
        // first (a stored product); a product promo whose product is not stored, and a group.
        Intent lanternGroup = ProductInfoActivity.getIntent(context, "ab-001");
        Intent productPromo = ProductInfoActivity.getIntent(context, "ab-003");
        // Pages 0 and 4 expect the same intent, and so do pages 1 and 5, so each copy opens what
        // its real page opens. The one-product group opens ab-001's details directly rather than a
        // listing.
        Intent[] expected = {lanternGroup, productPromo,
                ProductCategoryActivity.getIntent(context, Product.Category.AUDIO_DRAMA),
                ProductCategoryActivity.getIntent(context, group("ad-004", "ab-004")),
                lanternGroup, productPromo};
        for (int page = 0; page < expected.length; page++) {
            View view = (View) pager.getAdapter().instantiateItem(pager, page);
            view.performClick();
            // assertStarted takes the next started intent, so each page must start exactly one
            // activity for the following comparisons to line up.
            assertStarted(activity, expected[page]);
        }

        ViewGroup dramaHeader = activity.findViewById(R.id.storefront_audio_drama_header);
        dramaHeader.findViewById(R.id.view_recycler_header_button).performClick();
        assertStarted(activity, ProductCategoryActivity.getIntent(context, Product.Category.AUDIO_DRAMA));
        ViewGroup bookHeader = activity.findViewById(R.id.storefront_audio_book_header);
        bookHeader.findViewById(R.id.view_recycler_header_button).performClick();
        assertStarted(activity, ProductCategoryActivity.getIntent(context, Product.Category.AUDIO_BOOK));

        RecyclerView series = row(activity, R.id.storefront_series_recycler);
        // Child 1 is the second series in the server's order, whose id is s-002.
        series.getChildAt(1).performClick();
        assertStarted(activity, SeriesActivity.getIntent(context, "s-002"));

        row(activity, R.id.storefront_audio_drama_recycler).getChildAt(0).performClick();
        assertStarted(activity, ProductInfoActivity.getIntent(context, "ad-005"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.search, 0));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Restoring purchases must not close the store front.
        activity.findViewById(R.id.storefront_restore_all_purchases).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rowsShowAtMostFifteenOfTheNewest() {
        TestSupport.startServices();
        // Waits for the start-up sync first, so the server's products are stored before the extras
        // are written beside them.
        waitForSync();
        // Twenty more audio dramas, newer than the server's, in the store.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (int i = 0; i < 20; i++) {
                Product product = new Product();
                product.setId("extra-" + i);
                product.setTitle("Extra " + i);
                product.setCategory(Product.Category.AUDIO_DRAMA);
                Calendar date = Calendar.getInstance();
                // The release day rises with i, so extra-19 is the newest.
                date.set(2030, Calendar.JANUARY, 1 + i);
                product.setReleaseDate(date.getTime());
                product.setCoverSmall("http://127.0.0.1:8088/files/covers/ad-001-small.png");
                r.copyToRealmOrUpdate(product);
            }
        });
        // The activity is built after the transaction, so the row's first query already sees the
        // extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView dramas = row(activity, R.id.storefront_audio_drama_recycler);
        TestSupport.waitFor(() -> dramas.getAdapter().getItemCount() > 0);
        List<String> shown = ids(dramas);
        assertEquals(15, shown.size());
        assertEquals("extra-19", shown.get(0));
        // With fifteen shown newest first, the last is extra-19 minus fourteen, extra-5. The
        // server's dramas and extra-0 to extra-4 are left out.
        assertEquals("extra-5", shown.get(14));
    }
}
