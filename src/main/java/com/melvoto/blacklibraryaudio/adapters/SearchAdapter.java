/*
 * Lists search results grouped under section headers, flattening a map of section title to
 * products into one list where each String is a header row and each Product a result row. When
 * that list is empty the adapter still reports one row, which getItemViewType turns into an
 * empty-state row whose text comes from the listener. Result rows report clicks to the same
 * listener.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Identifiable;
import com.melvoto.blacklibraryaudio.models.Product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static int VIEW_TYPE_NORMAL = 0;
    private static int VIEW_TYPE_HEADER = 1;
    private static int VIEW_TYPE_EMPTY = 2;

    /**
     * Holds header Strings and Product items in display order; view type and id are both derived
     * from each element.
     */
    private List<Object> data = new ArrayList<>();
    private SearchAdapterListener listener;

    public SearchAdapter(SearchAdapterListener listener) {
        setHasStableIds(true);
        this.listener = listener;
    }

    public void setData(LinkedHashMap<String, List<Product>> data) {
        this.data.clear();

        // Keys come out in the map's insertion order, each followed by its products: {A: [p, q],
        // B: [r]} becomes [A, p, q, B, r], with headers at 0 and 3. Each key needs a non-null
        // list, since addAll throws on null.
        for (String key : data.keySet()) {
            this.data.add(key);
            this.data.addAll(data.get(key));
        }

        notifyDataSetChanged();
    }

    public void clearData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first because getItemCount reports one row even when empty, and that row has no
        // element to inspect.
        if (data.isEmpty()) {
            return VIEW_TYPE_EMPTY;
        } else if (data.get(position) instanceof String) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    public boolean isHeaderPosition(int position) {
        // The empty check keeps position 0 of the empty state from indexing an empty list.
        return !data.isEmpty() && data.get(position) instanceof String;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
            holder = new HeaderHolder(headerView);
        } else if (viewType == VIEW_TYPE_NORMAL) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_collection_list, parent, false);
            holder = new SearchResultHolder(itemView, listener);
        } else if (viewType == VIEW_TYPE_EMPTY) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_empty, parent, false);
            holder = new EmptyHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The empty holder has no element, so it is handled before data is read.
        if (holder instanceof EmptyHolder) {
            ((EmptyHolder) holder).setTitle(listener.getEmptyText());
        } else {
            Object item = data.get(position);

            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).setupWithTitle((String) item);
            } else if (holder instanceof SearchResultHolder) {
                ((SearchResultHolder) holder).setupWithModel((Product) item);
            }
        }
    }

    @Override
    public int getItemCount() {
        // At least 1 so the empty-state row exists.
        return Math.max(data.size(), 1);
    }

    @Override
    public long getItemId(int position) {
        // A fixed id for the single empty row; otherwise the element's own hashCode, so stable ids
        // depend on header strings and products hashing consistently.
        return data.isEmpty() ? -123 : data.get(position).hashCode();
    }

    private static class SearchResultHolder extends GenericHolder {
        private AudioCollectionAdapter.OnProductItemActionListener listener;
        private TextView title, author, narrator;
        private ProgressBar progress;

        SearchResultHolder(View itemView, AudioCollectionAdapter.OnProductItemActionListener listener) {
            super(itemView);
            this.listener = listener;

            title = itemView.findViewById(R.id.row_audio_collection_list_title);
            author = itemView.findViewById(R.id.row_audio_collection_list_author);
            narrator = itemView.findViewById(R.id.row_audio_collection_list_narrator);
            progress = itemView.findViewById(R.id.row_audio_collection_list_progress);

            // Search rows hide the availability, download and progress views they share with the
            // library row layout.
            availability.setVisibility(View.GONE);
            downloadContainer.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }

        @Override
        public void setupWithModel(Identifiable model) {
            super.setupWithModel(model);

            Product product = (Product) model;
            cover.setImageURI(product.getCoverSmall());
            title.setText(product.getTitle());

            // Joins all authors with commas, for example [A, B, C] gives "A, B, C"; with none the
            // view is cleared.
            if (product.getAuthors().length > 0) {
                String authors = product.getAuthors()[0];
                for (int i = 1; i < product.getAuthors().length; i++) {
                    authors += ", " + product.getAuthors()[i];
                }
                narrator.setText(authors);
            } else {
                narrator.setText("");
            }

            // The view found by the author id shows the category name.
            author.setText(product.getCategory().getName());
        }

        @Override
        public void onClick(View v) {
            // Both checks guard clicks before a listener or a bound item exists.
            if (listener != null && item != null) {
                listener.onProductItemClicked((Product) item, cover);
            }
        }
    }

    private static class EmptyHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        EmptyHolder(View itemView) {
            super(itemView);

            // The layout root may itself be the text view, or may contain it.
            if (itemView.getId() == R.id.row_search_empty_text) {
                titleText = (TextView) itemView;
            } else {
                titleText = itemView.findViewById(R.id.row_search_empty_text);
            }
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }
    }

    public interface SearchAdapterListener extends AudioCollectionAdapter.OnProductItemActionListener {
        String getEmptyText();
    }
}
