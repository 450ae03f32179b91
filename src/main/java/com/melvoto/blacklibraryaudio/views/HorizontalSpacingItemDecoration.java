package com.melvoto.blacklibraryaudio.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;

/**
 * Spacing for a horizontal row. Every item gets right spacing, and only the first item also gets
 * left spacing, so every gap is the same standard_item_spacing.
 */
public class HorizontalSpacingItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacing = parent.getContext().getResources().getDimensionPixelSize(R.dimen.standard_item_spacing);

        outRect.left = parent.getChildAdapterPosition(view) == 0 ? spacing : 0;
        outRect.right = spacing;
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
