package com.melvoto.blacklibraryaudio.models.collections;

import com.melvoto.blacklibraryaudio.models.Promo;

import io.realm.RealmResults;

public class PromoCollection extends BaseCollection<Promo> {

    public PromoCollection() {
        super(Promo.class);
    }

    /**
     * Live results in ascending order, the order the pager shows them in.
     */
    public RealmResults<Promo> getByOrderAsync() {
        return realm.where(Promo.class).sort("order").findAllAsync();
    }

}
