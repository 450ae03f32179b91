/*
 * SeriesProduct is a Realm link row that places one Product at a position within a Series list.
 * Series sorts its lists by this row's order value and then unwraps the product.
 */
package com.melvoto.blacklibraryaudio.models;

import io.realm.RealmObject;
import io.realm.com_melvoto_blacklibraryaudio_models_SeriesProductRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class SeriesProduct extends RealmObject
        implements com_melvoto_blacklibraryaudio_models_SeriesProductRealmProxyInterface {

    /**
     * The sort key that Series uses in ascending order. It has no primary key, so nothing stops
     * two entries from sharing the same order.
     */
    private int order;
    private Product product;

    public SeriesProduct() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Product getProduct() {
        return realmGet$product();
    }

    public void setProduct(Product product) {
        realmSet$product(product);
    }

    public int getOrder() {
        return realmGet$order();
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public Product realmGet$product() {
        return product;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$product(Product product) {
        this.product = product;
    }
}
