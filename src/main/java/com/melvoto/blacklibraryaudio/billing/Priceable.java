package com.melvoto.blacklibraryaudio.billing;

import com.melvoto.blacklibraryaudio.models.Product;

/**
 * Something showing a product's price: Iab.priceItem tells it the purchase state and the price
 * label of the product whose SKU it reports.
 */
public interface Priceable {
    void setPurchaseState(Product.PurchasedState state, String price);

    String getProductIdentifier();
}
