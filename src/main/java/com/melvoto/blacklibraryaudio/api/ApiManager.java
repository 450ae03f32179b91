/*
 * Lazily creates two shared singletons: a Gson with converters for dates, series product lists and
 * string lists, and a Retrofit adapter built on that Gson. Both getters are synchronized on the
 * class, so concurrent first calls still build only one of each. getRestAdapter calls getGson, so
 * the Retrofit converter and direct getGson callers parse JSON alike.
 */
package com.melvoto.blacklibraryaudio.api;

import android.os.Handler;
import android.os.Looper;

import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.RealmString;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.utils.App;
import com.melvoto.blacklibraryaudio.utils.DateGsonConverter;
import com.melvoto.blacklibraryaudio.utils.SeriesProductGsonConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;

import java.io.IOException;
import java.util.Date;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit adapter for the product server, whose base URL is the api_base_url string
 * resource, and the Gson that reads the server's JSON into the models.
 */
public class ApiManager {

    private static Retrofit restAdapter;
    private static Gson gson;

    public static synchronized Retrofit getRestAdapter() {
        // Built once per process, so the base URL read here is used for every later request.
        if (restAdapter == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Callbacks are delivered on the main thread, as Retrofit does on a device.
            restAdapter = new Retrofit.Builder()
                    .baseUrl(App.getContext().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return restAdapter;
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            // nullSafe wraps both list converters, so a JSON null reads as a null list and a null
            // list writes as null without reaching read or write.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateGsonConverter())
                    .registerTypeAdapter(new TypeToken<RealmList<SeriesProduct>>() {}.getType(), new SeriesProductGsonConverter().nullSafe())
                    .registerTypeAdapter(new TypeToken<RealmList<RealmString>>() {}.getType(), new RealmStringListConverter().nullSafe())
                    .create();
        }
        return gson;
    }

    /**
     * Reads a JSON array of strings into RealmString entries, and writes them back the same way.
     */
    private static class RealmStringListConverter extends TypeAdapter<RealmList<RealmString>> {
        @Override
        public void write(JsonWriter out, RealmList<RealmString> value) throws IOException {
            out.beginArray();
            // Each entry's value is written as a plain JSON string, so entries holding x and y
            // become ["x","y"].
            for (RealmString string : value) {
                out.value(string.getValue());
            }
            out.endArray();
        }

        @Override
        public RealmList<RealmString> read(JsonReader in) throws IOException {
            RealmList<RealmString> list = new RealmList<>();
            in.beginArray();
            while (in.hasNext()) {
                RealmString string = new RealmString();
                // nextString fails on any element that is neither a string nor a number, such as
                // an object inside the array, and that aborts parsing of the whole response.
                string.setValue(in.nextString());
                list.add(string);
            }
            in.endArray();
            return list;
        }
    }
}
