/*
 * Sends a fixed app version string as the version query of an unsigned GET with JSON and ApiKey
 * headers, and emits the server's Boolean reply on the main thread after the request runs on the
 * io scheduler.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Query

class MobileClient : BaseClient() {
    interface MobileService {
        @GET("Mobile/CheckAndroidVersion")
        fun checkAndroidVersion(@Query("version") version: String): Observable<Boolean>
    }

    fun checkAndroidVersion(): Observable<Boolean> {

        return getUnauthenticatedRequestService(
            getInterceptor(
                "application/json",
                "application/json",
                "YOUR_API_KEY"
            ),
            MobileService::class.java
        ).checkAndroidVersion("2.5.6.108")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }
}
