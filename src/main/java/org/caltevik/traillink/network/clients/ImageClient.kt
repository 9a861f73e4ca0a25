/*
 * Reads and writes a trail's images on the server. Fetching uses an unsigned service and stores
 * the result in the local Realm, replacing the stored trail's image list. Uploading and updating
 * use OAuth-signed services built from the current user's token pair, which is empty when no user
 * is stored. Each call builds a new service and returns an Observable that subscribes on the io
 * scheduler and delivers on the main thread.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.caltevik.traillink.model.dto.TrailImageDto
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.repository.RepositoryFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

class ImageClient : BaseClient() {
    interface ImageService {
        /**
         * The leading slash makes Retrofit resolve the path from the host root, so any path in the
         * base URL is dropped; this call has a fixed version, while the other two take it as a
         * path parameter.
         */
        @GET("/v1.7/Trails/{trailId}/Images/")
        fun imagesForTrail(
            @Path("trailId") trailId: Long
        ): Observable<List<TrailImageDto>>

        @POST("/{apiVersion}/Trails/{trailId}/Images/")
        fun addImageForTrail(
            @Path("apiVersion") apiVersion: String,
            @Path("trailId") trailId: Long,
            @Body photo: RequestBody
        ): Observable<Long>

        @PUT("/{apiVersion}/Trails/{trailId}/Images/{imageId}")
        fun updateImageForTrail(
            @Path("apiVersion") apiVersion: String,
            @Path("trailId") trailId: Long,
            @Path("imageId") imageId: Long,
            @Body trailImageDto: TrailImageDto
        ): Observable<Boolean>
    }

    /**
     * The caller's interceptor runs before the signing interceptor, so headers it sets are part of
     * the signed request.
     */
    private fun getAuthRequestService(
        token: String,
        secret: String,
        interceptor: Interceptor
    ): ImageService {
        return getAuthenticatedRequestService(
            getOAuthConsumer(token, secret),
            interceptor,
            ImageService::class.java
        )
    }


    fun imagesForTrail(realm: Realm, trailId: Long): Observable<Trail?> {

        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            ImageService::class.java
        ).imagesForTrail(trailId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .map { response ->
                try {
                    // The map step follows observeOn, so this transaction runs on the main thread
                    // and the realm passed in must belong to that thread.
                    realm.beginTransaction()

                    val trail =
                        realm
                            .where(Trail::class.java)
                            .equalTo("id", trailId)
                            .findFirst()
                    // Images are stored only for a trail already in Realm; when it is missing, the
                    // transaction is cancelled and null is returned.
                    trail?.let { nonNullTrail ->
                        val images = response.map { TrailImage.map(realm, it) }

                        // This is an upsert by primary key, so fetching the same images twice
                        // updates them rather than adding duplicates.
                        realm.copyToRealmOrUpdate(images)

                        // Clearing the list and then adding all images drops links to images the
                        // server no longer returns, while the image objects stay in Realm.
                        nonNullTrail.trailImages.clear()
                        nonNullTrail.trailImages.addAll(images)

                        realm.copyToRealmOrUpdate(nonNullTrail)
                        realm.commitTransaction()

                        nonNullTrail
                    } ?: run {
                        // Trail not stored locally: close the write transaction that was opened above
                        realm.cancelTransaction()
                        null
                    }
                } catch (throwable: Throwable) {
                    // Any failure, including one while mapping, cancels the open transaction so no
                    // partial writes remain; Exceptions.propagate rethrows it, wrapping checked
                    // exceptions.
                    realm.cancelTransaction()
                    throw Exceptions.propagate(throwable)
                }
            }
    }

    /**
     * No headers are added here, so the Content-Type comes from the raw byte body's media type;
     * the Observable emits the Long the server returns.
     */
    fun addImageForTrail(
        realm: Realm,
        trailId: Long,
        contentType: String,
        file: ByteArray
    ): Observable<Long> {
        val user = RepositoryFactory.user.currentUser(realm)

        val body =
            file.toRequestBody(contentType.toMediaType())

        return getAuthRequestService(
            user?.authToken ?: "",
            user?.authTokenSecret ?: "",
            getInterceptor(null, null, null)
        )
            .addImageForTrail(
                "v1.7",
                trailId,
                body
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    fun updateImageForTrail(
        realm: Realm,
        trailId: Long,
        imageId: Long,
        trailImageDto: TrailImageDto
    ): Observable<Boolean> {
        val interceptor = getInterceptor(
            "application/json",
            "application/json",
            null
        )
        // If no user is stored, empty strings are used for both the token and the secret.
        val user = RepositoryFactory.user.currentUser(realm)

        return getAuthRequestService(
            user?.authToken ?: "",
            user?.authTokenSecret ?: "",
            interceptor
        )
            .updateImageForTrail(
                "v1.7",
                trailId,
                imageId,
                trailImageDto
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }
}
