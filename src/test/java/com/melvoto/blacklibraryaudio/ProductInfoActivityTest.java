/*
 * Opens the newest audio drama, ad-005, from the store front's first drama row and checks the text
 * its details screen shows. Author and narrator are read from the selected views of their
 * spinners. It then registers a 30 s media source for the product's preview URI with
 * ShadowMediaPlayer and taps the preview button. Finally it waits on MediaPlayerManager for the
 * preview to play and then stop while the button's label flips.
 */
package com.melvoto.blacklibraryaudio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.ui.WorkableButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 6: a product's details opened from a store front row, its price label while billing is
 * unavailable, and its preview played through MediaPlayerManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductInfoActivityTest extends Screens {

    private static String text(ProductInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String spinnerText(ProductInfoActivity activity, int id) {
        Spinner spinner = activity.findViewById(id);
        // The text sits in spinner_item_text inside the spinner's selected item view.
        return ((TextView) spinner.getSelectedView().findViewById(R.id.spinner_item_text)).getText().toString();
    }

    @Test
    public void showsTheProductAndPlaysItsPreview() {
        MainActivity store = openStoreFront();
        RecyclerView dramas = store.findViewById(R.id.storefront_audio_drama_recycler);
        dramas.getChildAt(0).performClick();
        ProductInfoActivity info = follow(store, ProductInfoActivity.class);

        assertEquals("Harrowfield", info.getTitle().toString());
        // The header image's transition name is the product id, the same value Screens.shownIds
        // reads from list covers.
        assertEquals("ad-005", info.findViewById(R.id.dialog_product_listing_header_image).getTransitionName());
        assertEquals("The fields of Harrowfield are sown each year with the dead.", text(info, R.id.dialog_product_listing_about));
        assertEquals("Jonah Vell", spinnerText(info, R.id.dialog_product_listing_author_spinner));
        assertEquals("Wren Olsson", spinnerText(info, R.id.dialog_product_listing_narrator_spinner));
        assertEquals("1 hour 20 mins", text(info, R.id.dialog_product_listing_length));
        assertEquals("Audio Drama", text(info, R.id.dialog_product_listing_type));
        WorkableButton price = info.findViewById(R.id.dialog_product_listing_price);
        assertEquals("Loading", price.getText().toString());

        String preview = new ProductCollection().get("ad-005").getPreview();
        // The shadow player prepares only sources it has MediaInfo for, so the preview URI is
        // registered with a 30_000 ms duration before the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info, Uri.parse(preview)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        WorkableButton previewButton = info.findViewById(R.id.dialog_product_listing_preview);
        assertEquals("Preview", previewButton.getText().toString());
        previewButton.performClick();
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        // The wait ends once the manager reports the preview playing under the id ad-005_preview.
        TestSupport.waitFor(() -> manager.isPlaying("ad-005_preview"));
        TestSupport.waitFor(() -> "Stop".contentEquals(previewButton.getText()));
        previewButton.performClick();
        // The second tap stops the player and puts the label back.
        TestSupport.waitFor(() -> !manager.isPlaying() && "Preview".contentEquals(previewButton.getText()));
    }
}
