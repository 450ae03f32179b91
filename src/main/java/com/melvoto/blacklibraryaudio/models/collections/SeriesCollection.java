package com.melvoto.blacklibraryaudio.models.collections;

import com.melvoto.blacklibraryaudio.models.Product;
import com.melvoto.blacklibraryaudio.models.Series;
import com.melvoto.blacklibraryaudio.models.SeriesProduct;

import java.util.List;

public class SeriesCollection extends BaseCollection<Series> {

    public SeriesCollection() {
        super(Series.class);
    }

    /**
     * The entry placing the product in the series, looked up among the audio books first and then
     * the audio dramas; null when the product is in neither.
     */
    public SeriesProduct getSeriesProduct(Product product, Series series) {
        SeriesProduct seriesProduct = find(series.getAudioBooks(), product.getId());
        return seriesProduct != null ? seriesProduct : find(series.getAudioDramas(), product.getId());
    }

    private static SeriesProduct find(List<SeriesProduct> seriesProducts, String productId) {
        if (seriesProducts != null) {
            for (SeriesProduct seriesProduct : seriesProducts) {
                if (seriesProduct.getProduct() != null && productId.equals(seriesProduct.getProduct().getId())) {
                    return seriesProduct;
                }
            }
        }
        return null;
    }

}
