/*
 * Shows a grid of products, either a fixed list of ids passed in the launch intent or a query
 * narrowed by a category and by a setting filter picked from the options menu. The static
 * getIntent builders fill the extras that onCreate reads into category and productIds. onCreate
 * then sets the subtitle, the description header and the grid adapter. applyFilter runs on every
 * onResume and on each filter pick, and it swaps the asynchronous Realm result and its change
 * listener. onChange pushes each delivered result into the adapter, and tapping a product opens
 * its detail screen.
 */
package com.melvoto.blacklibraryaudio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvoto.blacklibraryaudio.adapters.AudioCollectionAdapter;
import com.melvoto.blacklibraryaudio.adapters.ProductListAdapter;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.RealmString;
import com.melvoto.blacklibraryaudio.models.Setting;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;
import com.google.android.gms.cast.framework.CastButtonFactory;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ProductCategoryActivity extends AppCompatActivity
		implements
			AudioCollectionAdapter.OnProductItemActionListener,
			RealmChangeListener<RealmResults<Product>> {

	private static final String EXTRA_CATEGORY = "category";
	/**
	 * Holds the product ids as an ArrayList<String>, because Intent can carry that list but not
	 * Realm objects.
	 */
	private static final String EXTRA_PRODUCTS = "products";

	/**
	 * Starts as Setting.ALL in the constructor and is replaced by menu picks. It is ignored while
	 * productIds is non-empty, since applyFilter then queries by id.
	 */
	private Setting setting;
	private Product.Category category;
	/**
	 * The live result currently being listened to. applyFilter removes the listener from the old
	 * result before replacing it, so only the latest query feeds onChange.
	 */
	private RealmResults<Product> productResults;
	private ArrayList<String> productIds;

	@BindView(R.id.header_product_listing_summary) TextView descriptions;
	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.recycler) RecyclerView recyclerView;
	/**
	 * Span count of the grid, read from resources so it can differ per configuration.
	 */
	@BindInt(R.integer.recycler_column_count) int columnCount;
	private ProductListAdapter adapter;

	public ProductCategoryActivity(){
		super();
		setting = Setting.ALL;
	}

	/**
	 * The category travels as a Serializable extra. A null category makes onCreate hide the
	 * description and clear the subtitle.
	 */
	public static Intent getIntent(Context context, Product.Category category) {
		Intent intent = new Intent(context, ProductCategoryActivity.class);
		intent.putExtra(EXTRA_CATEGORY, category);
		return intent;
	}

	/**
	 * Forces the category to BOTH, so no subtitle shows, and flattens each RealmString to its
	 * value. For example, two RealmStrings become a two-element ArrayList<String>.
	 */
	public static Intent getIntent(Context context, List<RealmString> products) {

		Intent intent = getIntent(context, Product.Category.BOTH);

		ArrayList<String> stringList = new ArrayList<>();
		for (RealmString string : products) {
			stringList.add(string.getValue());
		}

		intent.putExtra(EXTRA_PRODUCTS, stringList);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_category);
		ButterKnife.bind(this);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// With no launch intent there are no extras to read, so the screen closes before any setup
		// that depends on them.
		if (getIntent() == null) {
			finish();
			return;
		}
		category = (Product.Category) getIntent().getSerializableExtra(EXTRA_CATEGORY);
		productIds = getIntent().getStringArrayListExtra(EXTRA_PRODUCTS);

		GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
		// Products take one span each, so with three columns three products fill a row while a
		// header takes all three.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Header and message rows take the full row width
				switch (recyclerView.getAdapter().getItemViewType(position)) {
					case AudioCollectionAdapter.VIEW_TYPE_HEADER:
					case AudioCollectionAdapter.VIEW_TYPE_MESSAGE:
						return layoutManager.getSpanCount();
					default:
						return 1;
				}
			}
		});
		setTitle(R.string.title_Product_Listing);
		// BOTH and null both mean no single category, so the subtitle is cleared. Otherwise it
		// shows the plural name.
		getSupportActionBar().setSubtitle(
				category == null || category == Product.Category.BOTH
						? null
						: category.getPluralName());

		// The description is only set when there is no id list. AUDIO_BOOK and AUDIO_DRAMA get
		// their own text, and BOTH, other values and null hide the header.
		if (productIds == null || productIds.isEmpty()) {
			if (category == null) {
				descriptions.setVisibility(View.GONE);
			} else {
				switch (category) {
					case AUDIO_BOOK:
						descriptions.setText(R.string.desc_audio_books);
						break;
					case AUDIO_DRAMA:
						descriptions.setText(R.string.desc_audio_dramas);
						break;
					default:
						descriptions.setVisibility(View.GONE);
				}
			}
		}

		// The adapter receives rows only through onChange, after the query started in onResume
		// delivers.
		adapter = new ProductListAdapter(category, this);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cast, menu);
		getMenuInflater().inflate(R.menu.product_category, menu);
		CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each filter item stores its setting and reruns the query. Any other item goes to the
		// superclass.
		switch(item.getItemId()) {
			case R.id.filter_all:
				setting = Setting.ALL;
				applyFilter();
				return true;
			case R.id.filter_40k:
				setting = Setting.WH_40K;
				applyFilter();
				return true;
			case R.id.filter_aos:
				setting = Setting.WH_AGE_OF_SIGMAR;
				applyFilter();
				return true;
			case R.id.filter_horus_heresy:
				setting = Setting.HORUS_HERESY;
				applyFilter();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running the query here instead of in onCreate rebuilds the results each time the screen
		// returns to the foreground.
		applyFilter();
	}

	private void applyFilter() {
		if (productResults != null) productResults.removeChangeListener(this);
		// A non-empty id list takes priority over setting and category. toArray fills the presized
		// array, so 3 ids give a String[3].
		if (productIds != null && !productIds.isEmpty()) {
			String[] products = new String[productIds.size()];
			products = productIds.toArray(products);
			productResults = new ProductCollection().getAsync(products);
		} else {
			productResults = new ProductCollection().getFilteredProductsAsync(setting, category);
		}
		// Realm calls onChange when the async query first loads and again whenever matching data
		// changes.
		productResults.addChangeListener(this);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Detaching here stops onChange calls into a destroyed activity.
		if (productResults != null) productResults.removeChangeListener(this);
	}

	@Override
	public void onProductMenuItemClicked(Product product, MenuItem item) {
	}

	@Override
	public void onProductItemClicked(Product product, ImageView imageView) {
		// Only the id is passed, and the detail screen loads the product itself.
		startActivity(ProductInfoActivity.getIntent(this, product.getId()));
	}

	@Override
	public void onChange(RealmResults<Product> realmResults) {
		// Each delivered result replaces the adapter's data as a whole.
		adapter.setData(realmResults);
	}
}
