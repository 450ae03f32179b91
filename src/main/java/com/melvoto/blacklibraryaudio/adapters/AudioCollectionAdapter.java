/*
 * Turns a list of products into one item view model per product and shows them as cover rows that
 * RecyclerView can identify by stable IDs. onBindViewHolder passes the inLibrary flag to each row
 * holder as its selected flag. That flag decides whether the availability icon is shown, and the
 * icon in turn decides whether clicks open the download, cancel or playback flow or go straight to
 * the listener. Each shown holder registers with BLDownloadManager for its product and refreshes
 * the whole adapter when a download completes or is cancelled. Holders share the adapter's
 * selectedProduct (set on long click, read by menu clicks), series, badge flag and last product
 * list.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.adapters.viewholders.MessageHolder;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.models.collections.SeriesCollection;
import com.melvoto.blacklibraryaudio.utils.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AudioCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "AudioCollectionAdapter";

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_MESSAGE = 2;

    private Product selectedProduct;
    /**
     * One model per adapter position, read by getItemCount, getItemViewType, getItemId and
     * onBindViewHolder; generateViewModels replaces it with a new list.
     */
    List<ViewModel> models;
    private Series series;
    /**
     * The list most recently given to generateViewModels; the cancel dialog passes it back to
     * setData to rebuild every row.
     */
    private List<Product> allProducts = new ArrayList<>();

    private boolean inLibrary = false;
    private boolean showBadges = false;
    boolean sectionHeaderEnabled = true;
    private OnProductItemActionListener itemClickedListener;

    public AudioCollectionAdapter(OnProductItemActionListener listener) {
        // With stable IDs, getItemId must give the same value for the same model on every call;
        // the models derive it from the hash code of the product id, header title or message text.
        setHasStableIds(true);

        this.itemClickedListener = listener;
        // Starting from an empty list means models is never null, so getItemCount returns 0 before
        // setData is called.
        generateViewModels(new ArrayList<Product>());
    }

    @Override
    public long getItemId(int position) {
        return models.get(position).getViewId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates row_audio_collection; type 1 inflates row_header only while
        // sectionHeaderEnabled is true; every other case inflates row_storefront_empty.
        int layoutId = viewType == VIEW_TYPE_NORMAL ? R.layout.row_audio_collection
                : (viewType == VIEW_TYPE_HEADER && sectionHeaderEnabled)
                ? R.layout.row_header : R.layout.row_storefront_empty;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        if (viewType == VIEW_TYPE_NORMAL) {
            return new AudioCollectionHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER && sectionHeaderEnabled) {
            return new HeaderHolder(view);
        } else {
            return new MessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewModel model = models.get(position);

        boolean isItemModel = model instanceof ItemModel;

        // Runs before setup so a recycled row shows the container only while its product is
        // DOWNLOADING or PREPARING. INVISIBLE keeps the row's layout space.
        if (isItemModel && holder instanceof AudioCollectionHolder) {
            BLDownloadManager.DownloadState state = BLDownloadManager.getDownloadState(
                    ((ItemModel) model).getModel());
            boolean active = state == BLDownloadManager.DownloadState.DOWNLOADING
                    || state == BLDownloadManager.DownloadState.PREPARING;
            ((AudioCollectionHolder) holder).downloadContainer.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }

        if (model instanceof HeaderModel) {
            HeaderModel headerModel = (HeaderModel) model;
            HeaderHolder headerHolder = (HeaderHolder) holder;

            headerHolder.setupWithTitle(headerModel.title);
        } else if (isItemModel) {
            ItemModel itemModel = (ItemModel) model;
            AudioCollectionHolder productHolder = (AudioCollectionHolder) holder;

            // inLibrary is passed as the selected flag, so the availability icon is shown only in
            // library mode.
            productHolder.setupWithModel(itemModel.getModel(), inLibrary);
        } else if (model instanceof MessageModel) {
            MessageModel messageModel = (MessageModel) model;
            MessageHolder messageHolder = (MessageHolder) holder;

            messageHolder.textView.setText(messageModel.message);
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public int getItemViewType(int position) {
        return models.get(position).getViewType();
    }

    /**
     * Rebuilds every model and redraws every row; the list passed in is also kept as allProducts.
     */
    public void setData(List<Product> products) {
        generateViewModels(products);
        notifyDataSetChanged();
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }


    /**
     * Read only when rows bind, so rows already on screen keep the old value until the next
     * refresh.
     */
    void showLibraryExtras(boolean show) {
        inLibrary = show;
    }

    public void showBadges(boolean show) {
        showBadges = show;
    }

    /**
     * Used by showBadge to look up each product's position in this series.
     */
    public void setSeries(Series series) {
        this.series = series;
    }

    abstract class ViewModel {
        public abstract int getViewType();

        public abstract long getViewId();
    }

    class ItemModel extends ViewModel {
        private Product model;

        ItemModel(Product model) {
            this.model = model;
        }

        @Override
        public long getViewId() {
            // The String hash code widens to long; two ids with equal hash codes would produce
            // equal item IDs.
            return model.getId().hashCode();
        }

        Product getModel() {
            return model;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_NORMAL;
        }
    }

    private class HeaderModel extends ViewModel {
        private String title;


        public HeaderModel(String title) {
            this.title = title;
        }

        @Override
        public long getViewId() {
            return title.hashCode();
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_HEADER;
        }
    }


    private class MessageModel extends ViewModel {
        private String message;

        MessageModel(String message) {
            this.message = message;
        }

        @Override
        public long getViewId() {
            return message.hashCode();
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_MESSAGE;
        }
    }


    /**
     * Row for one product: it doubles as the BLDownloadManager listener for that product and
     * handles clicks, long clicks and the library context menu.
     */
    class AudioCollectionHolder extends GenericHolder<Product>
            implements View.OnLongClickListener, BLDownloadManager.OnAudioDownloadedListener,
            View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        protected ImageView icon;
        View translucent;

        /**
         * Target alpha of the translucent cover overlay when the selection icon is fully shown.
         */
        private static final float ALPHA_TRANSLUCENT = 0.6f;
        /**
         * Set by the animator listener so setupWithModel does not start a second animation on a
         * row that is mid-fade.
         */
        private boolean isAnimating = false;

        AudioCollectionHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.row_audio_collection_icon);
            translucent = itemView.findViewById(R.id.row_audio_collection_cover_translucent);
        }

        void setupWithModel(Product product, boolean selected) {
            super.setupWithModel(product);

            // The context menu listener is attached only in library mode; onLongClick then opens
            // it.
            if (inLibrary) {
                itemView.setOnCreateContextMenuListener(this);
            }

            // Must run before the availability checks further down, because showIcon is what sets
            // the availability icon's visibility.
            showIcon(selected);
            showBadge();

            itemView.setOnLongClickListener(this);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Gives each cover a transition name equal to its product id; the API level check
                // guards setTransitionName.
                cover.setTransitionName(item.getId());
            }

            String coverUrl = item.getCoverSmall();
            // The decode is resized to store_front_audio_item_dimen on both sides. If there is no
            // small cover URL, the existing controller is left as it is.
            if (!TextUtils.isEmpty(coverUrl)) {
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(coverUrl))
                        .setResizeOptions(new ResizeOptions((int) cover.getContext().getResources().
                                getDimension(R.dimen.store_front_audio_item_dimen), (int) cover.getContext().getResources().
                                getDimension(R.dimen.store_front_audio_item_dimen)))
                        .build();
                // Passing the old controller lets Fresco reuse it when a recycled row gets a new
                // image.
                PipelineDraweeController controller = (PipelineDraweeController)
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(cover.getController())
                                .setImageRequest(request)
                                .build();
                cover.setController(controller);

            }

            // Progress tracking applies only to rows whose availability icon is showing, which
            // means library mode. A row that is DOWNLOADING or PREPARING is marked working with
            // its ring reset to 0; otherwise the ring gets a fixed value and working is cleared.
            if (availability.getVisibility() == View.VISIBLE) {
                BLDownloadManager.registerProgressListenerForProduct(product, this);
                BLDownloadManager.DownloadState state = BLDownloadManager.getDownloadState(product);
                if (state == BLDownloadManager.DownloadState.DOWNLOADING
                        || state == BLDownloadManager.DownloadState.PREPARING) {
                    availability.setWorking(true);
                    downloadProgressRing.setProgress(0);
                } else {
                    downloadProgressRing.setProgress(4);
                    availability.setWorking(false);
                }
            }

            // icon is the selection overlay icon, not the availability icon. If it is visible,
            // animateSelection sees it as visible and fades it out.
            if (icon.getVisibility() == View.VISIBLE) {
                if (!isAnimating) {
                    animateSelection();
                }
            }
        }

        /**
         * Returning false while the availability icon is hidden leaves the long click unconsumed.
         * Otherwise the product is recorded and, in library mode, the context menu opens.
         */
        @Override
        public boolean onLongClick(View v) {
            if (availability.getVisibility() != View.VISIBLE) {
                return false;
            }

            // selectedProduct is shared by all rows; onMenuItemClick forwards it instead of this
            // holder's item.
            selectedProduct = item;
            if (inLibrary && selectedProduct != null) {
                v.showContextMenu();
            }

            return true;
        }

        @Override
        public void onClick(View v) {
            itemClicked();
        }

        /**
         * The whole adapter refreshes only while the availability icon is shown, so the row
         * rebinds with its new icon. The progress container is hidden in every case.
         */
        @Override
        public void onAudioDownloaded(Product product, boolean fileMissing) {
            if (availability.getVisibility() == View.VISIBLE) {
                notifyDataSetChanged();
            }

            // fileMissing true is reported to the user as a failed download.
            if (fileMissing) {
                Util.textColoredSnackbar(this.itemView, "Unable to download " + product.getTitle(), Snackbar.LENGTH_LONG).show();
            }

            downloadContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProgressUpdate(Product product, long currentProgress, long totalSize) {
            downloadContainer.setVisibility(View.VISIBLE);
            // -1 for either size skips the update, as does a progress equal to the total. The
            // ring's maximum is the total size cast to int, so progress is drawn in the same
            // units.
            if (totalSize != -1 && currentProgress != -1 && currentProgress != totalSize) {
                downloadProgressRing.setMax((int) totalSize);
                downloadProgressRing.setProgress((int) currentProgress);
            }
        }

        /**
         * State changes need no handling here; the container's visibility follows the progress,
         * completion and cancel callbacks.
         */
        @Override
        public void onDownloadStateUpdated(Product product, BLDownloadManager.DownloadState state) {
        }

        /**
         * Like onAudioDownloaded, but with no snackbar.
         */
        @Override
        public void onCancellingCompleted(Product product) {
            if (availability.getVisibility() == View.VISIBLE) {
                notifyDataSetChanged();
            }

            downloadContainer.setVisibility(View.INVISIBLE);
        }

        /**
         * The decision goes by the availability icon and the download state. Hidden and not
         * working: the listener is called at once. Downloading or preparing: the cancel dialog
         * opens. Not downloaded: the download dialog opens. Downloaded with the file present: the
         * listener is called. Downloaded but the file is gone: the record is updated. Returns true
         * only in the downloaded-and-present case.
         */
        boolean itemClicked() {
            if (availability.getVisibility() == View.VISIBLE || availability.isWorking()) {
                if (!EnumSet.of(BLDownloadManager.DownloadState.DOWNLOADING, BLDownloadManager.DownloadState.PREPARING)
                        .contains(BLDownloadManager.getDownloadState(item))) {
                    if (!item.isDownloaded()) {
                        showDownloadDialog();

                    } else {
                        if (BLDownloadManager.itemExists(item)) {
                            itemClickedListener.onProductItemClicked(item, cover);
                            return true;

                        } else {
                            // The item is marked downloaded but BLDownloadManager cannot find it.
                            // setAsDownloaded is called with false flags, and a full refresh
                            // rebinds rows from the updated record.
                            ProductCollection pc = new ProductCollection();
                            pc.setAsDownloaded(item, false, false);

                            notifyDataSetChanged();
                        }
                    }
                } else {
                    cancelClicked();
                }
            } else {
                // Outside library mode the availability icon is hidden, so every click goes
                // straight to the listener.
                itemClickedListener.onProductItemClicked(item, cover);
            }

            return false;
        }


        /**
         * Direction comes from the icon's current visibility: visible fades icon alpha 1 to 0 and
         * overlay 0.6 to 0, hidden fades icon 0 to 1 and overlay 0 to 0.6. On a fade-in the views
         * become visible when it starts; on a fade-out they are hidden only when it ends, so the
         * fade stays visible. A cancel clears isAnimating but changes no visibility.
         */
        private void animateSelection() {
            boolean willBeVisible = icon.getVisibility() != View.VISIBLE;
            final int newVis = willBeVisible ? View.VISIBLE : View.INVISIBLE;

            final ObjectAnimator imageAnim = ObjectAnimator.ofFloat(icon, View.ALPHA,
                    willBeVisible ? 0.0f : 1.0f,
                    willBeVisible ? 1.0f : 0.0f);

            final ObjectAnimator coverAnim = ObjectAnimator.ofFloat(translucent, View.ALPHA,
                    willBeVisible ? 0.0f : ALPHA_TRANSLUCENT,
                    willBeVisible ? ALPHA_TRANSLUCENT : 0.0f);

            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.playTogether(imageAnim, coverAnim);
            animatorSet.setDuration(300);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isAnimating = true;

                    if (willBeVisible) {
                        setSelectedViewsVisibility(newVis);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isAnimating = false;

                    if (!willBeVisible) {
                        setSelectedViewsVisibility(newVis);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    isAnimating = true;
                }
            });

            animatorSet.start();
        }

        /**
         * The local int named icon shadows the ImageView field. Not downloaded gives the download
         * drawable; downloaded gives pause if MediaPlayerManager is playing this id, else play.
         */
        void showIcon(boolean selected) {
            int icon = R.drawable.download;
            if (item.isDownloaded()) {
                icon = MediaPlayerManager.getInstance().isPlaying(item.getId())
                        ? R.drawable.bl_pause_w
                        : R.drawable.bl_play_w;
            }

            int visibility = selected ? View.VISIBLE : View.INVISIBLE;

            availability.setImageResource(icon);
            availability.setVisibility(visibility);
        }

        /**
         * Layouts without a badge view skip this. The badge shows only when badges are enabled, an
         * item and a series are set, and the series has strict ordering. The stored order is
         * zero-based, so order 0 displays as "1".
         */
        void showBadge() {
            TextView badge = itemView.findViewById(R.id.row_audio_collection_badge);

            if (badge == null) {
                return;
            }

            if (!showBadges || item == null || series == null || !series.getStrictOrdering()) {
                badge.setVisibility(View.INVISIBLE);
                return;
            }

            badge.setVisibility(View.VISIBLE);

            SeriesCollection seriesCollection = new SeriesCollection();
            SeriesProduct seriesProduct = seriesCollection.getSeriesProduct(item, series);
            if (seriesProduct != null) {
                badge.setText(String.valueOf(seriesProduct.getOrder() + 1));
            }
        }

        /**
         * Both download buttons hide the availability icon and mark it working before starting,
         * with this holder as the download listener. Wifi Only passes true to downloadAndSaveItem
         * and Mobile & Wifi passes false.
         */
        private void showDownloadDialog() {
            new AlertDialog.Builder(itemView.getContext())
                    .setTitle("Download " + item.getTitle())
                    .setMessage("Downloads of Audio Books and Dramas are large, and best downloaded over wifi.")
                    .setPositiveButton("Wifi Only", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            availability.setVisibility(View.INVISIBLE);
                            availability.setWorking(true);
                            BLDownloadManager.downloadAndSaveItem(item, true, AudioCollectionHolder.this);
                        }
                    })
                    .setNegativeButton("Mobile & Wifi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            availability.setVisibility(View.INVISIBLE);
                            availability.setWorking(true);
                            BLDownloadManager.downloadAndSaveItem(item, false, AudioCollectionHolder.this);
                        }
                    })
                    .setNeutralButton("Cancel", null)
                    .show();
        }

        /**
         * On confirmation the download is cancelled, every row is rebuilt from allProducts, and
         * this row's availability icon is shown again.
         */
        private void cancelClicked() {
            new AlertDialog.Builder(availability.getContext())
                    .setTitle("Cancel download of " + item.getTitle())
                    .setMessage("Are you sure you want to cancel the download of " + item.getTitle())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BLDownloadManager.cancelDownload(item);
                            setData(allProducts);
                            availability.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        /**
         * Sets both selection views to their end state with no animation: checked gives icon alpha
         * 1 and overlay 0.6; unchecked makes both invisible at alpha 0.
         */
        private void setChecked(boolean checked) {
            int visibility = checked ? View.VISIBLE : View.INVISIBLE;
            icon.setVisibility(visibility);
            icon.setAlpha(checked ? 1.0f : 0.0f);

            translucent.setVisibility(visibility);
            translucent.setAlpha(checked ? ALPHA_TRANSLUCENT : 0.0f);
        }

        private void setSelectedViewsVisibility(int visibility) {
            translucent.setVisibility(visibility);
            icon.setVisibility(visibility);
        }

        /**
         * Delete is enabled only when the file exists, and is removed when the item is not marked
         * downloaded. The finish entry's title reflects getFinished. All three entries route to
         * onMenuItemClick.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = new MenuInflater(itemView.getContext());
            inflater.inflate(R.menu.library_item_context, menu);

            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            deleteItem.setOnMenuItemClickListener(this);
            deleteItem.setEnabled(BLDownloadManager.itemExists(item));

            if (!item.isDownloaded()) {
                menu.removeItem(R.id.menu_delete);
            }

            MenuItem markAsItem = menu.findItem(R.id.menu_mark_as_finished);
            markAsItem.setOnMenuItemClickListener(this);
            markAsItem.setTitle("Mark as " + (item.getFinished() ? "unfinished" : " Finished"));

            menu.findItem(R.id.menu_more_info).setOnMenuItemClickListener(this);
        }

        /**
         * The parameter named item shadows the holder's product field; the product sent is
         * selectedProduct from the last long click.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            itemClickedListener.onProductMenuItemClicked(selectedProduct, item);
            return true;
        }
    }

    public interface OnProductItemActionListener {
        void onProductItemClicked(Product product, ImageView imageView);

        void onProductMenuItemClicked(Product product, MenuItem item);
    }

    /**
     * Builds one ItemModel per product in list order, so an empty list gives zero rows.
     * allProducts keeps the same list reference, not a copy.
     */
    void generateViewModels(List<Product> products) {
        models = new ArrayList<>();
        allProducts = products;

        for (Product product : products) {
            models.add(new ItemModel(product));
        }
    }

    /**
     * Spacing for a grid of rows: every item row gets right and bottom spacing, and only span
     * index 0 also gets left spacing. With three spans and spacing s, the lefts are s, 0, 0,
     * leaving a gap of s at each edge and between cells. Non-item rows get bottom spacing only.
     */
    public static class AudioCollectionItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            Context context = parent.getContext();
            int spacing = context.getResources().getDimensionPixelSize(R.dimen.standard_item_spacing);

            int position = parent.getChildAdapterPosition(view);
            // A view being removed or animated has no adapter position, and so no row to space.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int viewType = parent.getAdapter().getItemViewType(position);

            if (viewType == VIEW_TYPE_NORMAL) {

                outRect.right = spacing;
                outRect.bottom = spacing;
                outRect.top = 0;

                int spanIndex = 0;
                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    // Any layout manager other than GridLayoutManager leaves spanIndex at 0, so
                    // every item row gets left spacing.
                    spanIndex = gridLayoutManager.getSpanSizeLookup().getSpanIndex(position, gridLayoutManager.getSpanCount());
                }

                if (spanIndex == 0) {
                    outRect.left = spacing;

                } else {
                    outRect.left = 0;
                }

            } else {
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = spacing;
                outRect.left = 0;
            }
        }
    }

    /**
     * Filters products by inclusion and supplies the message to show when nothing remains.
     */
    public interface Filter<T> {

        boolean shouldInclude(T productHolder);
        String getEmptyMessage(List<T> allProducts);
    }

}
