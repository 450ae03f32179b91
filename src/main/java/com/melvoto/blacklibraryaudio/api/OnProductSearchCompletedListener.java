package com.melvoto.blacklibraryaudio.api;

import com.melvoto.blacklibraryaudio.models.Product;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives search results as named sections of products, in section order.
 */
public interface OnProductSearchCompletedListener {
    void onSearchCompleted(LinkedHashMap<String, List<Product>> result);
}
