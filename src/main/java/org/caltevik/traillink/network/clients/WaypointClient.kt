/*
 * Fetches the waypoints of one trail from the server and stores them on the matching local Trail
 * in Realm. getTrailWaypoints gets a service from getRequestService, runs the request on the io
 * scheduler, then replaces the trail's waypoint list inside one Realm transaction and emits the
 * trail.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.caltevik.traillink.model.dto.WaypointDto
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.Waypoint
import retrofit2.http.GET
import retrofit2.http.Path

/*
Client for trail Waypoint data from the server
 */
class WaypointClient : BaseClient() {

    interface WaypointService {
        @GET("/v1.7/Trails/{trailId}/WayPoints/")
        fun trailWaypoints(@Path("trailId") trailId: Long)
                : Observable<List<WaypointDto>>
    }

    /**
     * A new OkHttp client is built on every call. The given interceptor is added before the
     * logging one, so the logging interceptor sees the headers it sets.
     */
    private fun getRequestService(interceptor: Interceptor): WaypointService {
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(interceptor)

        builder.addInterceptor(loggingInterceptor)
        val client = builder.build()

        return RequestServiceFactory.createSignedRequestService(WaypointService::class.java, client)
    }

    /**
     * observeOn comes before map, so the map block runs on the Android main thread, and the given
     * realm must be usable there.
     */
    fun getTrailWaypoints(realm: Realm, trailId: Long): Observable<Trail?> {

        return getRequestService(getInterceptor("application/json", "application/json", "YOUR_API_KEY")).
                trailWaypoints(trailId).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.io()).
                map { waypointsDto ->

                    try {
                        // The lookup and the list replacement share one transaction, and every
                        // path through this block either commits it or cancels it.
                        realm.beginTransaction()

                        var trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                        if (trail != null) {
                            // only add those Waypoints that have a description not starting with "Photo|"
                            val waypoints: List<Waypoint> = waypointsDto.filter {
                                val desc = it.description
                                ( desc != null && !(desc.startsWith("Photo|")))
                            }.map {
                                Waypoint.map(realm, it)
                            }

                            with(waypoints) {
                                for (wp in this) {
                                    // Each stored waypoint is stamped with the requested trailId.
                                    wp.trailId = trailId
                                }
                            }

                            // The list is cleared before adding, so it holds only this response:
                            // with three old waypoints and two new ones, the trail ends with just
                            // the two new ones.
                            trail.waypoints.clear()
                            trail.waypoints.addAll(waypoints)
                            realm.commitTransaction()
                        } else {
                            // There is no local trail with this id, so nothing is written.
                            realm.cancelTransaction()
                        }
                        return@map trail
                    }
                    catch (e: Throwable) {
                        // Cancel so the realm is not left in an open transaction, then rethrow so
                        // the error reaches the subscriber's onError.
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                }
    }

}
