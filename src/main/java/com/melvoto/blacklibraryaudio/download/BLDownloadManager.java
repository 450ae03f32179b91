/*
 * Tracks audio downloads for products and connects them to a bound AudioDownloaderService. Callers
 * use static methods backed by a singleton created on first use, whose constructor binds the
 * service. Until the binding completes, requested tasks are only kept in the tasks list, and the
 * connection submits them when it connects. The service drives each ProductTask through the Task
 * interface, and the task reports state, progress, cancellation and completion through static
 * helpers that post to the main looper and call the listeners held weakly for its product id. A
 * finished download is recorded in a ProductCollection, and deletion removes the file and clears
 * that record.
 */
package com.melvoto.blacklibraryaudio.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.billing.Iab;
import com.melvoto.blacklibraryaudio.download.AudioDownloaderService.TaskState;
import com.melvoto.blacklibraryaudio.models.Identifiable;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.GenericServiceConnection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This Class handles the different states an audio item can go through.
 * + Downloading Audio Files
 * + Deleting Audio Files
 * + Keeping track of existing Audio Files
 * + Keeping track if an audio file is downloading
 */
public class BLDownloadManager {

    /**
     * Downloaded audio lives under the app's private files directory, one file per product, named
     * by the bare product id as getProductFile builds it.
     */
    public static final File                                        BASE_DIR         = new File(App.getContext().getFilesDir(), "Audio");
    public static final String                                      SUFFIX           = ".mp3";

    /**
     * Created on first use by getInstance, and creating it binds the download service.
     */
    private static BLDownloadManager                                instance;
    /**
     * Listeners for each product id, held through weak references so that registering alone does
     * not keep a listener alive; each putListener prunes cleared references.
     */
    private Map<String, List<WeakReference<OnAudioDownloadedListener>>> downloadListeners = new HashMap<>();

    private AudioDownloadConnection connection = new AudioDownloadConnection();
    /**
     * Tasks known to this manager, found by product id through getTask; a task leaves the list
     * when it finishes, when it is cancelled, or when its download is cancelled.
     */
    private final List<Task> tasks = new ArrayList<>();

    private BLDownloadManager(){
        Intent intent = new Intent(App.getContext(), AudioDownloaderService.class);
        // BIND_AUTO_CREATE starts the service if needed, but the connection reports readiness
        // asynchronously, so calls made right after construction still see it unbound.
        App.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private static BLDownloadManager getInstance() {
        if (instance == null) {
            instance = new BLDownloadManager();
        }
        return instance;
    }

    /**
     * The stored downloaded flag takes priority over any service state. Otherwise the service's
     * task state is mapped: Downloading becomes DOWNLOADING, the four waiting-type states become
     * PREPARING, and anything else, including an unbound service, becomes NOT_DOWNLOADED.
     */
    public static DownloadState getDownloadState(Product product){
        if(product.isDownloaded()) {
            return DownloadState.DOWNLOADED;
        }
        if(getInstance().connection.isConnected()){ //Service is connected.
            TaskState state = getInstance().connection.getBinder().getState(product.getId());
            if(state == TaskState.Downloading){
                return DownloadState.DOWNLOADING;
            } else if(EnumSet.of(TaskState.Extracting, TaskState.Preparing, TaskState.Queued, TaskState.Waiting).contains(state)){
                return DownloadState.PREPARING;
            }
        }
        return DownloadState.NOT_DOWNLOADED;
    }

    public static void downloadAndSaveItem(final Product product, boolean requiresWiFi, OnAudioDownloadedListener listener) {
        // The listener is registered before submission so it gets this product's callbacks;
        // because getTask reuses a tracked task with the same id, requiresWiFi only takes effect
        // when no task exists yet.
        getInstance().putListener(product.getId(), listener);
        // Submission only happens while the service is bound. Before that the task is only
        // tracked, and the connection submits it.
        if(getInstance().connection.isConnected()){ //Service is connected.
            getInstance().connection.getBinder().submit(getInstance().getTask(product, requiresWiFi));
        } else {
            getInstance().getTask(product, requiresWiFi);
        }
    }

    public static void registerProgressListenerForProduct(final Product product, OnAudioDownloadedListener listener) {
        getInstance().putListener(product.getId(), listener);
    }

    public static void cancelDownload(Product product) {
        if(getInstance().connection.isConnected()){

            //Explicitly cancels and removes any task corresponding to the provided product id.
            getInstance().connection.getBinder().cancel(product.getId());
            // getTask creates a task if none is tracked, so after this remove no task for the
            // product is left either way; the removal matches by ProductTask equality on product
            // id.
            getInstance().tasks.remove(getInstance().getTask(product, false));

        } else {
            // Not bound yet, so the cancellation is sent to the service as an intent.
            Intent intent = new Intent(App.getContext(), AudioDownloaderService.class);
            intent.setAction(AudioDownloaderService.CANCEL);
            intent.putExtra(AudioDownloaderService.KEY_PRODUCT_ID, product.getId());
            // The service is started with the CANCEL action and the product id, so it can cancel
            // even though no binder is available.
            App.getContext().startService(intent);
            getInstance().tasks.remove(getInstance().getTask(product, false));
        }

        // The file and its downloaded record are cleared whether or not a download was running.
        deleteAudioFile(product);
    }

    public static boolean itemExists(Identifiable identifiable) {
        return itemExists(identifiable.getId());
    }

    public static boolean itemExists(String productId){
        // A product counts as present when its file exists, separately from the downloaded flag
        // that getDownloadState checks.
        return getProductFile(productId).exists();
    }

    public static File getProductFile(String productId){
        return new File(BASE_DIR, productId);
    }

    public static void deleteAudioFile(final Product product) {
        // The delete result is ignored, so metadata and the downloaded flag are cleared even when
        // no file was there; the collection is closed after both updates.
        getProductFile(product.getId()).delete();
        final ProductCollection collection = new ProductCollection();
        collection.removeMetaData(product, true);
        collection.setAsDownloaded(product, false, true);
        collection.close();
    }

    private List<OnAudioDownloadedListener> getListeners(String productId) {
        // Collects strong references only to listeners that are still alive, into a new list, so
        // callers can iterate it while registrations change.
        List<OnAudioDownloadedListener> temp = new ArrayList<>();
        List<WeakReference<OnAudioDownloadedListener>> listeners = downloadListeners.get(productId);
        if(listeners != null) {
            for(WeakReference<OnAudioDownloadedListener> reference : listeners){
                OnAudioDownloadedListener listener = reference.get();
                if (listener != null) {
                    temp.add(listener);
                }
            }
        }
        return temp;
    }
    private void putListener(String productId, OnAudioDownloadedListener listener) {
        if(!TextUtils.isEmpty(productId) && listener != null){
            // Removing the listener everywhere first means a listener follows at most one product:
            // registering it for a new product drops it from the old one, and registering twice
            // for the same product does not add it twice.
            removeListener(listener);
            List<WeakReference<OnAudioDownloadedListener>> listeners = downloadListeners.get(productId);
            if(listeners == null){
                listeners = new ArrayList<>();
                downloadListeners.put(productId, listeners);
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes the given listener, and any cleared references, from every product.
     */
    private void removeListener(OnAudioDownloadedListener listener){
        for(Map.Entry<String, List<WeakReference<OnAudioDownloadedListener>>> pair : downloadListeners.entrySet()){
            Iterator<WeakReference<OnAudioDownloadedListener>> iterator = pair.getValue().iterator();

            while(iterator.hasNext()){
                WeakReference<OnAudioDownloadedListener> ref = iterator.next();
                if(ref.get() == listener || ref.get() == null){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Linear search by product id where the first match wins; a new ProductTask is added only when
     * none matches, so a tracked task keeps the requiresWifi value it was created with.
     */
    private Task getTask(Product product, boolean requiresWifi) {
        for (Task task : tasks) {
            if (task.getId().equals(product.getId())) {
                return task;
            }
        }
        ProductTask task = new ProductTask(product, requiresWifi);
        tasks.add(task);
        return task;
    }

    public enum DownloadState {NOT_DOWNLOADED, DOWNLOADING, PREPARING, DOWNLOADED}

    /**
     * This is the listener interface for any class that wants to be notified about downloads. It will provide an item
     * that has finished downloading and a boolean parameter telling whether its file is missing afterwards.
     */
    public interface OnAudioDownloadedListener{
        /**
         * The callback for download is called
         */
        void onAudioDownloaded(Product product, boolean fileMissing);

        /**
         * The callback for cancelling all processing complete.
         */
        void onCancellingCompleted(Product product);

        /**
         * The callback for download state is called.
         */
        void onDownloadStateUpdated(Product product, DownloadState downloadState);

        /**
         * The callback for progress update is called.
         */
        void onProgressUpdate(Product product, long soFar, long total);
    }

    private class AudioDownloadConnection extends GenericServiceConnection<AudioDownloaderBinder> {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            // binder may still be null after the base class runs, in which case nothing is
            // submitted and the tasks stay tracked.
            if(binder != null) {
                // Tasks asked for before the service was bound are submitted now.
                for (Task task : getInstance().tasks) {
                    binder.submit(task);
                }
                // After the pending tasks are submitted, the tasks the service already holds are
                // added so that getTask and removal by id also find them.
                getInstance().tasks.addAll(binder.getTasks());
            }
        }
    }

    private static class ProductTask implements Task {
        private Product product;
        private boolean cancelled;

        private String downloadUrl;
        private String taskName;
        private String productId;
        private long progress, taskTotal;
        private TaskState taskState;
        private final boolean requiresWifi;

        ProductTask(Product product, boolean requiresWifi) {
            // Progress and total stay -1 and the state stays Unknown until the service sets them.
            this.progress = -1;
            this.taskTotal = -1;
            this.taskState = TaskState.Unknown;
            this.requiresWifi = requiresWifi;
            init(product);
        }

        private void init(final Product product) {
            this.product = product;
            this.taskName = product.getTitle();
            this.productId = product.getId();
        }

        @Override
        public String getId() {
            return productId;
        }

        @Override
        public String getName() {
            return taskName;
        }

        @Override
        public TaskState getTaskState() {
            return taskState;
        }

        @Override
        public void setTaskState(TaskState state) {
            this.taskState = state;
            // Listeners receive the state recomputed by getDownloadState, not the raw TaskState,
            // and receive it on the main looper.
            onTaskStateUpdated(this);
        }

        @Override
        public long getProgress() {
            return progress;
        }

        @Override
        public void setProgress(long progress) {
            this.progress = progress;
            // setTotal sends no notification, so listeners only see a new total with the next
            // progress update.
            onProgressUpdate(this, this.getProgress(), this.getTotal());
        }

        @Override
        public long getTotal() {
            return taskTotal;
        }

        @Override
        public void setTotal(long total) {
            this.taskTotal = total;
        }

        @Override
        public String getDownloadUrl() {
            // The URL is resolved once per task and cached: the product is reloaded from the
            // collection and validated against its purchase receipt. If validation gives no
            // response, the field stays empty and the lookup repeats on the next call.
            if(TextUtils.isEmpty(downloadUrl)) {
                final Product product = new ProductCollection().get(productId);
                final Iab.PurchaseValidationResponse purchaseValidation = ProductsManagerKt.getPurchaseValidationResponse(product, Iab.getPurchaseReceipt(product));

                if (purchaseValidation != null) {
                    downloadUrl = purchaseValidation.getAudioUrl();
                }
            }
            return downloadUrl;
        }

        @Override
        public boolean shouldRetry(){
            return true;
        }

        @Override
        public File getDestinationFile() {
            return BLDownloadManager.getProductFile(productId);
        }

        @Override
        public void onFinished() {
            onTaskFinished(this);
        }

        @Override
        public void onFailed() {
            // shouldRetry returns true, so a failure neither finishes the task nor notifies
            // listeners, and the task stays tracked.
            if(!shouldRetry()){
                this.onFinished();
            }
        }

        @Override
        public void onCancelled() {
            onTaskCancelled(this);
        }

        @Override
        public boolean requiresWifi() {
            return requiresWifi;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only productId, so List.remove drops a tracked task for the
            // same product whichever instance is passed.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProductTask that = (ProductTask) o;

            return productId != null ? productId.equals(that.productId) : that.productId == null;

        }

        @Override
        public int hashCode() {
            return productId != null ? productId.hashCode() : 0;
        }
    }

    /**
     * Posts the progress of the task to the listeners of its product on the main looper.
     */
    private static void onProgressUpdate(final ProductTask task, final long progress, final long total){
        // The posted Runnable captures progress and total at call time, so each update is
        // delivered with its own values even if the fields change before it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for(OnAudioDownloadedListener listener : getInstance().getListeners(task.productId)) {
                    listener.onProgressUpdate(task.product, progress, total);
                }
            }
        });
    }

    private static void onTaskStateUpdated(final ProductTask task){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for(OnAudioDownloadedListener listener : getInstance().getListeners(task.productId)) {
                    listener.onDownloadStateUpdated(task.product, getDownloadState(task.product));
                }
            }
        });
    }

    private static void onTaskCancelled(final ProductTask task){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Listeners are notified first; then the task leaves the tracked list and is
                // marked cancelled.
                for(OnAudioDownloadedListener listener : getInstance().getListeners(task.productId)) {
                    listener.onCancellingCompleted(task.product);
                }
                getInstance().tasks.remove(task);
                task.setCancelled(true);
            }
        });
    }

    private static void onTaskFinished(final ProductTask task){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The downloaded flag is set only when the file is actually present. The task is
                // then untracked, and listeners get fileMissing from the same check inverted, so a
                // task that finishes without a file reports true.
                if(itemExists(task.productId)) {
                    ProductCollection collection = new ProductCollection();
                    collection.setAsDownloaded(collection.get(task.productId), true, false);
                    collection.close();
                }
                getInstance().tasks.remove(task);
                for(OnAudioDownloadedListener listener : getInstance().getListeners(task.productId)) {
                    listener.onAudioDownloaded(task.product, !itemExists(task.productId));
                }
            }
        });
    }
}
