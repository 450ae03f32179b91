/*
 * A Gson adapter that turns a JSON array of product id strings into a RealmList of SeriesProduct
 * entries, each linking a Product to its position in the series. Ids are resolved against a
 * ProductCollection opened for the duration of the read.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.util.Log;

import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;

import java.io.IOException;

public class SeriesProductGsonConverter extends TypeAdapter<RealmList<SeriesProduct>> {

    private static final String TAG = "SeriesGsonConverter";

    @Override
    public void write(JsonWriter out, RealmList<SeriesProduct> value) throws IOException {
    }

    @Override
    public RealmList<SeriesProduct> read(JsonReader in) throws IOException {

        // The collection serves only as a lookup and is closed once the whole array has been
        // consumed.
        ProductCollection col = new ProductCollection(false);

        RealmList<SeriesProduct> array = new RealmList<>();
        int idx = 0;
        in.beginArray();

        while (in.hasNext()) {

            String productId = in.nextString();
            // A known id reuses the existing Product. An unknown id gets a new Product carrying
            // only that id.
            Product product = col.get(productId);
            if (product == null) {
                product = new Product();
                product.setId(productId);
                Log.d("SPGC", "idx: " + idx + " id: " + productId + " result: NEW");
            } else {
                Log.d("SPGC", "idx: " + idx + " id: " + productId + " result: FOUND");
            }
            SeriesProduct sp = new SeriesProduct();
            sp.setProduct(product);
            // Order is the zero-based array position, since idx is incremented after use. For
            // example, ["a","b"] gives a order 0 and b order 1.
            sp.setOrder(idx++);
            array.add(sp);
        }

        in.endArray();
        col.close();
        return array;
    }
}
