/*
 * Lets the user search products as they type and shows the results in a grid. Each change to the
 * query refilters a suggestion list, which is loaded once in onCreate from ProductsManagerKt. It
 * also starts a search through searchWithValue with this activity as the listener, and
 * onSearchCompleted hands the grouped result map to SearchAdapter; an empty query clears the
 * results instead. Tapping a suggestion writes its text into the SearchView and submits it, so the
 * search runs through onQueryTextSubmit. ButterKnife must bind the views before any SearchView
 * setup, because searchView is a bound field.
 */
package com.melvoto.blacklibraryaudio;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.adapters.SearchAdapter;
import com.melvoto.blacklibraryaudio.api.OnProductSearchCompletedListener;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.utils.App;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchAdapter.SearchAdapterListener,
        View.OnFocusChangeListener, SearchView.OnQueryTextListener, OnProductSearchCompletedListener, SearchView.OnSuggestionListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private SearchAdapter searchAdapter;
    @BindView(R.id.recycler)
    RecyclerView searchRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Binding has to come before setSupportActionBar and every use of searchView, because
        // toolbar and searchView stay null until ButterKnife fills them.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final int columnCount = getColumnCount();
        GridLayoutManager grid = new GridLayoutManager(this, columnCount);

        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span the whole width while products take one cell; on a phone
                // columnCount is 1, so every row is one cell either way. This runs at layout time,
                // after searchAdapter has been assigned below.
                return searchAdapter.isHeaderPosition(position) ? columnCount : 1;
            }
        });

        setTitle(null);
        searchAdapter = new SearchAdapter(this);
        searchRecycler.setLayoutManager(grid);
        searchRecycler.setAdapter(searchAdapter);
        searchRecycler.setNestedScrollingEnabled(true);

        searchView.setIconifiedByDefault(false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.onActionViewExpanded();
            }
        });

        // Replaces the empty list from the field initializer; populateSuggestionsAdapter filters
        // this list on every query change.
        searchSuggestions = ProductsManagerKt.getSearchSuggestions();

        // Starts with no cursor, and the first query change supplies one; the COLUMN_SEARCH value
        // of each row is shown in search_suggestion_text.
        suggestionsAdapter = new SimpleCursorAdapter(this, R.layout.search_suggestion_layout, null, new String[]{COLUMN_SEARCH}, new int[]{R.id.search_suggestion_text}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnQueryTextListener(this);

        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(this);
        searchView.setVisibility(View.VISIBLE);
    }

    private static final String COLUMN_SEARCH = "search";

    @Override
    public String getEmptyText() {
        // The null check covers calls made before ButterKnife has bound the view; an empty query
        // asks the user to type, and anything else means the search found nothing.
        if (searchView != null && searchView.getQuery().length() == 0) {
            return "Enter a term to search the audio collection.";
        } else {
            return "No search results to display.";
        }
    }

    @Override
    public void onProductItemClicked(final Product product, final ImageView view) {
        startActivity(ProductInfoActivity.getIntent(this, product));
    }

    @Override
    public void onProductMenuItemClicked(final Product product, final MenuItem menuItem) {
    }

    public int getColumnCount() {
        // One column on phones and two otherwise; onCreate also uses this as the span of header
        // rows.
        return App.isPhone() ? 1 : 2;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        processSearchTerm(query);
        // Returning false leaves SearchView's own submit handling in place after the search has
        // been started.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        populateSuggestionsAdapter(newText);
        // Both run on every keystroke, so typing "ho" and then "hor" starts two searches and
        // rebuilds the suggestion cursor twice.
        processSearchTerm(newText);
        return false;
    }

    /**
     * Creates a matrix cursor using the supplied list of suggestions and applies them to the search view.
     */
    private void populateSuggestionsAdapter(String query) {
        // CursorAdapter needs an _id column, which BaseColumns._ID provides; COLUMN_SEARCH holds
        // the text shown for each suggestion.
        final MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, COLUMN_SEARCH});

        for (String searchSuggestion : searchSuggestions) {
            // Matching is a case-insensitive substring test and empty suggestions are skipped; for
            // the query "ris" and the suggestions ["Horus Rising", "Legion"], only "Horus Rising"
            // gets a row, with id 0. An empty query matches every non-empty suggestion.
            if (!TextUtils.isEmpty(searchSuggestion) && searchSuggestion.toLowerCase().contains(query.toLowerCase())) {
                // The id is the first index of that text in the list, so duplicate suggestions
                // share one id.
                cursor.addRow(new Object[]{searchSuggestions.indexOf(searchSuggestion), searchSuggestion});
            }
        }
        // changeCursor closes the previous cursor, so each query change leaves only the newest one
        // open.
        suggestionsAdapter.changeCursor(cursor);
    }

    /**
     * Loads the search results.
     */
    private void processSearchTerm(String term) {
        // An empty term clears the results locally instead of calling the search API.
        if (TextUtils.isEmpty(term)) {
            searchAdapter.clearData();
        } else {
            ProductsManagerKt.searchWithValue(term, this);
        }
    }

    @Override
    public void onSearchCompleted(LinkedHashMap<String, List<Product>> result) {
        searchAdapter.setData(result);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @BindView(R.id.toolbar_search_view)
    SearchView searchView;
    private SimpleCursorAdapter suggestionsAdapter;
    private List<String> searchSuggestions = new ArrayList<>();

    @Override
    public boolean onSuggestionClick(int position) {
        // The adapter returns its cursor moved to the clicked row.
        final Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);
        final int columnIndex = cursor.getColumnIndex(COLUMN_SEARCH);

        // Without the column nothing is read, and returning false lets SearchView handle the click
        // itself.
        if (columnIndex == -1) {
            return false;
        }
        final String query = cursor.getString(columnIndex);
        // Passing true submits the query, so onQueryTextSubmit runs the search; setting the text
        // also fires onQueryTextChange.
        searchView.setQuery(query, true);

        // True marks the click as handled, so SearchView does not run its default suggestion
        // action.
        return true;
    }

}
