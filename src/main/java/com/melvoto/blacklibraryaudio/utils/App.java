/*
 * An Application subclass that sets up process-wide services at startup and exposes the
 * application Context and a phone/tablet flag as statics. The constructor stores the context
 * before onCreate runs, and onCreate relies on it for the Fresco image pipeline. It then
 * initialises Realm, registers notification channels on Oreo and later, installs a default Realm
 * configuration with a schema migration, and starts billing and a product fetch. onTerminate
 * cancels notifications and tears down the media player singleton.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.api.ProductsManagerKt;
import com.melvoto.blacklibraryaudio.billing.Iab;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmFieldType;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

import java.text.ParseException;
import java.util.Date;

public class App extends Application {

    private final static String TAG = "App";

    /**
     * Assigned in the constructor so static helpers such as Util can reach a Context without one
     * being passed in; it is null until the Application object exists.
     */
    private static Context context;

    /**
     * Set only from the is_phone boolean resource, which can differ per resource qualifier; it
     * stays false otherwise.
     */
    private static boolean isPhone;

    public App() {
        context = this;
    }

    /**
     * Realm schema versions: 0 is the initial schema and 1 is the one where Product.releaseDate
     * holds a Date. The configuration below targets version 1.
     */
    private static final int REALM_SCHEMA_VERSION_1_0 = 0;
    private static final int REALM_SCHEMA_VERSION_1_0_2 = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        // Downsampling lets Fresco decode large images at a reduced size instead of full
        // resolution.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(App.getContext())
                .setDownsampleEnabled(true)
                .build();
        Fresco.initialize(App.getContext(), config);
        // Realm.init has to run before the RealmConfiguration is built and set as default further
        // down.
        Realm.init(this);
        if (getResources().getBoolean(R.bool.is_phone)) {
            isPhone = true;
        }

        // Notification channels exist only from Android O; on earlier versions notifications are
        // posted without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupPlaybackChannels();
            setupDownloadChannels();
        }

        // Allow schema migration
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .schemaVersion(REALM_SCHEMA_VERSION_1_0_2)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        // Only the step from 0 to 1 is handled; any other version pair leaves the
                        // schema unchanged.
                        if (oldVersion == REALM_SCHEMA_VERSION_1_0 && newVersion == REALM_SCHEMA_VERSION_1_0_2) {
                            RealmObjectSchema schema = realm.getSchema().get("Product");
                            // The type check means the conversion runs only while releaseDate is
                            // still a string, and is skipped if it is already a Date.
                            if (schema.getFieldType("releaseDate") == RealmFieldType.STRING) {
                                // A field's type cannot be changed in place, so a Date field is
                                // added and filled from each string, then the string field is
                                // dropped and the new field takes its name. A string in
                                // RELEASE_DATE_FORMAT ends up as the parsed Date under
                                // releaseDate.
                                schema
                                        .addField("tempDate", Date.class)
                                        .transform(new RealmObjectSchema.Function() {
                                            @Override
                                            public void apply(DynamicRealmObject obj) {
                                                String releaseDate = obj.get("releaseDate");
                                                try {
                                                    // A string that fails to parse leaves tempDate unset
                                                    // for that object and prints the stack trace; the
                                                    // migration continues with the next object.
                                                    obj.set("tempDate", DateGsonConverter.RELEASE_DATE_FORMAT.parse(releaseDate));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .removeField("releaseDate")
                                        .renameField("tempDate", "releaseDate");
                            }
                        }
                    }
                })
                .build();
        Realm.setDefaultConfiguration(realmConfig);

        Iab.setupBilling();
        ProductsManagerKt.getLiveProducts(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupPlaybackChannels() {
        // Notifications posted elsewhere must use this same "playback" channel id to be grouped
        // here; low importance means no sound.
        NotificationChannel channel = new NotificationChannel(
                "playback",
                "Playback",
                NotificationManager.IMPORTANCE_LOW);
        // Public lockscreen visibility shows the full notification content on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupDownloadChannels() {
        NotificationChannel channel = new NotificationChannel(
                "download",
                "Download",
                NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears every notification this app has posted before the shared media player instance is
        // released.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        MediaPlayerManager.destroyInstance();
    }

    public static boolean isPhone() {
        return isPhone;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it logs the error string and
     * shows the system resolution dialog on the given activity, using request code 1.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (availability != ConnectionResult.SUCCESS) {
            Log.e(TAG, GoogleApiAvailability.getInstance().getErrorString(availability));
            GoogleApiAvailability.getInstance().getErrorDialog(activity, availability, 1).show();
            return false;
        }

        Log.i(TAG, GoogleApiAvailability.getInstance().getErrorString(availability));
        return true;
    }
}
