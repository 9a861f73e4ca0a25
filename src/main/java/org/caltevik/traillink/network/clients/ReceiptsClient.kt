/*
 * Posts a purchase receipt for the current account through an OAuth-signed service with JSON
 * Content-Type and Accept headers and no ApiKey header. The user id in the path and the signing
 * tokens both come from the user currently stored in Realm. The Observable emits the Long the
 * server returns.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import okhttp3.Interceptor
import org.caltevik.traillink.model.dto.ReceiptDto
import org.caltevik.traillink.repository.RepositoryFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

class ReceiptsClient : BaseClient() {
    interface ReceiptsService {
        @POST("/{apiVersion}/Accounts/{userId}/Receipts/")
        fun addReceipt(
            @Path("apiVersion") apiVersion: String,
            @Path("userId") userId: Long,
            @Body purchaseReceiptDto: ReceiptDto
        ): Observable<Long>
    }

    fun addReceipt(realm: Realm, purchaseReceiptDto: ReceiptDto): Observable<Long> {

        val interceptor: Interceptor = getInterceptor(
            "application/json",
            "application/json",
            null
        )

        val user = RepositoryFactory.user.currentUser(realm)
        // With no stored user, 0 is placed in the path, and the request is signed with an empty
        // token pair.
        val userId = user?.id ?: 0L

        // This overload looks up the current user again to build the signer.
        return getAuthenticatedRequestService(
            realm,
            interceptor,
            ReceiptsService::class.java
        )
            .addReceipt(
                "v1.7",
                userId,
                purchaseReceiptDto
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }
}
