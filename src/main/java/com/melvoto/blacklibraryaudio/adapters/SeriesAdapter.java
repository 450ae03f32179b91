/*
 * Keeps its own copy of the series list and shows one item_series row per entry. Each holder
 * remembers the series it last showed, and a tap calls the listener with that series and the row's
 * image view. Stable ids are on and come from the series id's hash, so the recycler can match rows
 * across setData calls.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * The store front's horizontal row of series, one image and title per series.
 */
public class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.SeriesHolder> {
    private List<Series> series = new ArrayList<>();
    private OnSeriesItemClickedListener listener;

    public SeriesAdapter(OnSeriesItemClickedListener listener) {
        // Must be set before any observer is attached, which a constructor call ensures;
        // RecyclerView refuses to change it once observers exist.
        setHasStableIds(true);
        this.listener = listener;
    }

    public void setData(List<Series> items) {
        // Copies into the adapter's own list, so later changes to the caller's list have no effect
        // until setData is called again.
        series.clear();
        series.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public SeriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series, parent, false);
        return new SeriesHolder(view);
    }

    @Override
    public void onBindViewHolder(SeriesHolder holder, int position) {
        // Rebinding replaces the holder's remembered series, so a recycled row's click reports the
        // series it now shows.
        holder.setupWithModel(series.get(position));
    }

    @Override
    public int getItemCount() {
        return series.size();
    }

    @Override
    public long getItemId(int position) {
        // The same series id always hashes to the same value, so a row keeps its id when the list
        // is reloaded.
        return series.get(position).getId().hashCode();
    }

    class SeriesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView image;
        private TextView title;
        private Series item;

        SeriesHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_series_image);
            title = itemView.findViewById(R.id.item_series_title);
            itemView.setOnClickListener(this);
        }

        void setupWithModel(Series series) {
            item = series;
            image.setImageURI(series.getImageSmall());
            title.setText(series.getTitle());
        }

        @Override
        public void onClick(View v) {
            // Passes the row's image view, whose image was set from getImageSmall, along with the
            // series.
            listener.onSeriesItemClicked(item, image);
        }
    }

    public interface OnSeriesItemClickedListener {
        void onSeriesItemClicked(Series item, ImageView loadedImage);
    }
}
