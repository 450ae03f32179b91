package com.melvoto.blacklibraryaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvoto.blacklibraryaudio.api.ApiManager;
import com.melvoto.blacklibraryaudio.download.AudioDownloaderService;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import productserver.ProductServer;

/**
 * Base of the tests: the product server stand-in on the port the app's api_base_url names,
 * waiting for work that finishes on other threads and then on the main looper, and ending, after
 * each test, the work that test started.
 */
public class TestSupport {

    public static final ProductServer SERVER = new ProductServer(8088, new File("stubs/productserver/data"));

    /** JVM-wide: the server on the port. Each Robolectric sandbox (e.g. a test class with its own @Config) loads its own TestSupport. */
    private static final String LISTENING = "productserver.listening";

    static {
        serve();
    }

    /** Puts this sandbox's SERVER on the port in place of another sandbox's, so markPaid reaches the one answering. */
    public static void serve() {
        Object listening = System.getProperties().get(LISTENING);
        if (listening == SERVER) {
            return;
        }
        try {
            if (listening != null) {
                listening.getClass().getMethod("stop").invoke(listening);
            }
            SERVER.start();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        System.getProperties().put(LISTENING, SERVER);
    }

    private static MediaPlayerService player;
    private static AudioDownloaderService downloader;

    /**
     * Robolectric reuses the sandbox and its main looper for the next test: ends playback, the
     * downloads and the services, then waits until no other thread runs the app's code or its
     * calls to the server, which would otherwise post to the next test's looper.
     */
    @After
    public void endWork() {
        if (player != null) {
            downloader.onStartCommand(new Intent(AudioDownloaderService.CANCEL_ALL), 0, 1);
            downloader.onDestroy();
            player.onDestroy();
            player = null;
        }
        OkHttpClient client = (OkHttpClient) ApiManager.getRestAdapter().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0 && Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey() != Thread.currentThread() && Arrays.toString(t.getValue()).contains("com.melvoto.")));
    }

    /**
     * Does what the Android host does for the app's two services: creates them when bound, hands
     * their binders to bindService, and delivers startService intents to onStartCommand (see
     * waitFor). The device's Wi-Fi address is 127.0.0.1. Call before the app binds them.
     */
    public static void startServices() {
        serve();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (Class<?> singleton : new Class<?>[]{MediaPlayerManager.class, BLDownloadManager.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        player = Robolectric.buildService(MediaPlayerService.class).create().get();
        downloader = Robolectric.buildService(AudioDownloaderService.class).create().get();
        for (Service service : new Service[]{player, downloader}) {
            Intent intent = new Intent(app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, service.getClass()), service.onBind(intent));
        }
    }

    public static MediaPlayerService player() {
        return player;
    }

    public static AudioDownloaderService downloader() {
        return downloader;
    }

    private static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while (player != null && (intent = shadowOf(app).getNextStartedService()) != null) {
            Service target = intent.getComponent().getClassName().equals(MediaPlayerService.class.getName())
                    ? player : downloader;
            target.onStartCommand(intent, 0, 1);
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        serve();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The text of every shown TextView below the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
