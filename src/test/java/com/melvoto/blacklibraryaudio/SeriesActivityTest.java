/*
 * Opens the first series in the store front's series row and checks its list: a summary row, then
 * an Audio Dramas header with its products, then an Audio Books header with its products. Rows
 * with a cover are keyed by the cover's transition name followed by their text, so a numbered
 * product reads like ad-001 1.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 7: a series opened from the store front's series row: its summary, then its audio dramas
 * and audio books in the series' order, numbered when the order is strict.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest extends Screens {

    @Test
    public void showsTheSeriesInItsOrderAndOpensAProduct() {
        MainActivity store = openStoreFront();
        RecyclerView seriesRow = store.findViewById(R.id.storefront_series_recycler);
        seriesRow.getChildAt(0).performClick();
        SeriesActivity series = follow(store, SeriesActivity.class);
        RecyclerView recycler = series.findViewById(R.id.series_recycler);
        // Seven items: the summary, two headers, and two products under each header.
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 7);

        layOutAll(recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            View cover = row.findViewById(R.id.row_audio_collection_cover);
            rows.add(cover != null ? cover.getTransitionName() + " " + TestSupport.texts(row).trim()
                    : TestSupport.texts(row).trim());
        }
        assertEquals(Arrays.asList(
                "The keepers of the lanterns, from the first pilgrimage to the fall of Corvane.",
                "Audio Dramas", "ad-001 1", "ad-002 2", "Audio Books", "ab-001 1", "ab-002 2"), rows);

        // Child 3 is the second drama, ad-002, after the summary, the header and ad-001.
        recycler.getChildAt(3).performClick();
        assertStarted(series, ProductInfoActivity.getIntent(series, "ad-002"));
    }
}
