/*
 * Static helpers shared across the app: network state checks, debug logging gated by a constant
 * flag, a snackbar with white text, a resource decoder that backs off on out-of-memory, and
 * default shared preferences. Every helper that needs a Context gets it from App.getContext, so
 * they work only once the App object has been constructed.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melvoto.blacklibraryaudio.R;
import com.google.android.material.snackbar.Snackbar;

public class Util {

    private static final String APPLICATION_TAG = "BlackLibraryAudio";
    /**
     * While this is false, both log overloads do nothing; when it is true, messages go to logcat
     * under APPLICATION_TAG.
     */
    private final static boolean verbose = false;

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isUsingWifi() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the active network is examined, so no network or a disconnected one counts as not
        // Wi-Fi.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    public static void log(String message) {
        if (verbose ) {
            Log.d(APPLICATION_TAG, message);
        }
    }

    public static void log(String message, Throwable e) {
        if (verbose ) {
            Log.d(APPLICATION_TAG, message, e);
        }
    }

    public static Snackbar textColoredSnackbar(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View sbView = snackbar.getView();
        // snackbar_text is the id of the Material Snackbar's message view, looked up so its colour
        // can be changed.
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        return snackbar;
    }

    public static Bitmap openResourceWithDownsampling(int resId, boolean argb8888) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding starts at full size, and each OutOfMemoryError doubles inSampleSize (1, 2, 4,
        // 8), each step cutting the pixel count to a quarter. A failure at 8 returns a 1x1 ALPHA_8
        // bitmap instead, so the error never leaves this method.
        options.inSampleSize = 1;
        // RGB_565 uses two bytes per pixel against four for ARGB_8888 and has no alpha channel.
        options.inPreferredConfig = argb8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        while (true) {
            try {
                return BitmapFactory.decodeResource(App.getContext().getResources(), resId, options);
            } catch (OutOfMemoryError oom) {
                options.inSampleSize *= 2;
                if (options.inSampleSize > 8) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                }
            }
        }
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

}
