/*
 * Runs an unauthenticated trail search whose filter map becomes query parameters. The matching
 * trails are stored in Realm and returned in the order set by the chosen SearchSortType. Mapping
 * and saving happen in one transaction that is cancelled on any error before the error is
 * rethrown.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.caltevik.traillink.fragment.SearchSortType
import org.caltevik.traillink.model.dto.TrailDto
import org.caltevik.traillink.realm.Trail
import retrofit2.http.GET
import retrofit2.http.QueryMap

class SearchClient: BaseClient() {

    /**
     * Each filter entry is sent as a key=value query parameter. The sort affects only the returned
     * list, not what is stored.
     */
    fun trailSearch(realm: Realm, filters: Map<String, Any>, sort: SearchSortType): Observable<List<Trail>> {
        return getUnauthenticatedRequestService(getInterceptor("application/json", "application/json", "YOUR_API_KEY"), SearchService::class.java)
                .trailSearch(filters)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { result ->
                    try {
                        realm.beginTransaction()
                        val trails: MutableList<Trail> = Trail.map(realm, result)
                        realm.copyToRealmOrUpdate(trails)
                        // The sort runs before the commit, so a failure while sorting also rolls
                        // back the saved trails.
                        val ret = sort.sortedTrails(trails)
                        realm.commitTransaction()
                        return@map ret
                    } catch (e: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                }
    }

    interface SearchService {
        /**
         * Has no leading slash, so Retrofit resolves it relative to the base URL path rather than
         * from the host root.
         */
        @GET("Trails/")
        fun trailSearch(@QueryMap filters: Map<String, @JvmSuppressWildcards Any>): Observable<List<TrailDto>>
    }
}
