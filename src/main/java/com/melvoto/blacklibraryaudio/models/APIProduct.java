/*
 * Holds one product exactly as Gson reads it from the server's JSON. Its fields are filled by
 * reflection and only read back through the getters, so nothing here changes them after parsing. A
 * field absent from the JSON keeps its Java default: null for the objects and 0 for length.
 */
package com.melvoto.blacklibraryaudio.models;

import com.melvoto.blacklibraryaudio.utils.DateGsonConverter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A product as the server sends it. Product(APIProduct, Realm) turns it into the stored form;
 * author and narrator stay comma-separated strings and category stays the server's id string.
 */
public class APIProduct {

    /**
     * The server sends the product's id under the key "_id".
     */
    @SerializedName("_id")
    private String id;
    private String productIdentifier;
    private String category;
    private String title;
    private String author;
    private String narrator;
    private int length;
    /**
     * DateGsonConverter parses this field from the server's UTC string, and a malformed value
     * makes that converter throw JsonParseException.
     */
    @JsonAdapter(DateGsonConverter.class)
    private Date releaseDate;
    private String aboutThisBook;
    private String listenToItBecause;
    private String setting;
    private String coverSmall;
    private String coverLarge;
    private String preview;
    /**
     * Null rather than an empty list when the JSON has no keywords key.
     */
    private List<String> keywords;

    public String getId() {
        return id;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getNarrator() {
        return narrator;
    }

    public int getLength() {
        return length;
    }

    public Date getReleaseDate() {
        return releaseDate;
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

    public List<String> getKeywords() {
        return keywords;
    }
}
