/*
 * Asks the server for the promo list and, on a successful response, mirrors it into Realm in one
 * background transaction. Stored promos whose id the response lacks are deleted, then each
 * received promo is inserted or updated by primary key. A failed call is only logged and an
 * unsuccessful status is ignored, so in both cases the stored promos stay as they were.
 */
package com.melvoto.blacklibraryaudio.api;

import com.melvoto.blacklibraryaudio.models.Promo;
import com.melvoto.blacklibraryaudio.utils.Util;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the promos from the product server into the store, as ProductsCallback does for
 * products: promos the server no longer lists are deleted, the rest are saved.
 */
public class PromosManager {

    private static ProductsService productsService;

    public static void getLivePromos() {
        if (productsService == null) {
            // Created on first use and reused by later calls.
            productsService = ApiManager.getRestAdapter().create(ProductsService.class);
        }
        productsService.getPromos().enqueue(new Callback<List<Promo>>() {
            @Override
            public void onResponse(Call<List<Promo>> call, Response<List<Promo>> response) {
                if (!response.isSuccessful()) return;

                // A successful response with no body counts as an empty list, so every stored
                // promo is deleted.
                final List<Promo> promos = response.body() != null ? response.body() : new ArrayList<Promo>();
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Set<String> ids = new HashSet<>();
                        for (Promo promo : promos) {
                            ids.add(promo.getId());
                        }
                        // Iterating a copy keeps the loop from walking a live result that shrinks
                        // as entries are deleted.
                        for (Promo stored : new ArrayList<>(realm.where(Promo.class).findAll())) {
                            if (!ids.contains(stored.getId())) {
                                stored.deleteFromRealm();
                            }
                        }
                        realm.copyToRealmOrUpdate(promos);
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Promo>> call, Throwable t) {
                Util.log("Error obtaining promos from server.", t);
            }
        });
    }
}
