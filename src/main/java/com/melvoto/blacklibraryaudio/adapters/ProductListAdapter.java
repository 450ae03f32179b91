package com.melvoto.blacklibraryaudio.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.adapters.viewholders.MessageHolder;
import com.melvoto.blacklibraryaudio.models.Product;

import java.util.List;

/**
 * Category listing grid: one square cell per product, or a single full-width message row when the
 * loaded list is empty.
 */
public class ProductListAdapter extends AudioCollectionAdapter {
    private Product.Category category;

    public ProductListAdapter(Product.Category category, OnProductItemActionListener listener) {
        super(listener);
        this.category = category;
    }

    @Override
    public void setData(List<Product> products) {
        generateViewModels(products);
        // Added here rather than in generateViewModels, so nothing shows before the first load.
        if (products.isEmpty()) {
            models.add(new EmptyModel());
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);

        if (viewType == VIEW_TYPE_NORMAL) {
            SquareGridUtils.squareViewHolder(holder, parent);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (models.get(position) instanceof EmptyModel) {
            // "No Audio Dramas to show." for a category, "No products to show." for an id list.
            String name = category == null || category == Product.Category.BOTH ? "products" : category.getPluralName();
            ((MessageHolder) holder).textView.setText("No " + name + " to show.");
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    private class EmptyModel extends ViewModel {
        @Override
        public int getViewType() {
            return VIEW_TYPE_MESSAGE;
        }

        @Override
        public long getViewId() {
            return -1;
        }
    }
}
