/*
 * Series is a Realm-persisted book series that holds two ordered lists of SeriesProduct entries,
 * one for audiobooks and one for audio dramas. Each public accessor delegates to a
 * realmGet$/realmSet$ method backed by a plain field. The two sorted getters turn those link lists
 * into plain lists of Product, ordered by each entry's order value, and log the order they
 * produce.
 */
package com.melvoto.blacklibraryaudio.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.com_melvoto_blacklibraryaudio_models_SeriesRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class Series extends RealmObject implements com_melvoto_blacklibraryaudio_models_SeriesRealmProxyInterface {

    private static final String TAG = "Series";

    /**
     * Primary key filled from the JSON "_id". Unlike the other fields it is protected, so
     * subclasses can reach it directly.
     */
    @PrimaryKey
    @SerializedName("_id")
    protected String id;
    private String title;
    private RealmList<SeriesProduct> audiobooks;
    private RealmList<SeriesProduct> audiodramas;
    /**
     * Stored and exposed as a flag only; the sorted getters below sort by order whether it is set
     * or not.
     */
    private boolean strictOrdering;
    private String summary;
    private String imageSmall;
    private String imageLarge;

    /**
     * When the instance is a Realm proxy, its object context is injected before any field is
     * touched.
     */
    public Series() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getSummary() { return realmGet$summary(); }

    public String getImageSmall() {
        return realmGet$imageSmall();
    }

    public String getImageLarge() {
        return realmGet$imageLarge();
    }

    public boolean getStrictOrdering() { return realmGet$strictOrdering(); }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setStrictOrdering(boolean strictOrdering) { realmSet$strictOrdering(strictOrdering); }

    public void setSummary(String summary) { realmSet$summary(summary); }

    public void setImageSmall(String imageSmall) { realmSet$imageSmall(imageSmall); }

    public void setImageLarge(String imageLarge) { realmSet$imageLarge(imageLarge); }

    public RealmList<SeriesProduct> getAudioBooks() {
        return realmGet$audiobooks();
    }

    public void setAudioBooks(RealmList<SeriesProduct> audiobooks) {
        realmSet$audiobooks(audiobooks);
    }

    public RealmList<SeriesProduct> getAudioDramas() {
        return realmGet$audiodramas();
    }

    public void setAudioDramas(RealmList<SeriesProduct> audiodramas) {
        realmSet$audiodramas(audiodramas);
    }

    /**
     * Sorts the audiobook entries with a Realm sort on SeriesProduct.order, which is ascending by
     * default, and then unwraps each entry into its Product. For example, entries with orders 3, 1
     * and 2 give their products in the order 1, 2, 3. The result is a new ArrayList, so adding to
     * or removing from it does not change the stored list.
     */
    public List<Product> getAudioBooksSorted() {
        RealmResults<SeriesProduct> audiobooks = getAudioBooks().sort("order");
        List<Product> orderedProducts = new ArrayList<Product>();
        for(SeriesProduct audiobook:audiobooks) {
            Log.d(TAG, "getAudioBooksSorted: "+audiobook.getOrder()+"|"+audiobook.getProduct().getTitle());
            orderedProducts.add(audiobook.getProduct());
        }
        // Logs the final product order a second time, after unwrapping.
        for(Product product:orderedProducts) {
            Log.d(TAG, "getAudioBooksSorted: " + product.getTitle());
        }
        return orderedProducts;
    }

    /**
     * Works the same way as getAudioBooksSorted, but over the audio drama list.
     */
    public List<Product> getAudioDramasSorted() {
        RealmResults<SeriesProduct> audiodramas = getAudioDramas().sort("order");
        List<Product> orderedProducts = new ArrayList<Product>();
        for(SeriesProduct audiodrama:audiodramas) {
            Log.d(TAG, "getAudioDramasSorted: " + audiodrama.getOrder() + "|" + audiodrama.getProduct().getTitle());
            orderedProducts.add(audiodrama.getProduct());
        }
        for(Product product:orderedProducts) {
            Log.d(TAG, "getAudioDramasSorted: " + product.getTitle());
        }
        return orderedProducts;
    }

    /**
     * These realmGet$/realmSet$ methods are the only place where the fields are read or written,
     * and the public accessors above all route through them.
     */
    @Override
    public RealmList realmGet$audiobooks() {
        return audiobooks;
    }

    @Override
    public RealmList realmGet$audiodramas() {
        return audiodramas;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageLarge() {
        return imageLarge;
    }

    @Override
    public String realmGet$imageSmall() {
        return imageSmall;
    }

    @Override
    public boolean realmGet$strictOrdering() {
        return strictOrdering;
    }

    @Override
    public String realmGet$summary() {
        return summary;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$audiobooks(RealmList audiobooks) {
        this.audiobooks = audiobooks;
    }

    @Override
    public void realmSet$audiodramas(RealmList audiodramas) {
        this.audiodramas = audiodramas;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    @Override
    public void realmSet$imageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    @Override
    public void realmSet$strictOrdering(boolean strictOrdering) {
        this.strictOrdering = strictOrdering;
    }

    @Override
    public void realmSet$summary(String summary) {
        this.summary = summary;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
