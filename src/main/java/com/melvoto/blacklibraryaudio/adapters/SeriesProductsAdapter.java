/*
 * Flattens a series into one list of rows: the summary string first, then, for each of the two
 * categories, a title string followed by its product entries. getItemViewType tells the rows
 * apart: a SeriesProduct is a product cell, the string at index 0 is the summary, and any other
 * string is a header. onCreateViewHolder and onBindViewHolder follow that choice. Only update
 * rebuilds the rows, and the strictOrdering flag it stores decides at bind time whether cells show
 * their order badge.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.adapters.viewholders.MessageHolder;
import com.melvoto.blacklibraryaudio.adapters.viewholders.ProductHolder;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;

/**
 * Series screen rows: the summary, then an "Audio Dramas" and an "Audio Books" section, each in
 * the series' own order. Only product cells (view type 1) take a single column.
 */
public class SeriesProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_SUMMARY = 0;
    public static final int VIEW_TYPE_PRODUCT = 1;
    public static final int VIEW_TYPE_HEADER = 2;

    /**
     * Mixes the summary and section titles (String) with SeriesProduct cells.
     */
    private List<Object> rows = new ArrayList<>();
    /**
     * Set by each update and read in onBindViewHolder; rows already on screen pick up a change
     * only through the notifyDataSetChanged that update calls.
     */
    private boolean strictOrdering;
    private ProductClickListener listener;

    public SeriesProductsAdapter(ProductClickListener listener) {
        this.listener = listener;
    }

    public void update(String summary, List<SeriesProduct> audioDramas, List<SeriesProduct> audioBooks, boolean strictOrdering) {
        this.strictOrdering = strictOrdering;
        rows.clear();
        // A null summary becomes an empty string, so index 0 is always the summary row and headers
        // never land there.
        rows.add(summary != null ? summary : "");
        // Dramas are added before books. For example, two dramas and one book give the rows:
        // summary, drama title, two cells, book title, one cell.
        addSection(Product.Category.AUDIO_DRAMA.getPluralName(), audioDramas);
        addSection(Product.Category.AUDIO_BOOK.getPluralName(), audioBooks);
        notifyDataSetChanged();
    }

    /**
     * Entries whose product is not in the store yet (a placeholder holding only its id) are left
     * out, and a section with none left adds no header. Entries are sorted by ascending order, e.g.
     * orders 3, 1, 2 show as 1, 2, 3.
     */
    private void addSection(String title, List<SeriesProduct> products) {
        if (products == null) return;

        List<SeriesProduct> sorted = new ArrayList<>();
        for (SeriesProduct seriesProduct : products) {
            // Entries with a null product are skipped too, so every cell that reaches
            // onBindViewHolder has a product.
            if (seriesProduct.getProduct() != null && !seriesProduct.getProduct().isPlaceholder()) {
                sorted.add(seriesProduct);
            }
        }
        if (sorted.isEmpty()) return;

        Collections.sort(sorted, new Comparator<SeriesProduct>() {
            @Override
            public int compare(SeriesProduct a, SeriesProduct b) {
                // Integer.compare cannot overflow the way subtracting the orders could.
                // Collections.sort is stable, so entries with equal order keep the list's order.
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        rows.add(title);
        rows.addAll(sorted);
    }

    @Override
    public int getItemViewType(int position) {
        if (rows.get(position) instanceof SeriesProduct) return VIEW_TYPE_PRODUCT;
        return position == 0 ? VIEW_TYPE_SUMMARY : VIEW_TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_PRODUCT) {
            RecyclerView.ViewHolder holder = new ProductHolder(inflater.inflate(R.layout.row_audio_collection, parent, false));
            // Product cells are squared to the grid's column width; headers and the summary keep
            // their own height.
            SquareGridUtils.squareViewHolder(holder, parent);
            return holder;
        } else if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.row_header, parent, false));
        } else {
            return new MessageHolder(inflater.inflate(R.layout.item_message, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);

        if (holder instanceof ProductHolder) {
            SeriesProduct seriesProduct = (SeriesProduct) row;
            ((ProductHolder) holder).bind(seriesProduct.getProduct(), (product, cover) -> {
                // The click drops the cover argument and forwards only the product. Returning
                // Unit.INSTANCE is how a Java lambda answers a Kotlin function that returns Unit.
                listener.onClick(product);
                return Unit.INSTANCE;
            });

            // With strict ordering each cell shows its one-based place in the series.
            TextView badge = holder.itemView.findViewById(R.id.row_audio_collection_badge);
            if (badge != null) {
                badge.setVisibility(strictOrdering ? View.VISIBLE : View.INVISIBLE);
                // The text is set even when the badge is hidden; for example, order 0 reads "1".
                // INVISIBLE rather than GONE keeps the cell's layout the same either way.
                badge.setText(String.valueOf(seriesProduct.getOrder() + 1));
            }
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).setupWithTitle((String) row);
        } else {
            ((MessageHolder) holder).textView.setText((String) row);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ProductHolder) {
            ((ProductHolder) holder).unbind();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public interface ProductClickListener {
        void onClick(Product product);
    }
}
