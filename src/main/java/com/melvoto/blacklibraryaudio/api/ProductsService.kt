/*
 * Retrofit endpoints for the product API. Each path starts with a slash, so it resolves against
 * the root of the base URL rather than the base URL's path.
 */
package com.melvoto.blacklibraryaudio.api

import com.melvoto.blacklibraryaudio.billing.Iab
import com.melvoto.blacklibraryaudio.models.APIProduct
import com.melvoto.blacklibraryaudio.models.Promo
import com.melvoto.blacklibraryaudio.models.Series
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ProductsService {
    @GET("/app/products")
    fun getProducts(): Call<List<APIProduct>>

    /**
     * Posts the optional purchase receipt as the request body, for the product id placed in the
     * path.
     */
    @POST("/app/products/{productid}/download")
    fun getPurchaseValidationResponse(@Path("productid") bookId: String,
                                      @Body purchaseReceipt: Iab.PurchaseReceipt?): Call<Iab.PurchaseValidationResponse>

    @GET("/app/promos")
    fun getPromos(): Call<List<Promo>>

    /**
     * Each series lists its audio books and audio dramas as product ids, in series order.
     */
    @GET("/app/series")
    fun getSeries(): Call<List<Series>>
}
