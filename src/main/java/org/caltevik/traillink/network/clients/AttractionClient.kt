/*
 * Fetches a trail's attractions from the API. On the main thread it replaces the stored trail's
 * attraction list in one Realm transaction and emits the trail.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.caltevik.traillink.model.dto.AttractionDto
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Trail
import retrofit2.http.GET
import retrofit2.http.Path

/*
Client for the attractions near a trail
 */
class AttractionClient : BaseClient() {

    interface AttractionService {
        @GET("/v1.7/Trails/{trailId}/Attractions/")
        fun attractionsForTrail(@Path("trailId") trailId: Long): Observable<List<AttractionDto>>
    }

    /**
     * observeOn comes before map, so the Realm writes run on the main thread; the realm passed in
     * must be one opened there.
     */
    fun attractionsForTrail(realm: Realm, trailId: Long): Observable<Trail?> {
        // subscribeOn still moves the request onto the io scheduler even though it comes after
        // observeOn, because subscribeOn applies to the subscription wherever it sits in the
        // chain.
        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            AttractionService::class.java
        )
            .attractionsForTrail(trailId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .map { response ->
                try {
                    // The transaction opens before the query, so the read and the writes see one
                    // state.
                    realm.beginTransaction()
                    val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                    if (trail != null) {
                        // The response replaces the trail's attractions.
                        trail.trailAttractions.clear()
                        trail.trailAttractions.addAll(Attraction.map(realm, response))
                        realm.commitTransaction()
                    } else {
                        // No trail is stored under this id and nothing was written, so the
                        // transaction is cancelled rather than committed.
                        realm.cancelTransaction()
                    }
                    return@map trail
                } catch (e: Throwable) {
                    // The transaction is cancelled first so the realm is not left mid-transaction.
                    // Exceptions.propagate wraps checked throwables so the lambda can rethrow them
                    // and the stream ends in onError.
                    realm.cancelTransaction()
                    throw Exceptions.propagate(e)
                }
            }
    }
}
