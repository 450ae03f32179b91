/*
 * Lists chapters, showing each row's title and length. The listener decides which chapter is
 * current, which colours that row with the accent colour and prefixes a bullet, and receives the
 * chapter a row is tapped on. setChapters replaces the whole list and refreshes every row.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Chapter;

import java.util.ArrayList;
import java.util.List;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {

    /**
     * Starts empty so the adapter shows zero rows until setChapters is called.
     */
    List<Chapter> chapters = new ArrayList<>();
    private ChapterAdapterListeners listeners;

    public ChapterAdapter(ChapterAdapterListeners listeners) {
        this.listeners = listeners;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_chapter, parent, false);

        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChapterViewHolder holder, int position) {
        final Chapter chapter = chapters.get(position);

        boolean isCurrent = listeners.isCurrent(chapter);

        // Both branches set the colours because holders are recycled; a row that was current would
        // otherwise keep the accent colour.
        if (isCurrent) {
            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccent);
            holder.title.setTextColor(color);
            holder.startTime.setTextColor(color);

        } else {
            holder.title.setTextColor(Color.WHITE);
            holder.startTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.medium_grey));
        }

        holder.title.setText(chapter.getTitle());
        // Duration in seconds from millisecond times: start 60000 and end 185000 give 125, which
        // formats as "02:05".
        CharSequence totalTime = DateUtils.formatElapsedTime((chapter.getEndTime() - chapter.getStartTime()) / 1000);

        if (isCurrent) {
            totalTime = "• " + totalTime;
        }
        holder.startTime.setText(totalTime);

        // A new listener per bind captures this position's chapter, so a recycled row reports its
        // current chapter.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listeners.chapterSelected(chapter);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return chapters == null ? 0 : chapters.size();
    }

    class ChapterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.row_chapter_title)
        TextView title;
        @BindView(R.id.row_chapter_start)
        TextView startTime;

        ChapterViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    public interface ChapterAdapterListeners {
        void chapterSelected(Chapter chapter);

        boolean isCurrent(Chapter chapter);
    }
}
