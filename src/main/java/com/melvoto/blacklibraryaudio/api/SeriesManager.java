/*
 * Asks the server for the series list and, on a successful response, mirrors it into Realm inside
 * one background transaction. Before saving, each series entry is pointed at the product already
 * stored under the same id. Stored series missing from the response are then deleted and the rest
 * are inserted or updated. Failures are logged and non-success statuses ignored, leaving the
 * stored series unchanged.
 */
package com.melvoto.blacklibraryaudio.api;

import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.utils.Util;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the series from the product server into the store, as ProductsCallback does for
 * products: series the server no longer lists are deleted, the rest are saved.
 */
public class SeriesManager {

    private static ProductsService productsService;

    public static void getLiveSeries() {
        if (productsService == null) {
            productsService = ApiManager.getRestAdapter().create(ProductsService.class);
        }
        productsService.getSeries().enqueue(new Callback<List<Series>>() {
            @Override
            public void onResponse(Call<List<Series>> call, Response<List<Series>> response) {
                if (!response.isSuccessful()) return;

                // A missing body is treated as an empty list, which deletes every stored series.
                final List<Series> series = response.body() != null ? response.body() : new ArrayList<Series>();
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Set<String> ids = new HashSet<>();
                        for (Series item : series) {
                            ids.add(item.getId());
                            // Each entry links to the stored product, so saving the series never
                            // overwrites a product with the copy (or id-only placeholder) the
                            // converter made while parsing.
                            for (List<SeriesProduct> entries : Arrays.asList(item.getAudioBooks(), item.getAudioDramas())) {
                                // Both category lists are handled the same way; a null list means
                                // that category has no entries to relink.
                                if (entries == null) continue;
                                for (SeriesProduct entry : entries) {
                                    Product stored = realm.where(Product.class).equalTo("id", entry.getProduct().getId()).findFirst();
                                    // When no product with that id is stored, the entry keeps the
                                    // parsed product, which copyToRealmOrUpdate then copies in
                                    // along with the series.
                                    if (stored != null) {
                                        entry.setProduct(stored);
                                    }
                                }
                            }
                        }
                        // Iterating a copy keeps the deletions from disturbing the live result
                        // being walked.
                        for (Series stored : new ArrayList<>(realm.where(Series.class).findAll())) {
                            if (!ids.contains(stored.getId())) {
                                stored.deleteFromRealm();
                            }
                        }
                        realm.copyToRealmOrUpdate(series);
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Series>> call, Throwable t) {
                Util.log("Error obtaining series from server.", t);
            }
        });
    }
}
