/*
 * Promo and its nested PromoCategory describe a promotional entry that Realm persists and Gson
 * fills from JSON, where the JSON "_id" becomes the primary key. Each public getter and setter
 * goes through a realmGet$/realmSet$ method, and those methods read and write the plain fields.
 * The category is kept as a raw string and turned into a PromoCategory only when it is read, so
 * values the enum does not know still load without error. Only id, order, image and category have
 * public setters. Group and productCategory can be read but are filled only through the realmSet$
 * methods.
 */
package com.melvoto.blacklibraryaudio.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_melvoto_blacklibraryaudio_models_PromoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Promo extends RealmObject implements com_melvoto_blacklibraryaudio_models_PromoRealmProxyInterface {

    /**
     * Maps the category strings the server sends onto enum constants, with UNKNOWN as the fallback
     * for anything that does not match.
     */
    public enum PromoCategory {
        GROUP("group"),
        PRODUCT("productCategory"),
        UNKNOWN("");

        private String id;

        PromoCategory(String id) {
            this.id = id;
        }

        /**
         * Compares the input against each constant's id, exactly and with case counted, and
         * returns the first match: "group" gives GROUP and "productCategory" gives PRODUCT, but
         * "Group" gives UNKNOWN. Null or empty input returns UNKNOWN without scanning.
         */
        public static PromoCategory fromId(String id) {
            if (!TextUtils.isEmpty(id)) {
                for(PromoCategory category : PromoCategory.values()) {
                    if(id.equals(category.id)) {
                        return category;
                    }
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * The primary key, so saving another Promo with the same "_id" through copyToRealmOrUpdate
     * replaces the stored row rather than adding a second one.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String id;
    private int order;
    private String image;
    private String productCategory;
    private RealmList<RealmString> group;
    /**
     * Holds the raw server string rather than the enum, so any string can be stored and read back.
     */
    private String category;

    /**
     * When the instance is a Realm proxy, its object context is injected before any field is
     * touched.
     */
    public Promo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public int getOrder() {
        return realmGet$order();
    }

    public String getImage() {
        return realmGet$image();
    }

    public String getProductCategory() {
        return realmGet$productCategory();
    }

    public RealmList<RealmString> getGroup() {
        return realmGet$group();
    }

    /**
     * Converts on each call, so a stored value such as "other" comes back as UNKNOWN, while the
     * raw string stays as it was stored.
     */
    public PromoCategory getCategory() {
        return PromoCategory.fromId(realmGet$category());
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    public void setImage(String image) {
        realmSet$image(image);
    }

    /**
     * Stores the constant's id, so setCategory(GROUP) followed by getCategory() returns GROUP.
     */
    public void setCategory(PromoCategory category) {
        realmSet$category(category.id);
    }

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public RealmList realmGet$group() {
        return group;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public String realmGet$productCategory() {
        return productCategory;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public void realmSet$group(RealmList group) {
        this.group = group;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$productCategory(String productCategory) {
        this.productCategory = productCategory;
    }
}
