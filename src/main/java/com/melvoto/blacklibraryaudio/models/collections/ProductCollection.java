package com.melvoto.blacklibraryaudio.models.collections;

import com.melvoto.blacklibraryaudio.models.MediaMetaData;
import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;
import com.melvoto.blacklibraryaudio.models.Setting;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Product access for the store front, category listings, library and search, plus the per-product
 * downloaded, finished and play state writes. Writes look the product up again by id inside their
 * transaction, so the product passed in may be managed, detached or already deleted.
 */
public class ProductCollection extends BaseCollection<Product> {

    /**
     * Search sections in the order they are shown. A product appears only in the first section it
     * matches.
     */
    private static final String[][] SEARCH_SECTIONS = {
            {"Titles", "title"},
            {"Authors", "author"},
            {"Narrators", "narrator"},
            {"Keywords", "keywords.value"}
    };

    public enum OrderBy {
        Name("title", Sort.ASCENDING, new Product.NameComparator()),
        /**
         * Newest first.
         */
        ReleaseDate("releaseDate", Sort.DESCENDING, new Product.ReleaseDateComparator());

        private final String field;
        private final Sort sort;
        private final Comparator<Product> comparator;

        OrderBy(String field, Sort sort, Comparator<Product> comparator) {
            this.field = field;
            this.sort = sort;
            this.comparator = comparator;
        }
    }

    public ProductCollection() {
        super(Product.class);
    }

    public ProductCollection(boolean attachToRealm) {
        super(Product.class, attachToRealm);
    }

    public RealmResults<Product> getSortedAsync(OrderBy order) {
        return realm.where(Product.class).sort(order.field, order.sort).findAllAsync();
    }

    /**
     * A category of BOTH (or null) and the ALL setting leave that filter off. Results are grouped
     * by category (audio books, then audio dramas) and newest first within each.
     */
    public RealmResults<Product> getFilteredProductsAsync(Setting setting, Product.Category category) {
        RealmQuery<Product> query = realm.where(Product.class);
        if (category != null && category != Product.Category.BOTH) {
            query = query.equalTo("category", category.getId());
        }
        if (setting != null && setting != Setting.ALL) {
            query = query.equalTo("setting", setting.serverName);
        }
        return query.sort(new String[]{"category", "releaseDate"}, new Sort[]{Sort.ASCENDING, Sort.DESCENDING})
                .findAllAsync();
    }

    /**
     * The library holds purchased products and anything downloaded; onDevice narrows it to the
     * downloaded ones. seriesFilter is a series title, null for every series.
     */
    public List<Product> getLibraryProducts(boolean onDevice, boolean hideFinished, OrderBy order, String seriesFilter) {
        RealmQuery<Product> query = realm.where(Product.class);
        if (onDevice) {
            query = query.equalTo("downloaded", true);
        } else {
            query = query.beginGroup()
                    .equalTo("purchased", Product.PurchasedState.PURCHASED.name())
                    .or()
                    .equalTo("downloaded", true)
                    .endGroup();
        }
        if (hideFinished) {
            query = query.equalTo("finished", false);
        }
        if (seriesFilter != null) {
            List<String> ids = getSeriesProductIds(seriesFilter);
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            query = query.in("id", ids.toArray(new String[0]));
        }

        List<Product> products = new ArrayList<>(query.findAll());
        Collections.sort(products, order.comparator);
        return products;
    }

    private List<String> getSeriesProductIds(String seriesTitle) {
        List<String> ids = new ArrayList<>();
        Series series = realm.where(Series.class).equalTo("title", seriesTitle).findFirst();
        if (series != null) {
            for (List<SeriesProduct> seriesProducts : Arrays.asList(series.getAudioBooks(), series.getAudioDramas())) {
                if (seriesProducts == null) continue;
                for (SeriesProduct seriesProduct : seriesProducts) {
                    if (seriesProduct.getProduct() != null) {
                        ids.add(seriesProduct.getProduct().getId());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Case-insensitive substring search over titles, authors, narrators and keywords. Only
     * sections with results are returned, each sorted by title, so no match gives an empty map.
     */
    public LinkedHashMap<String, List<Product>> search(String term) {
        LinkedHashMap<String, List<Product>> sections = new LinkedHashMap<>();
        Set<String> found = new HashSet<>();
        term = term.trim();

        for (String[] section : SEARCH_SECTIONS) {
            List<Product> products = new ArrayList<>();
            for (Product product : realm.where(Product.class).contains(section[1], term, Case.INSENSITIVE).findAll()) {
                if (found.add(product.getId())) {
                    products.add(product);
                }
            }
            if (!products.isEmpty()) {
                Collections.sort(products, new Product.NameComparator());
                sections.put(section[0], products);
            }
        }

        return sections;
    }

    /**
     * Flips the finished flag, which is why the library menu offers "Mark as unfinished" on a
     * finished product. onSuccess runs once the write has committed.
     */
    public void markAsFinished(Product product, Realm.Transaction.OnSuccess onSuccess) {
        final String id = product.getId();
        final boolean finished = !product.getFinished();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Product product = realm.where(Product.class).equalTo("id", id).findFirst();
                if (product != null) {
                    product.setFinished(finished);
                }
            }
        }, onSuccess);
    }

    /**
     * Links the stored metadata with the given file id to the product as its play state. A
     * preview's metadata ("<id>_preview") is not linked, so preview and full product track apart.
     */
    public void setPlayState(Product product, MediaMetaData mediaMetaData, boolean async) {
        final String id = product.getId();
        final String fileId = mediaMetaData.getFileId();
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Product product = realm.where(Product.class).equalTo("id", id).findFirst();
                if (product != null && id.equals(fileId)) {
                    product.setPlayState(realm.where(MediaMetaData.class).equalTo("fileId", fileId).findFirst());
                }
            }
        }, async);
    }

    /**
     * A finished download also links the metadata the downloader saved under the product id, so
     * the library shows progress and chapters before the first playback save.
     */
    public void setAsDownloaded(Product product, final boolean downloaded, boolean async) {
        final String id = product.getId();
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Product product = realm.where(Product.class).equalTo("id", id).findFirst();
                if (product == null) {
                    return;
                }
                product.setDownloaded(downloaded);
                if (downloaded) {
                    product.setPlayState(realm.where(MediaMetaData.class).equalTo("fileId", id).findFirst());
                }
            }
        }, async);
    }

    /**
     * Deletes the product's play state (keyed by the product id) with its chapters and unlinks it.
     * The preview's state is kept.
     */
    public void removeMetaData(Product product, boolean async) {
        final String id = product.getId();
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Product product = realm.where(Product.class).equalTo("id", id).findFirst();
                if (product != null) {
                    product.setPlayState(null);
                }
                MediaMetaData mediaMetaData = realm.where(MediaMetaData.class).equalTo("fileId", id).findFirst();
                if (mediaMetaData != null) {
                    if (mediaMetaData.getChapters() != null) {
                        mediaMetaData.getChapters().deleteAllFromRealm();
                    }
                    mediaMetaData.deleteFromRealm();
                }
            }
        }, async);
    }

}
