/*
 * Shows library products either as the parent adapter's square grid cells or, after a toggle, as
 * list rows with playback and download progress. The toggle only swaps the view type of normal
 * rows, so getItemViewType, onCreateViewHolder and onBindViewHolder must agree on VIEW_TYPE_LIST.
 * List rows subscribe to the media player and download manager while bound and update their bar
 * and chapter from those callbacks.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Chapter;
import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.Product;

import java.util.List;

public class LibraryAdapter extends AudioCollectionAdapter {
    public static final int VIEW_TYPE_LIST = 3;
    /**
     * Read on every getItemViewType call, so flipping it changes the layout of all normal rows on
     * the next full refresh.
     */
    private boolean asList = false;

    public LibraryAdapter(OnProductItemActionListener listener) {
        super(listener);
        sectionHeaderEnabled = false;
        showLibraryExtras(true);
    }

    @Override
    public void setData(List<Product> products) {
        // Rebuilds the row models from the products and then redraws every row, so positions are
        // recomputed from scratch.
        generateViewModels(products);
        notifyDataSetChanged();
    }

    public void toggleShowAsList() {
        // The full refresh is needed because every normal row changes view type and must get a new
        // holder.
        asList = !asList;
        notifyDataSetChanged();
    }

    public boolean isShowingList() {
        return asList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_LIST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_collection_list, parent, false);
            holder = new LibraryListHolder(view);
        } else {
            holder = super.onCreateViewHolder(parent, viewType);

            // Only VIEW_TYPE_NORMAL cells are made square; other parent types keep their own size.
            if (viewType == VIEW_TYPE_NORMAL) {
                SquareGridUtils.squareViewHolder(holder, parent);
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // List rows are bound with the product unwrapped from the ItemModel at this position; all
        // other types go to the parent.
        if (getItemViewType(position) == VIEW_TYPE_LIST) {
            ((LibraryListHolder) holder).setupWithModel(((ItemModel) models.get(position)).getModel());
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only VIEW_TYPE_NORMAL rows switch to the list layout; headers and other types are
        // unchanged, so positions stay the same after toggling.
        if (asList && super.getItemViewType(position) == VIEW_TYPE_NORMAL) {
            return VIEW_TYPE_LIST;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Recycled across products, so each bind must redo every subscription and visible state rather
     * than rely on what a previous product left.
     */
    class LibraryListHolder extends AudioCollectionHolder implements MediaPlayerManager.OnProgressChangedListener, BLDownloadManager.OnAudioDownloadedListener {
        @BindView(R.id.row_audio_collection_list_title) TextView title;
        @BindView(R.id.row_audio_collection_list_author) TextView duration;
        @BindView(R.id.row_audio_collection_list_progress) ProgressBar progress;
        @BindView(R.id.row_audio_collection_list_narrator) TextView chapter;

        LibraryListHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void setupWithModel(Product model) {
            super.setupWithModel(model, true);

            boolean isDownloading;
            BLDownloadManager.DownloadState state = BLDownloadManager.getDownloadState(model);

            // Preparing counts as downloading, so the download container shows as soon as a
            // download starts being set up.
            if (state == BLDownloadManager.DownloadState.DOWNLOADING || state == BLDownloadManager.DownloadState.PREPARING) {
                isDownloading = true;
            } else {
                isDownloading = false;
            }

            // INVISIBLE rather than GONE keeps the row's layout from shifting when a download
            // starts or ends.
            downloadContainer.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);

            title.setText(model.getTitle());
            duration.setText(model.getLengthFormatted());

            // Subscribes this holder to download progress of the bound item.
            BLDownloadManager.registerProgressListenerForProduct(item, this);

            BLDownloadManager.DownloadState downloadState = BLDownloadManager.getDownloadState(item);
            if (downloadState == BLDownloadManager.DownloadState.DOWNLOADING || downloadState == BLDownloadManager.DownloadState.PREPARING) {
                availability.setWorking(true);
            } else {
                availability.setWorking(false);
            }

            //set up media progress listener
            if (MediaPlayerManager.getInstance().isPlaying(item.getId())) {
                // Only the product playing now gets player callbacks; unregistering otherwise
                // stops a recycled holder from showing another product's progress.
                MediaPlayerManager.getInstance().registerMediaProgressChangedListener(this);
            } else {
                MediaPlayerManager.getInstance().unregisterMediaProgressChangedListener(this);
            }

            MediaMetaData metaData = model.getPlayState();

            // Saved play state fills the bar before any callback arrives; with none, max 1 and
            // progress 0 draw an empty bar.
            if (metaData != null) {
                progress.setMax((int) metaData.getDuration());
                progress.setProgress((int) metaData.getProgress());
            } else {
                progress.setMax(1);
                progress.setProgress(0);
            }
        }

        @Override
        public void onClick(View v) {
            // The result of itemClicked decides whether this row should now follow player
            // progress.
            if (itemClicked()) {
                MediaPlayerManager.getInstance().registerMediaProgressChangedListener(this);
            } else {
                MediaPlayerManager.getInstance().unregisterMediaProgressChangedListener(this);
            }
        }

        @Override
        public void onProgressChanged(int position, MediaPlayerManager.PlaySource source) {
            // Callbacks for any other source skip straight to hiding the chapter label.
            if (source.getId().equals(item.getId()) && progress != null) {
                progress.setMax(MediaPlayerManager.getInstance().getDuration());
                progress.setProgress(position);

                //set chapter
                List<Chapter> chapters = source.getPlayState().getChapters();
                if (chapters != null && !chapters.isEmpty()) {
                    // The first chapter whose isCurrent accepts the position wins, and the early
                    // return skips the hiding below.
                    for (Chapter chap : chapters) {
                        if (chap.isCurrent(position)) {
                            chapter.setVisibility(View.VISIBLE);
                            chapter.setText(chap.getTitle());
                            return;
                        }
                    }
                }
            }

            // Reached when the source differs, progress is null, there are no chapters, or none
            // matches the position.
            chapter.setVisibility(View.INVISIBLE);
        }
    }
}
