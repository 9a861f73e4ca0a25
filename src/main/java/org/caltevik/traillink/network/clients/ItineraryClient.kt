/*
 * Loads itineraries from unsigned endpoints that send JSON and ApiKey headers. Itinerary maps each
 * response into Realm objects, which are upserted inside a write transaction. The map step runs
 * after observeOn, so that transaction runs on the main thread with the realm that was passed in.
 * A failure cancels the transaction and rethrows the error.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.caltevik.traillink.model.dto.ItineraryDetailDto
import org.caltevik.traillink.model.dto.ItineraryDto
import org.caltevik.traillink.realm.Itinerary
import org.caltevik.traillink.realm.Trail
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class ItineraryClient : BaseClient() {
    interface ItineraryService {
        /**
         * These paths have no leading slash, so Retrofit resolves them relative to the base URL's
         * path.
         */
        @GET("Trails/Itinerary/")
        fun getItineraries(): Observable<List<ItineraryDto>>

        @GET("Trails/{trailId}/Itinerary/")
        fun getItineraryDetail(
            @Path("trailId") trailId: Long,
            @Query("sort") sort: String
        ): Observable<ItineraryDetailDto>
    }

    fun getItineraries(realm: Realm): Observable<List<Trail>> {

        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            ItineraryService::class.java
        ).getItineraries()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .map { response ->
                try {
                    realm.beginTransaction()

                    val itineraries = Itinerary.map(realm, response, true)

                    realm.copyToRealmOrUpdate(itineraries)
                    realm.commitTransaction()

                    itineraries
                } catch (throwable: Throwable) {
                    // Cancelling keeps a failed mapping from leaving half-written objects in the
                    // realm.
                    realm.cancelTransaction()
                    throw Exceptions.propagate(throwable)
                }

            }
    }

    /**
     * The detail is always requested sorted by "trailName"; the mapped Trail for trailId is
     * upserted and emitted.
     */
    fun getItineraryDetail(realm: Realm, trailId: Long): Observable<Trail> {

        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            ItineraryService::class.java
        ).getItineraryDetail(trailId, "trailName")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .map { response ->
                try {
                    realm.beginTransaction()

                    val trail = Itinerary.mapItineraryDetail(realm, trailId, response)

                    realm.copyToRealmOrUpdate(trail)
                    realm.commitTransaction()

                    trail
                } catch (throwable: Throwable) {
                    realm.cancelTransaction()
                    throw Exceptions.propagate(throwable)
                }

            }
    }
}
