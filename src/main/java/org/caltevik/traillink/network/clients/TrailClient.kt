/*
 * Calls the trail endpoints of a REST API through Retrofit and copies what comes back into the
 * local Realm database. Each public method asks BaseClient for a TrailService, calls one endpoint,
 * runs the request on the io scheduler and handles the result on the Android main thread, where it
 * writes to Realm. Most write steps run inside an explicit Realm transaction that is committed on
 * success, or cancelled and rethrown on any throwable. The favorite, complete and redeem calls
 * send a TrailRelationDto built from the trail id, the current time and a relation code, then
 * update the matching list on the current user.
 */
package org.caltevik.traillink.network.clients

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.util.Date
import okhttp3.Interceptor
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.model.dto.TrailDto
import org.caltevik.traillink.model.dto.TrailRelationDto
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.repository.RepositoryFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The class keeps no fields and gets a service from BaseClient on every call, so each method
 * stands alone and calls can come in any order.
 */
class TrailClient : BaseClient() {

    /**
     * Paths without a leading slash resolve under the base URL's path. The two redeem paths start
     * with "/", so Retrofit resolves them from the host root, and the version segment has to be
     * passed in.
     */
    interface TrailService {
        
        @GET("Trails/{id}")
        fun trailWithId(
            @Path("id") id: Long
        ): Observable<TrailDto>
    
        /**
         * Overloaded with the trailId variant below; the parameter types choose between the
         * coordinate search and the per-trail nearby list.
         */
        @GET("Trails/")
        fun nearbyTrails(
            @Query("lat") lat: Double,
            @Query("lon") lon: Double,
            @Query("distance") distance: Int,
            @Query("limit") limit: Int
        ): Observable<List<TrailDto>>
        
        @GET("Trails/{trailId}/Nearby/")
        fun nearbyTrails(
            @Path("trailId") trailId: Long
        ): Observable<List<TrailDto>>
    
        /**
         * Same verb and URL as addCompleteToTrail and, apart from the path root, the two redeem
         * calls; only the relation code in the body tells them apart.
         */
        @POST("Accounts/{userId}/Trails/")
        fun addFavoriteToTrail(
            @Path("userId") userId: Long,
            @Body trailRelationDto: TrailRelationDto
        ): Observable<Boolean>
    
        /**
         * DELETE carries no body here, so the relation code goes in the query string. Each remove
         * call must send the same code its add call posts.
         */
        @DELETE("Accounts/{userId}/Trails/{trailId}")
        fun removeFavoriteFromTrail(
            @Path("userId") userId: Long,
            @Path("trailId") trailId: Long,
            @Query("relation") relation: String
        ): Observable<Boolean>
    
        @POST("Accounts/{userId}/Trails/")
        fun addCompleteToTrail(
            @Path("userId") userId: Long,
            @Body trailRelationDto: TrailRelationDto
        ): Observable<Boolean>
    
        @DELETE("Accounts/{userId}/Trails/{trailId}")
        fun removeCompleteFromTrail(
            @Path("userId") userId: Long,
            @Path("trailId") trailId: Long,
            @Query("relation") relation: String
        ): Observable<Boolean>
    
        @POST("/{apiVersion}/Accounts/{userId}/Trails/")
        fun addRedeemedToTrail(
            @Path("apiVersion") apiVersion: String,
            @Path("userId") userId: Long,
            @Body trailRelationDto: TrailRelationDto
        ): Observable<Boolean>
    
        @POST("/{apiVersion}/Accounts/{userId}/Trails/")
        fun addRedeemedFreeToTrail(
            @Path("apiVersion") apiVersion: String,
            @Path("userId") userId: Long,
            @Body trailRelationDto: TrailRelationDto
        ): Observable<Boolean>
    
        /**
         * The return type is Response<Void>, so non-2xx replies arrive as normal items with their
         * status code instead of as HttpException errors. checkAvailabilityForFreeTrail depends on
         * this to read the 404 body.
         */
        @GET("Accounts/{userId}/Trails/")
        fun checkAvailabilityForFreeTrail(
            @Path("userId") userId: Long,
            @Query("relation") relation: String
        ): Observable<Response<Void>>
    }
    
    /**
     * Builds a TrailService signed by an OAuth consumer made from the given token and secret,
     * instead of the Realm-based overload the other authenticated calls use.
     */
    private fun getAuthRequestService(oauthToken: String, oauthTokenSecret: String, interceptor: Interceptor) =
            getAuthenticatedRequestService(
                    getOAuthConsumer(oauthToken, oauthTokenSecret),
                    interceptor,
                    TrailService::class.java
            )
    
    /**
     * Posts the "FAV" relation and, on success, adds the trail to the current user's
     * favoriteTrails. It emits the server's Boolean unchanged.
     */
    fun addFavoriteToTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        // subscribeOn moves the request to the io scheduler wherever it sits in the chain, and
        // observeOn makes the map block run on the main thread. Realm instances are tied to one
        // thread, so the Realm passed in must belong to the main thread.
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .addFavoriteToTrail(userId, TrailRelationDto(trailId, Date(), "FAV"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    // A thrown error cancels the open transaction, so the Realm is not left
                    // mid-write. Exceptions.propagate then rethrows it as unchecked, and it
                    // reaches the subscriber as onError.
                    try {
                        realm.beginTransaction()
                        // If the trail is not stored locally or there is no current user, nothing
                        // is changed. The transaction still commits empty and the server value is
                        // still emitted.
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        if (user.favoriteTrails.indexOf(it) == -1) {
                                            // The indexOf check keeps the list free of duplicates:
                                            // favoriting the same trail twice leaves one entry.
                                            user.favoriteTrails.add(it)
                                        }
                                        realm.copyToRealmOrUpdate(user)
                                    }
                                }
                        realm.commitTransaction()
                        // Returns the HTTP result, not whether the local list changed.
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Mirror of addFavoriteToTrail: deletes the "FAV" relation, then drops the trail from
     * favoriteTrails if it is there.
     */
    fun removeFavoriteFromTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .removeFavoriteFromTrail(userId, trailId, "FAV")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        val indexOf = user.favoriteTrails.indexOf(it)
                                        if (indexOf != -1) {
                                            // removeAt drops only the first match. The add path's
                                            // guard keeps at most one entry, so one removal is
                                            // enough.
                                            user.favoriteTrails.removeAt(indexOf)
                                        }
                                        realm.copyToRealmOrUpdate(user)
                                    }
                                }
                        realm.commitTransaction()
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Same flow as addFavoriteToTrail, but with the "CMP" code and the user's completedTrails
     * list.
     */
    fun addCompleteToTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .addCompleteToTrail(userId, TrailRelationDto(trailId, Date(), "CMP"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        if (user.completedTrails.indexOf(it) == -1) {
                                            user.completedTrails.add(it)
                                        }
                                        realm.copyToRealmOrUpdate(user)
                                    }
                                }
                        realm.commitTransaction()
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Mirror of addCompleteToTrail: deletes the "CMP" relation and removes the trail from
     * completedTrails if it is there.
     */
    fun removeCompleteFromTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .removeCompleteFromTrail(userId, trailId, "CMP")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        val indexOf = user.completedTrails.indexOf(it)
                                        if (indexOf != -1) {
                                            user.completedTrails.removeAt(indexOf)
                                        }
                                        realm.copyToRealmOrUpdate(user)
                                    }
                                }
                        realm.commitTransaction()
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Asks the server whether the free relation "FRE" is still available and stores the answer as
     * the user's free-trail flag. It authenticates with the given token and secret; the Realm is
     * used only for the user update. The Response itself passes through to the subscriber
     * unchanged.
     */
    fun checkAvailabilityForFreeTrail(
            realm: Realm,
            userId: Long,
            token: String,
            secret: String
    ): Observable<Response<Void>> {
        return getAuthRequestService(token, secret, getInterceptor(
                "application/json",
                "application/json",
                null
        ))
                .checkAvailabilityForFreeTrail(userId, "FRE")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnNext { response ->
                    
                    if (response.isSuccessful) {
                        // A 2xx reply turns the free trail off; only the 404 branch below can turn
                        // it on.
                        RepositoryFactory.user.currentUser(realm)?.toggleFreeTrailWithTransaction(realm, false)
                    } else if (response.code() == 404) {
                        
                        // With a 404, the error body is parsed as a JSON string and compared with
                        // the localized error_no_trails_found text. For example, a matching
                        // message gives false, any other message gives true, and no body gives
                        // false. A body that is not a JSON string makes Gson throw, and that error
                        // ends the stream with onError.
                        RepositoryFactory.user.currentUser(realm)
                                ?.let { user ->
                                    
                                    // The free trail stays available unless the error body says no trails were found
                                    response.errorBody()?.charStream()?.let {
                                        user.toggleFreeTrailWithTransaction(
                                                realm,
                                                Gson().fromJson<String>(
                                                        it,
                                                        object : TypeToken<String>() {}.type
                                                ) != TrailLinkApplication.appContext.getString(R.string.error_no_trails_found)
                                        )
                                    } ?: user.toggleFreeTrailWithTransaction(realm, false)
                                    
                                }
                        
                    } else {
                        // Any other status, such as 500, also turns the free trail off.
                        RepositoryFactory.user.currentUser(realm)?.toggleFreeTrailWithTransaction(realm, false)
                    }
                    
                    Observable.just(response)
                }
    }
    
    /**
     * Posts the "TKN" relation to the versioned root path "v1.7". On success it records the trail
     * as redeemed and clears its preview flag.
     */
    fun addRedeemedToTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .addRedeemedToTrail("v1.7", userId, TrailRelationDto(trailId, Date(), "TKN"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        if (!user.isTrailRedeemed(trailId)) {
                                            user.redeemedTrails.add(it)
                                        }
                                        it.isPreviewed = false
                                        // Upserts the trail rather than the user. The
                                        // redeemed-list change and the cleared isPreviewed are
                                        // saved by the same commit.
                                        realm.copyToRealmOrUpdate(it)
                                    }
                                }
                        realm.commitTransaction()
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Same as addRedeemedToTrail but with the free code, and it spends the user's free map. The
     * redeemed list does not record how the trail was redeemed.
     */
    fun addRedeemedFreeToTrail(realm: Realm, userId: Long, trailId: Long): Observable<Boolean> {
        // Differs from addRedeemedToTrail only in the "FRE" code and in clearing hasFreeTrail
        // inside the same transaction.
        return getAuthenticatedRequestService(
                realm,
                getInterceptor("application/json", "application/json", null),
                TrailService::class.java
        )
                .addRedeemedFreeToTrail("v1.7", userId, TrailRelationDto(trailId, Date(), "FRE"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                                ?.let {
                                    RepositoryFactory.user.currentUser(realm)?.let { user ->
                                        if (!user.isTrailRedeemed(trailId)) {
                                            user.redeemedTrails.add(it)
                                        }
                                        // Clearing the flag here, and not in a separate write,
                                        // means a failed commit leaves both the redeemed list and
                                        // the flag unchanged.
                                        user.hasFreeTrail = false
                                        it.isPreviewed = false
                                        realm.copyToRealmOrUpdate(it)
                                    }
                                }
                        realm.commitTransaction()
                        return@map it
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Fetches one trail without user authentication and upserts the mapped Trail, which is the
     * value emitted.
     */
    fun trailWithId(realm: Realm, id: Long): Observable<Trail> {
        return getUnauthenticatedRequestService(
                getInterceptor(
                        "application/json",
                        "application/json",
                        "CONSUMER_KEY_PLACEHOLDER"),
                TrailService::class.java
        )
                .trailWithId(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    // beginTransaction runs before the try, so if it throws there is no open
                    // transaction to cancel.
                    realm.beginTransaction()
                    try {
                        // Trail.map turns the DTO into a Trail using this Realm;
                        // copyToRealmOrUpdate then inserts it or overwrites the stored row with
                        // the same primary key.
                        val trail = Trail.map(realm, it)
                        realm.copyToRealmOrUpdate(trail)
                        realm.commitTransaction()
                        return@map trail
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
    
    /**
     * Loads the trails near a stored trail and replaces that trail's nearbyTrails list with them.
     */
    fun nearbyTrails(realm: Realm, trailId: Long): Observable<List<Trail>> {
        return getUnauthenticatedRequestService(
                getInterceptor(
                        "application/json",
                        "application/json",
                        "CONSUMER_KEY_PLACEHOLDER"),
                TrailService::class.java
        )
        .nearbyTrails(trailId)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .map {
            try {
                realm.beginTransaction()
                // All mapping and linking run in one transaction, so the list and the upserted
                // trails are saved together or not at all.
                val nearbyTrails = Trail.mapNearby(realm, it)
                val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                trail?.let {
                    // Clearing before addAll replaces the list instead of appending to it; an
                    // empty reply leaves the trail with no nearby entries.
                    trail.nearbyTrails.clear()
                    trail.nearbyTrails.addAll(nearbyTrails)
                    realm.copyToRealmOrUpdate(trail)
                }
                // Runs even when the source trail is not stored locally, so the nearby trails are
                // saved without being linked to it.
                realm.copyToRealmOrUpdate(nearbyTrails)
                realm.commitTransaction()
                return@map nearbyTrails
            } catch (throwable: Throwable) {
                realm.cancelTransaction()
                throw Exceptions.propagate(throwable)
            }
        }
    }
    
    /**
     * Searches around a coordinate using the fixed query values NEARBY_DISTANCE and NEARBY_LIMIT.
     * All returned trails are upserted, and none are removed.
     */
    fun nearbyTrails(
            realm: Realm,
            lat: Double,
            lon: Double
    ): Observable<List<Trail>> {
        return getUnauthenticatedRequestService(
                getInterceptor(
                        "application/json",
                        "application/json",
                        "CONSUMER_KEY_PLACEHOLDER"),
                TrailService::class.java
        )
                .nearbyTrails(lat, lon, Trail.NEARBY_DISTANCE, Trail.NEARBY_LIMIT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map {
                    try {
                        realm.beginTransaction()
                        // An empty reply maps to an empty list, which commits with no writes and
                        // is emitted as is.
                        val trails = Trail.map(realm, it)
                        realm.copyToRealmOrUpdate(trails)
                        realm.commitTransaction()
                        return@map trails
                    } catch (throwable: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(throwable)
                    }
                }
    }
}
