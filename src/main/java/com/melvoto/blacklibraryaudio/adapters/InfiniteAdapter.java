package com.melvoto.blacklibraryaudio.adapters;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.utils.Util;

/**
 * An adapter that loops its distinct items endlessly and sizes each item relative to the RecyclerView width
 * @param <T> The type of the ViewHolder (to be generated)
 */
public abstract class InfiniteAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    public static final float NO_ASPECT_RATIO = -1f;
    private float aspectRatio = NO_ASPECT_RATIO;
    private float itemFillPercentage = 0.8f; // default fraction of the recycler width
    private int recyclerWidth = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public abstract int getDistinctItemCount();

    public abstract T onCreateViewHolderSub(ViewGroup parent, int viewType);

    public abstract void onBindViewHolderDistinct(T holder, int position);

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rebinding only when the width changes avoids a full refresh on every layout
                // pass, and the first non-zero width lets getItemCount stop returning zero.
                if (recyclerView.getWidth() != recyclerWidth) {
                    recyclerWidth = recyclerView.getWidth();
                    Util.log("layout:" + recyclerWidth);
                    notifyDataSetChanged();
                }
            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // layoutListener is null only if detach comes before any attach.
        if (layoutListener != null) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public final T onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolderSub(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        // Subclasses only see indices from 0 to getDistinctItemCount() - 1. For example, with 3
        // items, position 7 binds item 1.
        onBindViewHolderDistinct(holder, position % getDistinctItemCount());

        // Example: a 1000 px wide RecyclerView with the default 0.8 gives items 800 px wide.
        float w = recyclerWidth * getItemFillPercentage();
        holder.itemView.getLayoutParams().width = (int) w;

        // Height is set only for a positive ratio; otherwise the layout's own height is kept. With
        // a ratio of 2.0 and a width of 800, the height becomes 400.
        if (getAspectRatio() != NO_ASPECT_RATIO && getAspectRatio() > 0) {
            float h = w / getAspectRatio();
            holder.itemView.getLayoutParams().height = (int) h;
        }
    }

    /**
     * Reports an effectively endless count once there is data and the RecyclerView width is known
     * @return Integer.MAX_VALUE, or 0 if there is nothing to show yet
     */
    @Override
    public int getItemCount() {
        // Returning 0 until the width is known keeps items from being bound at zero width. Because
        // there is no bind with zero items, the modulo in onBindViewHolder never divides by zero.
        if (getDistinctItemCount() > 0 && recyclerWidth != 0) {
            return Integer.MAX_VALUE;
        } else {
            return 0;
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Set the percentage of the recyclerview which each item will fill.
     * Item heights are derived from the width if they have a positive aspect ratio set with the setAspectRatio function.
     * Otherwise their height is left unchanged
     * @param itemFillPercentage The percentage from 0 to 1
     */
    public void setItemFillPercentage(float itemFillPercentage) {
        this.itemFillPercentage = itemFillPercentage;
    }

    public float getItemFillPercentage() {
        return itemFillPercentage;
    }
}
