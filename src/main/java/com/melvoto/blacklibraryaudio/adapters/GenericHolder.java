/*
 * Base row holder that finds the cover, availability icon, progress ring and download container by
 * id. setupWithModel stores the item, routes whole-row clicks to the subclass's onClick, and hides
 * the availability icon.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Identifiable;
import com.melvoto.blacklibraryaudio.ui.WorkableImageView;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

public abstract class GenericHolder<T extends Identifiable> extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected SimpleDraweeView cover;
    protected WorkableImageView availability;
    protected RingProgressBar downloadProgressRing;
    public View downloadContainer;
    protected T item;

    public GenericHolder(View itemView) {
        super(itemView);

        cover = itemView.findViewById(R.id.row_audio_collection_cover);
        availability = itemView.findViewById(R.id.row_audio_collection_availability_icon);
        downloadProgressRing = itemView.findViewById(R.id.row_audio_collection_download_ring);
        downloadContainer = itemView.findViewById(R.id.row_audio_download_container);
    }

    public void setupWithModel(T product) {
        item = product;
        itemView.setOnClickListener(this);
        // Subclasses call this first and then decide whether to show the icon, as
        // AudioCollectionHolder does in showIcon.
        availability.setVisibility(View.INVISIBLE);
    }
}
