/*
 * Fetches a trail's lines over Retrofit and stores them on the saved Trail in Realm, emitting that
 * Trail. The request runs on the io scheduler, but the map runs on the Android main thread because
 * observeOn comes before it, so the passed realm must be usable there. Any failure inside the
 * transaction cancels it before the error reaches subscribers.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.caltevik.traillink.model.dto.TrailLineDto
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailLine
import retrofit2.http.GET
import retrofit2.http.Path

class TrailLineClient :BaseClient() {

    interface TrailLineService {
        @GET("/v1.7/Trails/{trailId}/Lines/")
        fun getTrailLines(@Path("trailId") trailId: Long): Observable<List<TrailLineDto>>
    }

    fun getTrailLines(realm: Realm, trailId: Long): Observable<Trail?> {
        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            TrailLineService::class.java
        )
            .getTrailLines(trailId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .map { response ->
                try {
                    realm.beginTransaction()
                    val trail = realm.where(Trail::class.java)
                        .equalTo("id", trailId).findFirst()
                    trail?.let {
                        val lines = TrailLine.map(realm, response)
                        lines.forEach { it.trailId = trailId }

                        // Clearing before adding replaces the whole list, so lines from an earlier
                        // fetch are not kept.
                        trail.trailLines.clear()
                        trail.trailLines.addAll(lines)

                        realm.commitTransaction()
                        trail
                    } ?: throw IllegalStateException("Trail $trailId is not stored") // cancelled below
                } catch (e: Throwable) {
                    // This also runs when the trail is missing, so no transaction stays open on
                    // the realm.
                    realm.cancelTransaction()
                    throw Exceptions.propagate(e)
                }
            }
    }
}
