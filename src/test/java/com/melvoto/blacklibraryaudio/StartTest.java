package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1: the app starts at its launcher, syncs the products from the server and shows the store
 * front. Also the README's start command, which prints what the window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    /** The server answers before the app's own start-up sync, as it does for a device. */
    @BeforeClass
    public static void startServer() {
        TestSupport.serve();
    }

    @Test
    public void launcherShowsTheStoreFrontWithTheServersProducts() {
        TestSupport.startServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ProductCollection products = new ProductCollection();
        TestSupport.waitFor(() -> !products.get().isEmpty());
        RecyclerView dramas = activity.findViewById(R.id.storefront_audio_drama_recycler);
        TestSupport.waitFor(() -> dramas.getAdapter().getItemCount() > 0);
        String shown = TestSupport.texts(activity.getWindow().getDecorView());
        System.out.println("---- the window shows ----\n" + shown + "-------------------------");
        assertTrue(shown, shown.contains("Audio Dramas"));
    }
}
