/*
 * Checks the category listing in two forms, each built with follow from the intent the store front
 * started. One is reached from the audio drama "see all" button and the other from a group promo
 * page. The category form lists newest first and narrows with the menu filters, while the group
 * form keeps its products whatever filter is picked.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Job 5: the category listing opened from the store front's "see all" button, filtered from its
 * menu, and in its id-list form opened from a group promo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCategoryActivityTest extends Screens {

    private static List<String> shownAfter(RecyclerView recycler, int count) {
        // Waits until the adapter holds exactly count items, so a filter's new result is in place
        // before the cells are read.
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == count);
        return shownIds(recycler);
    }

    @Test
    public void listsACategoryBySettingAndAGroupById() {
        MainActivity store = openStoreFront();
        ViewGroup header = store.findViewById(R.id.storefront_audio_drama_header);
        header.findViewById(R.id.view_recycler_header_button).performClick();
        ProductCategoryActivity dramas = follow(store, ProductCategoryActivity.class);
        RecyclerView recycler = dramas.findViewById(R.id.recycler);

        assertEquals(Arrays.asList("ad-005", "ad-004", "ad-003", "ad-002", "ad-001"), shownAfter(recycler, 5));
        assertEquals("Audio Dramas", dramas.getSupportActionBar().getSubtitle());
        assertEquals(dramas.getString(R.string.desc_audio_dramas),
                ((TextView) dramas.findViewById(R.id.header_product_listing_summary)).getText().toString());

        shadowOf(dramas).clickMenuItem(R.id.filter_40k);
        // The 40k filter keeps only ad-002 and ad-001, still newest first.
        assertEquals(Arrays.asList("ad-002", "ad-001"), shownAfter(recycler, 2));
        shadowOf(dramas).clickMenuItem(R.id.filter_horus_heresy);
        assertEquals(Arrays.asList("ad-003"), shownAfter(recycler, 1));
        // filter_all brings back all five, so the tap below finds ad-004, the second newest, at
        // index 1.
        shadowOf(dramas).clickMenuItem(R.id.filter_all);
        shownAfter(recycler, 5);

        recycler.getChildAt(1).performClick();
        assertStarted(dramas, ProductInfoActivity.getIntent(dramas, "ad-004"));

        // The group promo's listing: its products whatever the filter, and no subtitle.
        ViewPager pager = promos(store);
        ((View) pager.getAdapter().instantiateItem(pager, 3)).performClick();
        // Page 3 of the promo pager is the two-product group, so this listing is keyed by ids
        // rather than by a category.
        ProductCategoryActivity group = follow(store, ProductCategoryActivity.class);
        RecyclerView groupRecycler = group.findViewById(R.id.recycler);
        assertEquals(Arrays.asList("ad-004", "ab-004"), shownAfter(groupRecycler, 2));
        assertNull(group.getSupportActionBar().getSubtitle());
        // The filter is applied, yet the list stays the same two products.
        shadowOf(group).clickMenuItem(R.id.filter_40k);
        assertEquals(Arrays.asList("ad-004", "ab-004"), shownAfter(groupRecycler, 2));
    }
}
