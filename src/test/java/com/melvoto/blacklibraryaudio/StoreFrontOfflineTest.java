/*
 * Runs the store front with the shared product server stopped for the whole class and restarts it
 * afterwards, so the later test classes still reach it. The test waits for the connection error
 * text. It then checks the no-promotions page, that each row's adapter is empty, and that both
 * "see all" buttons are INVISIBLE.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Job 4's empty states: with the product server unreachable the store front shows its
 * no-promotions page and empty rows without "see all" buttons, and says it cannot connect.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFrontOfflineTest extends TestSupport {

    @BeforeClass
    public static void serverDown() {
        // The server is stopped before any test's app starts, so the start-up sync fails from its
        // first request.
        TestSupport.SERVER.stop();
    }

    @AfterClass
    public static void serverUp() throws IOException {
        TestSupport.SERVER.start();
    }

    @Test
    public void withoutTheServerTheStoreFrontShowsItsEmptyStates() {
        TestSupport.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // Waiting for the error text first means the sync attempt has ended before the rows are
        // checked.
        TestSupport.waitFor(() -> TestSupport.texts(window).contains("There was a problem connecting"));

        assertTrue(TestSupport.texts(window).contains("No promotions right now"));
        for (int row : new int[]{R.id.storefront_audio_drama_recycler, R.id.storefront_audio_books_recycler,
                R.id.storefront_series_recycler}) {
            assertEquals(0, Screens.row(activity, row).getAdapter().getItemCount());
        }
        for (int header : new int[]{R.id.storefront_audio_drama_header, R.id.storefront_audio_book_header}) {
            ViewGroup headerView = activity.findViewById(header);
            assertEquals(View.INVISIBLE, headerView.findViewById(R.id.view_recycler_header_button).getVisibility());
        }
    }
}
