/*
 * Shows one product's detail page and drives its main button through purchase, download, play and
 * cancel, plus a separate preview button. onCreate loads the product using the id extra and
 * listens to it in Realm. Realm changes, media state changes, download callbacks and cancels all
 * lead to refreshUi, which rebuilds the whole screen from the product and the shared
 * MediaPlayerManager and BLDownloadManager state. As a Priceable the activity is handed to Iab,
 * exposes the cached productIdentifier, and updates the price label in setPurchaseState. Media
 * listening lasts from onResume to onPause, and the Realm listener lasts from onCreate to
 * onDestroy.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import butterknife.BindBool;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.api.PreviewPlaySource;
import com.melvoto.blacklibraryaudio.api.ProductPlaySource;
import com.melvoto.blacklibraryaudio.billing.Iab;
import com.melvoto.blacklibraryaudio.billing.Priceable;
import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.media.MediaPlayerManager;
import com.melvoto.blacklibraryaudio.media.MediaState;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.melvoto.blacklibraryaudio.ui.WorkableButton;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import io.realm.RealmChangeListener;

public class ProductInfoActivity extends AppCompatActivity
		implements
			RealmChangeListener<Product>,
			MediaPlayerManager.OnMediaStateChangedListener,
			BLDownloadManager.OnAudioDownloadedListener, Priceable {

	private static final String TAG = ProductInfoActivity.class.getSimpleName();
	/**
	 * Extra key whose value is the product id string, not a Product.
	 */
	private static final String KEY_PRODUCT = "keyProduct";

	private Product product;

	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.dialog_product_listing_header_image) SimpleDraweeView coverImage;
	@BindView(R.id.dialog_product_listing_price) WorkableButton price;
	@BindView(R.id.dialog_product_listing_preview) WorkableButton preview;
	@BindView(R.id.dialog_product_listing_header_progress) ProgressBar progressBar;
	@BindView(R.id.dialog_product_listing_scrollview) NestedScrollView scrollView;
	@BindView(R.id.dialog_product_listing_about) TextView about;
	@BindView(R.id.dialog_product_listing_read_because) TextView readBecause;
	@BindView(R.id.dialog_product_listing_author_spinner) Spinner authorSpinner;
	@BindView(R.id.dialog_product_listing_narrator_spinner) Spinner narratorSpinner;
	@BindView(R.id.dialog_product_listing_length) TextView length;
	@BindView(R.id.dialog_product_listing_type) TextView type;
	@BindBool(R.bool.use_parallax) boolean isLandscape;
	/**
	 * Copied from the product on each refreshUi and returned by getProductIdentifier. It stays
	 * null until the first refresh with a real product.
	 */
	private String productIdentifier;
	/**
	 * Kept so the next refreshUi can remove this listener before adding a new one.
	 */
	private ViewTreeObserver.OnScrollChangedListener parallaxListener;

	/**
	 * Delegates to the id overload, so both builders produce the same extra.
	 */
	public static Intent getIntent(Context context, Product product) {
		return getIntent(context, product.getId());
	}

	public static Intent getIntent(Context context, String item) {
		Intent intent = new Intent(context, ProductInfoActivity.class);
		intent.putExtra(KEY_PRODUCT, item);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_info);

		// Obtains the shared Cast context before onCreateOptionsMenu sets up the media route
		// button.
		CastContext.getSharedInstance(this);

		ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String item = getIntent().getStringExtra(KEY_PRODUCT);

		// The result is used at once to add a listener. refreshUi closes the screen if the product
		// is a placeholder.
		product = new ProductCollection().get(item);
		product.addChangeListener(this);

		// Fills the screen immediately instead of waiting for a first Realm change.
		refreshProductData(product);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cast, menu);
		CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MediaPlayerManager.getInstance().registerMediaStateChangeListener(this);
		// This product's download events then arrive through onProgressUpdate,
		// onDownloadStateUpdated, onAudioDownloaded and onCancellingCompleted.
		BLDownloadManager.registerProgressListenerForProduct(product, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, playback changes do not trigger refreshUi; onResume registers again.
		MediaPlayerManager.getInstance().unregisterMediaStateChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		product.removeChangeListener(this);
	}

	public void refreshProductData(Product product) {
		refreshUi(product);
	}

	private void refreshUi(Product product) {
		// A null or placeholder product closes the screen with a toast, and nothing below runs.
		if (product == null || product.isPlaceholder()) {
			finish();
			Toast.makeText(this, "Couldn't find product", Toast.LENGTH_SHORT).show();
			return;
		}

		productIdentifier = product.getProductIdentifier();

		setTitle(product.getTitle());

		// setTransitionName exists only from Lollipop, so older devices skip naming the cover.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			coverImage.setTransitionName(product.getId());
		}
		coverImage.setImageURI(product.getCoverLarge());
		// An aspect ratio of 1 keeps the cover square.
		coverImage.setAspectRatio(1f);

		// productIdentifier is set above before this call, so getProductIdentifier already returns
		// the current product's identifier.
		Iab.priceItem(this);

		// refreshUi reruns, so the listener it added last time is replaced.
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(parallaxListener);
		parallaxListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// This field is bound from R.bool.use_parallax, and only when it is true the cover
				// moves.
				if (!isLandscape) {
					return;
				}
				int scroll = scrollView.getScrollY();
				// The cover moves by half the scroll distance, so scrolling 300 shifts it 150.
				// Integer division drops odd halves, and max clamps a negative scroll to 0.
				coverImage.setTranslationY(Math.max(scroll / 2, 0));
			}
		};
		scrollView.getViewTreeObserver().addOnScrollChangedListener(parallaxListener);

		about.setText(product.getAboutThisBook());
		readBecause.setText(product.getListenToItBecause());
		setupSpinnerNamesExpanded(authorSpinner, R.drawable.ic_mode_edit, product.getAuthors());
		setupSpinnerNamesExpanded(narratorSpinner, R.drawable.ic_record_voice_over, product.getNarrators());
		length.setText(product.getLengthFormatted());
		type.setText(product.getCategory().getName());

		// isPlaying is true only when the player is playing and its current item's id equals this
		// product's id.
		BLDownloadManager.DownloadState downloadState = BLDownloadManager.getDownloadState(product);
		boolean isPlaying = false;
		MediaPlayerManager instance = MediaPlayerManager.getInstance();
		if (instance.isPlaying()) {
			String currentId = instance.getCurrentItem().getId();
			isPlaying = product.getId().equals(currentId);
		}

		// While downloading or preparing, the button shows its working state and the bar is
		// visible. The bar is indeterminate only in PREPARING.
		if (downloadState == BLDownloadManager.DownloadState.DOWNLOADING
				|| downloadState == BLDownloadManager.DownloadState.PREPARING) {
			price.setWorking(true);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(downloadState == BLDownloadManager.DownloadState.PREPARING);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			price.setWorking(false);
			// An openable product shows Listen or Stop, and a purchased one that cannot be opened
			// shows Download. An unpurchased one keeps its current text and shows Loading only
			// while that text is empty, so a price set by setPurchaseState is not overwritten.
			if (product.canBeOpened()) {
				price.setText(isPlaying ? "Stop" : "Listen");
			} else {
				if (product.getPurchased() == Product.PurchasedState.PURCHASED) {
					price.setText("Download");
				} else {
					if (TextUtils.isEmpty(price.getText())) {
						price.setText("Loading");
					}
				}
			}
		}

		// The preview button compares the current item with getPreviewId: Stop while the preview
		// plays, working while it prepares, and the default label otherwise.
		MediaState state = instance.getState();
		if (state == MediaState.MEDIA_PLAYING && instance.getCurrentItem().getId().equals(product.getPreviewId())) {
			preview.setText(R.string.media_Stop);
			preview.setWorking(false);
		} else if (state == MediaState.MEDIA_PREPARING && instance.getCurrentItem().getId().equals(product.getPreviewId())) {
			preview.setWorking(true);
		} else {
			preview.setText(R.string.dialog_product_listing_preview);
			preview.setWorking(false);
		}
	}

	private void setupSpinnerNamesExpanded(Spinner spinner, int drawable, String[] names) {
		// Each spinner gets a new adapter, so a refresh replaces the old names instead of adding
		// to them.
		SpinnerAdapter adapter = new SpinnerAdapter(spinner.getContext(), R.layout.view_spinner_item, drawable, names);
		spinner.setAdapter(adapter);
	}

	@Override public void onChange(Product object) {
		refreshProductData(object);
	}

	@OnClick(R.id.dialog_product_listing_price)
	void priceClicked() {
		// The working state is set during a download and during the purchase flow, and in either
		// case a tap opens the cancel dialog instead of the other branches.
		if (price.isWorking()) {
			cancelClicked();
		} else if (product.getPurchased() == Product.PurchasedState.PURCHASED) {
			if (product.isDownloaded()) {
				// A downloaded purchase toggles playback of the full product.
				ProductPlaySource playSource = new ProductPlaySource(product);
				MediaPlayerManager.getInstance().toggle(playSource);
			} else {
				// Wifi Only passes true and Mobile & Wifi passes false to downloadAndSaveItem.
				// Cancel just closes the dialog.
				new AlertDialog.Builder(this)
						.setTitle("Download " + product.getTitle())
						.setMessage("Downloads of Audio Books and Dramas are large, and best downloaded over wifi.")
						.setPositiveButton("Wifi Only", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								price.setWorking(true);
								BLDownloadManager.downloadAndSaveItem(product, true, ProductInfoActivity.this);
							}
						}).setNegativeButton("Mobile & Wifi", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								price.setWorking(true);
								BLDownloadManager.downloadAndSaveItem(product, false, ProductInfoActivity.this);
							}
						}).setNeutralButton("Cancel", null)
						.show();
			}
		} else {
			// Billing is set up before the purchase flow starts. The button stays working until a
			// refresh that finds no active download resets it.
			price.setWorking(true);
			Iab.setupBilling();
			Iab.beginProductPurchaseFlow(this, product.getProductIdentifier());
		}
	}

	private void cancelClicked() {
		new AlertDialog.Builder(price.getContext())
				.setTitle("Cancel download of " + product.getTitle())
				.setMessage("Are you sure you want to cancel the download of " + product.getTitle())
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BLDownloadManager.cancelDownload(product);
						// Refreshes at once after cancelDownload. onCancellingCompleted refreshes
						// again when the manager reports completion.
						refreshUi(product);
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	@OnClick(R.id.dialog_product_listing_preview)
	void previewClicked() {
		MediaPlayerManager instance = MediaPlayerManager.getInstance();
		// If the preview id is playing, it stops. If the preview source's own id is playing, it
		// pauses. Otherwise the button shows working and playback starts, and onMediaStateChanged
		// later resets the label.
		if (instance.isPlaying(product.getPreviewId())) {
			instance.stop();
		} else {
			PreviewPlaySource playSource = new PreviewPlaySource(product);
			if (instance.isPlaying(playSource.getId())) {
				instance.pause();
			} else {
				preview.setWorking(true);
				instance.play(playSource);
			}
		}
	}

	@Override public void onMediaStateChanged(MediaState mediaState) {
		// Any media state change rebuilds the whole screen, including both button labels.
		refreshUi(product);
	}

	@Override public void onAudioDownloaded(Product newProduct, boolean fileMissing) {
		// The bar is hidden after refreshUi, whatever state refreshUi chose for it.
		refreshUi(newProduct);
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override public void onProgressUpdate(Product product, long progress, long total) {
		// An unknown size (-1) or a finished count shows an indeterminate bar. Otherwise total
		// becomes the maximum, so progress 5000 of total 20000 fills a quarter.
		if (total == -1 || progress == -1 || progress == total) {
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax((int) total);
			setProgressBar((int) progress);
		}
	}

	private void setProgressBar(int progress) {
		// Animated setProgress exists only from API 24 (N).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			progressBar.setProgress(progress, true);
		} else {
			progressBar.setProgress(progress);
		}
	}

	@Override public void onDownloadStateUpdated(Product product, BLDownloadManager.DownloadState downloadState) {
		// Same visibility rule as refreshUi, but the price button is left untouched.
		progressBar.setVisibility(downloadState == BLDownloadManager.DownloadState.DOWNLOADING
				|| downloadState == BLDownloadManager.DownloadState.PREPARING
				? View.VISIBLE
				: View.INVISIBLE);
		progressBar.setIndeterminate(downloadState == BLDownloadManager.DownloadState.PREPARING);
	}

	@Override public void onCancellingCompleted(Product product) {
		refreshUi(product);
	}

	@Override public void setPurchaseState(Product.PurchasedState state, String productIdentifier) {
		// When the product cannot be opened yet, the label comes from the product for the reported
		// state. Otherwise refreshUi runs, so Listen or Stop replaces any price.
		if (!product.canBeOpened()) {
			price.setText(product.getUnpurchasedButtonLabel(state, productIdentifier));
		} else {
			refreshUi(product);
		}
	}

	/**
	 * Returns the identifier cached by the last refreshUi, not one read fresh from product.
	 */
	@Override public String getProductIdentifier() {
		return productIdentifier;
	}
}
