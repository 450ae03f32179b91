/*
 * Syncs the server's product list into Realm inside an async transaction. Local products that the
 * diff marks for removal lose their audio file and their record, and the rest are saved.
 * Downloaded-product processing starts only after the write succeeds.
 */
package com.melvoto.blacklibraryaudio.api

import com.melvoto.blacklibraryaudio.download.BLDownloadManager
import com.melvoto.blacklibraryaudio.models.APIProduct
import com.melvoto.blacklibraryaudio.models.Product
import com.melvoto.blacklibraryaudio.utils.ServerRealmDiffGenerator
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ProductsCallback(private val handler: FailureHandler?): Callback<List<APIProduct>> {

    override fun onResponse(call: Call<List<APIProduct>>, response: Response<List<APIProduct>>) {
        // Non-success HTTP responses stop here without telling the handler. The handler only hears
        // about failures reported through onFailure.
        if (!response.isSuccessful)
            return

        val realm = Realm.getDefaultInstance()
        // A missing body is treated as an empty server list.
        val result = response.body() ?: listOf()
        realm.executeTransactionAsync( { realm ->
            val diffResult = ServerRealmDiffGenerator.generate(
                    realm.where(Product::class.java).findAll(),
                    result.map { Product(it, realm) },
                    { realmObject, serverObject ->
                        serverObject.updateFromRealmProduct(realmObject)
                        // For a matched pair, the server object is kept after the stored object's
                        // fields are copied into it.
                        serverObject
                    })

            for (productToRemove in diffResult.toBeRemoved) {
                // The audio file is deleted if the record says it is downloaded or if the download
                // manager still has it.
                if (productToRemove.isDownloaded || BLDownloadManager.itemExists(productToRemove))
                    BLDownloadManager.deleteAudioFile(productToRemove)
                productToRemove.deleteFromRealm()
            }

            for (productToSave in diffResult.toBeSaved)
                realm.copyToRealmOrUpdate(productToSave)
        }, Realm.Transaction.OnSuccess() {
            processDownloadedProducts()
            // The instance opened above stays open until the transaction succeeds.
            realm.close()
        }
        )
    }

    override fun onFailure(call: Call<List<APIProduct>>, t: Throwable) {
        handler?.onFailure(t)
    }
}
