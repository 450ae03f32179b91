package com.melvoto.blacklibraryaudio.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SquareGridUtils {

    /**
     * Makes a one-column grid cell square: it fills its column, and its height becomes the
     * parent's inner width divided by the span count. Nothing changes while the parent has not
     * been measured, so the row keeps its own size then.
     */
    public static void squareViewHolder(RecyclerView.ViewHolder holder, ViewGroup parent) {
        int columns = 1;
        if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            columns = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        }

        int width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (width > 0) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = width / columns;
            holder.itemView.setLayoutParams(params);
        }
    }
}
