/*
 * Opens search from the store front's toolbar and drives the SearchView with setQuery, without
 * submitting. Suggestions are read from its cursor and results from the laid-out recycler. The
 * test covers the prompt for an empty query, title and author suggestions, results grouped under
 * section headers, a tap on a result, and the no-results message.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 8: search opened from the store front's menu: results in sections, suggestions from the
 * stored titles and authors, and the empty states.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends Screens {

    private static List<String> suggestions(SearchView searchView) {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Reads the column named search from each remaining cursor row; the loop starts from
            // wherever the cursor already is.
            values.add(cursor.getString(cursor.getColumnIndex("search")));
        }
        return values;
    }

    @Test
    public void searchShowsSectionsSuggestionsAndEmptyStates() {
        MainActivity store = openStoreFront();
        Toolbar toolbar = store.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        SearchActivity search = follow(store, SearchActivity.class);
        SearchView searchView = search.findViewById(R.id.toolbar_search_view);
        RecyclerView results = search.findViewById(R.id.recycler);

        layOutAll(results);
        assertEquals("Enter a term to search the audio collection.", TestSupport.texts(results).trim());

        // Suggestions from the stored titles and authors.
        searchView.setQuery("lantern", false);
        assertEquals(Arrays.asList("The Ninth Lantern", "Lantern-Bearer"), suggestions(searchView));
        searchView.setQuery("quell", false);
        assertEquals(Arrays.asList("Mara Quell"), suggestions(searchView));

        // A product shows in the first section it matches only.
        searchView.setQuery("gold", false);
        layOutAll(results);
        // Verge of Gold matches by title and shows only under Titles, while The Gilded Verge shows
        // under Keywords.
        assertEquals("Titles\nVerge of Gold\nAudio Book\nMara Quell\n"
                + "Keywords\nThe Gilded Verge\nAudio Drama\nMara Quell, Dorian Hale\n", TestSupport.texts(results));
        // Child 0 is the Titles header, so child 1 is Verge of Gold, ab-004.
        results.getChildAt(1).performClick();
        assertStarted(search, ProductInfoActivity.getIntent(search, "ab-004"));

        // zzz matches nothing in any section, so the list switches to its empty message.
        searchView.setQuery("zzz", false);
        layOutAll(results);
        assertEquals("No search results to display.", TestSupport.texts(results).trim());
    }
}
