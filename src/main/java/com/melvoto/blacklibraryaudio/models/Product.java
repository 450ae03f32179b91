/*
 * A catalog item stored in Realm, filled from an API product, with in-memory download state
 * alongside. Category and purchase state are kept as strings and turned back into enums on each
 * read. Author and narrator are comma-separated strings that are split on demand. The API
 * constructor copies the catalog fields and links keywords to RealmString rows in the given Realm,
 * creating any that are missing. updateFromRealmProduct then carries the user's own state over
 * from a stored copy. The nested comparators sort lists by title, by release date with the newest
 * first, or by category name and then by date.
 */
package com.melvoto.blacklibraryaudio.models;

import android.text.TextUtils;

import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Product extends RealmObject implements Identifiable {
    /**
     * The split does no trimming, so an author value of "A, B" gives "A" and " B", with the
     * leading space kept.
     */
    private static final String STRING_DELIMITER = ",";

    /**
     * Gson fills this field from the JSON key "_id"; the same value is the Realm primary key.
     */
    @SerializedName("_id")
    @PrimaryKey
    private String id;

    private String productIdentifier;
    private String category;
    private String title;

    // comma-separated list of names
    private String author;

    // comma-separated list of names
    private String narrator;
    private int length;
    private Date releaseDate;
    private String aboutThisBook;
    private String listenToItBecause;
    private String setting;
    private String coverSmall;
    private String coverLarge;
    private String preview;
    /**
     * Keyword rows are shared across products and are not owned by this one.
     */
    private RealmList<RealmString> keywords;
    private boolean downloaded;

    @Ignore
    private BLDownloadManager.DownloadState downloadState;

    @Ignore
    private long downloadProgress;

    @Ignore
    private long downloadSize;

    /**
     * Holds a PurchasedState name; getPurchased reads a null or empty value as UNKNOWN.
     */
    protected String purchased;
    protected boolean finished;

    protected long purchaseTime;
    private MediaMetaData playState;

    /**
     * Requires a Realm in which writes are allowed, because missing keywords are created through
     * createObject, and product.getKeywords() must not be null or the loop throws.
     */
    public Product(APIProduct product, Realm realm) {
        purchased = PurchasedState.UNKNOWN.name();
        purchaseTime = 0;
        downloadState = BLDownloadManager.DownloadState.NOT_DOWNLOADED;
        downloadProgress = 0;
        downloadSize = 0;

        setId(product.getId());
        setProductIdentifier(product.getProductIdentifier());
        // Category, author and narrator are assigned straight to the fields, so the API's category
        // string is stored as given, without going through the enum-based setter.
        category = product.getCategory();
        setTitle(product.getTitle());
        author = product.getAuthor();
        narrator = product.getNarrator();
        setLength(product.getLength());
        setAboutThisBook(product.getAboutThisBook());
        setListenToItBecause(product.getListenToItBecause());
        setSetting(product.getSetting());
        setCoverSmall(product.getCoverSmall());
        setCoverLarge(product.getCoverLarge());
        setPreview(product.getPreview());
        setReleaseDate(product.getReleaseDate());

        // reuse stored keyword objects where they already exist
        setKeywords(new RealmList<RealmString>());
        for (String keyword : product.getKeywords()) {
            // The first stored row with the same text is reused, so a keyword shared by many
            // products is kept as a single row.
            RealmString existing = realm.where(RealmString.class).equalTo("value", keyword).findFirst();
            if (existing == null) {
                existing = realm.createObject(RealmString.class);
                existing.setValue(keyword);
            }
            getKeywords().add(existing);
        }
    }

    /**
     * Sets the same defaults as the API constructor.
     */
    public Product() {
        purchased = PurchasedState.UNKNOWN.name();
        purchaseTime = 0;
        downloadState = BLDownloadManager.DownloadState.NOT_DOWNLOADED;
        downloadProgress = 0;
        downloadSize = 0;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getProductIdentifier() {
        return productIdentifier;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public void setCategory(Category category) {
        // Stores the enum's id string, and null clears the value.
        this.category = category == null ? null : category.getId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setAboutThisBook(String aboutThisBook) {
        this.aboutThisBook = aboutThisBook;
    }

    public void setListenToItBecause(String listenToItBecause) {
        this.listenToItBecause = listenToItBecause;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setCoverSmall(String coverSmall) {
        this.coverSmall = coverSmall;
    }

    public void setCoverLarge(String coverLarge) {
        this.coverLarge = coverLarge;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setKeywords(RealmList<RealmString> keywords) {
        this.keywords = keywords;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setPlayState(MediaMetaData playState) {
        this.playState = playState;
    }

    public boolean getFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Keeps this object's catalog fields and takes the user-specific ones from product:
     * downloaded, finished, purchase state, purchase time, and the same MediaMetaData object
     * rather than a copy. The download fields are left as they are.
     */
    public void updateFromRealmProduct(Product product) {
        setDownloaded(product.isDownloaded());
        setFinished(product.getFinished());
        setPurchased(product.getPurchased());
        setPurchaseTime(product.getPurchaseTime());
        setPlayState(product.getPlayState());
    }

    public BLDownloadManager.DownloadState getDownloadState() {
        return downloadState;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    private String getAuthor() {
        return author;
    }

    private String getNarrator() {
        return narrator;
    }

    private int getLength() {
        return length;
    }

    public Category getCategory() {
        // A null value stays null, and an id that matches no constant becomes BOTH through fromId.
        return category == null ? null : Category.fromId(category);
    }

    public String getTitle() {
        return title;
    }

    public String[] getNarrators() {
        // An empty or null value gives an empty array instead of an array holding one empty
        // string.
        return TextUtils.isEmpty(narrator) ? new String[0] : narrator.split(STRING_DELIMITER);
    }

    public String[] getAuthors() {
        return TextUtils.isEmpty(author) ? new String[0] : author.split(STRING_DELIMITER);
    }

    /**
     * The length is taken as minutes. For example, 1505 gives 1 day (1440), with 65 left over,
     * which is 1 hour and 5 minutes: "1 day 1 hour 5 mins". A length of 0 gives an empty string,
     * and 120 gives "2 hours " with a trailing space.
     */
    public String getLengthFormatted() {
        int days = length / (24 * 60);
        int remainder = length % (24 * 60);
        int hours = remainder / 60;
        int minutes = remainder % 60;
        String formatted = "";

        if (days > 0) {
            formatted += days + (days == 1 ? " day " : " days ");
        }
        if (hours > 0) {
            formatted += hours + (hours == 1 ? " hour " : " hours ");
        }
        if (minutes > 0) {
            formatted += minutes + (minutes == 1 ? " min" : " mins");
        }

        return formatted;
    }

    public String getAboutThisBook() {
        return aboutThisBook;
    }

    public String getListenToItBecause() {
        return listenToItBecause;
    }

    public String getSetting() {
        return setting;
    }

    public String getCoverSmall() {
        return coverSmall;
    }

    public String getCoverLarge() {
        return coverLarge;
    }

    public String getPreview() {
        return preview;
    }

    public RealmList<RealmString> getKeywords() {
        return keywords;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    /**
     * The label is chosen from the argument, not from this object's stored purchase state. A
     * NOT_PURCHASED item shows its price, or "Loading" while the price is empty.
     */
    public String getUnpurchasedButtonLabel(PurchasedState purchased, String price) {
        String label;
        switch (purchased) {
            case PURCHASED:
                label = "Download";
                break;
            case NOT_PURCHASED:
                label = TextUtils.isEmpty(price) ? "Loading" : price;
                break;
            case UNKNOWN:
                label = "Loading";
                break;
            case NOT_YET_AVAILABLE:
                label = "Coming soon";
                break;

            default:
                label = "(Error)";
        }

        return label;
    }

    @Override
    public boolean equals(Object o) {
        // Equality also compares the @Ignore download fields. Two objects with the same stored
        // data but different in-memory progress are therefore unequal. Length is compared by its
        // formatted text.
        if (this == o) return true;
        if (!(o instanceof Product)) return false;

        Product product = (Product) o;

        if (!getLengthFormatted().equals(product.getLengthFormatted())) return false;
        if (isDownloaded() != product.isDownloaded()) return false;
        if (getFinished() != product.getFinished()) return false;
        if (getPurchaseTime() != product.getPurchaseTime()) return false;
        // Both equals and hashCode expect a non-null id.
        if (!getId().equals(product.getId())) return false;
        if (getProductIdentifier() != null ? !getProductIdentifier().equals(product.getProductIdentifier()) : product.getProductIdentifier() != null) return false;
        if (getCategory() != null ? !getCategory().equals(product.getCategory()) : product.getCategory() != null) return false;
        if (!getTitle().equals(product.getTitle())) return false;
        if (!Arrays.equals(getAuthors(), product.getAuthors())) return false;
        if (!Arrays.equals(getNarrators(), product.getNarrators())) return false;
        if (!getAboutThisBook().equals(product.getAboutThisBook())) return false;
        if (!getListenToItBecause().equals(product.getListenToItBecause())) return false;
        if (!getSetting().equals(product.getSetting())) return false;
        if (!getCoverSmall().equals(product.getCoverSmall())) return false;
        if (!getCoverLarge().equals(product.getCoverLarge())) return false;
        if (!getPreview().equals(product.getPreview())) return false;
        if (!getKeywords().equals(product.getKeywords())) return false;
        if (!getReleaseDate().equals(product.getReleaseDate())) return false;
        if (getPurchased() != null ? !getPurchased().equals(product.getPurchased()) : product.getPurchased() != null)
            return false;
        if (getPlayState() != null ? !getPlayState().equals(product.getPlayState()) : product.getPlayState() != null)
            return false;
        if (getDownloadProgress() != product.getDownloadProgress()) return false;
        if (getDownloadSize() != product.getDownloadSize()) return false;
        return getDownloadState() == product.getDownloadState();
    }

    @Override
    public int hashCode() {
        int result = getId().hashCode();
        result = 31 * result + (getProductIdentifier() != null ? getProductIdentifier().hashCode() : 0);
        result = 31 * result + (getCategory() != null ? getCategory().hashCode() : 0);
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + Arrays.hashCode(getAuthors());
        result = 31 * result + Arrays.hashCode(getNarrators());
        result = 31 * result + (getLengthFormatted() != null ? getLengthFormatted().hashCode() : 0);
        result = 31 * result + (getAboutThisBook() != null ? getAboutThisBook().hashCode() : 0);
        result = 31 * result + (getListenToItBecause() != null ? getListenToItBecause().hashCode() : 0);
        result = 31 * result + (getSetting() != null ? getSetting().hashCode() : 0);
        result = 31 * result + (getCoverSmall() != null ? getCoverSmall().hashCode() : 0);
        result = 31 * result + (getCoverLarge() != null ? getCoverLarge().hashCode() : 0);
        result = 31 * result + (getPreview() != null ? getPreview().hashCode() : 0);
        result = 31 * result + (getKeywords() != null ? getKeywords().hashCode() : 0);
        result = 31 * result + (getReleaseDate() != null ? getReleaseDate().hashCode() : 0);
        result = 31 * result + (isDownloaded() ? 1 : 0);
        result = 31 * result + (getFinished() ? 1 : 0);
        result = 31 * result + (getPurchased() != null ? getPurchased().hashCode() : 0);
        result = 31 * result + (int) (getPurchaseTime() ^ (getPurchaseTime() >>> 32));
        result = 31 * result + (getPlayState() != null ? getPlayState().hashCode() : 0);
        result = 31 * result + (getDownloadState() != null ? getDownloadState().hashCode() : 0);
        result = 31 * result + (int) (getDownloadProgress() ^ (getDownloadProgress() >>> 32));
        result = 31 * result + (int) (getDownloadSize() ^ (getDownloadProgress() >>> 32));
        return result;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Any state other than NOT_PURCHASED counts here. A downloaded item with state UNKNOWN or
     * NOT_YET_AVAILABLE can therefore be opened.
     */
    public boolean canBeOpened() {
        boolean purchased = getPurchased() != PurchasedState.NOT_PURCHASED;
        return purchased && isDownloaded();
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    /**
     * Without a play state the result is a new empty list that is not tied to Realm, so anything
     * added to it is not stored.
     */
    public List<Chapter> getChapters() {
        if (getPlayState() != null) {
            return getPlayState().getChapters();
        } else {
            return new ArrayList<>();
        }
    }

    public void setPurchased(PurchasedState purchased) {
        // Stores the enum's name, and a null argument throws.
        this.purchased = purchased.name();
    }

    public PurchasedState getPurchased() {
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return TextUtils.isEmpty(purchased) ? PurchasedState.UNKNOWN : PurchasedState.valueOf(purchased);
    }

    public void setDownloadState(BLDownloadManager.DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public MediaMetaData getPlayState() {
        return playState;
    }

    public String getPreviewId() {
        // Builds a key separate from the full product's id: an id of "abc" gives "abc_preview".
        return getId() + "_preview";
    }

    public long getProgress() {
        // Returns 0 when there is no play state.
        return (playState != null ? playState.getProgress() : 0);
    }

    public boolean isPlaceholder() {
        // True when an id is set but the title is empty, which marks a record that holds little
        // more than its id.
        return !TextUtils.isEmpty(getId()) && TextUtils.isEmpty(getTitle());
    }

    public enum PurchasedState {
        UNKNOWN,
        NOT_PURCHASED,
        PURCHASED,
        NOT_YET_AVAILABLE
    }

    /**
     * The id is the value stored in Product.category, and getServerPath returns that same id.
     */
    public enum Category {
        AUDIO_DRAMA("audiodrama"),
        AUDIO_BOOK("audiobook"),
        BOTH("both");

        private String id;

        Category(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return (this == AUDIO_DRAMA ? "Audio Drama" :
                    (this == AUDIO_BOOK ? "Audio Book" : "Both"));
        }

        /**
         * "Audio Drama" becomes "Audio Dramas", while BOTH stays "Both".
         */
        public String getPluralName() {
            return (this == BOTH ? getName() : getName() + "s");
        }

        public String getServerPath() {
            return this.id;
        }

        /**
         * An id that matches none of the constants, null included, falls back to BOTH.
         */
        public static Category fromId(String id) {
            for (Category category : values()) {
                if (category.getId().equals(id)) {
                    return category;
                }
            }
            return BOTH;
        }
    }

    public static class NameComparator implements Comparator<Product> {
        public int compare(Product p1, Product p2) {
            // A product with a null title compares as equal to every other product.
            if (p1.getTitle() != null && p2.getTitle() != null) {
                return p1.getTitle().compareToIgnoreCase(p2.getTitle());
            }
            return 0;
        }
    }

    public static class ReleaseDateComparator implements Comparator<Product> {
        public int compare(Product p1, Product p2) {
            if (p1.getReleaseDate() != null && p2.getReleaseDate() != null) {
                // Multiplying by -1 reverses the natural date order, so newer releases sort first.
                return p1.getReleaseDate().compareTo(p2.getReleaseDate()) * -1;
            }
            return 0;
        }
    }

    public static class CategoryComparator implements Comparator<Product> {
        public int compare(Product p1, Product p2) {
            if (p1.getCategory() != null && p2.getCategory() != null) {
                // This compares display names, so the order is "Audio Book", then "Audio Drama",
                // then "Both".
                return p1.getCategory().getName().compareTo(p2.getCategory().getName());
            }
            return 0;
        }
    }

    public static class CategoryReleaseDateComparator implements Comparator<Product> {
        public int compare(Product p1, Product p2) {
            // Products are sorted by category first, and only ties within a category fall back to
            // release date, newest first.
            int result = (new CategoryComparator()).compare(p1, p2);
            if (result == 0) {
                result = (new ReleaseDateComparator()).compare(p1, p2);
            }
            return result;
        }
    }
}
