/*
 * Reserves a strip of the given height below each chapter row except the last, and paints it
 * medium grey. getItemOffsets makes the room and onDraw fills it, across the list's width inside
 * its horizontal padding.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.R;

/**
 * Draws a divider of the given height in pixels below every chapter row but the last.
 */
public class ChapterItemDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final Paint paint = new Paint();

    public ChapterItemDecoration(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Only the bottom offset is set. With five chapters, positions 0 to 3 get height and
        // position 4 gets 0.
        outRect.set(0, 0, 0, position < state.getItemCount() - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The colour is read on every draw and set on the one Paint that is reused for all rows.
        paint.setColor(ContextCompat.getColor(parent.getContext(), R.color.medium_grey));

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) < state.getItemCount() - 1) {
                canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
            }
        }
    }
}
