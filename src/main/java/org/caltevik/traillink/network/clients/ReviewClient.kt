/*
 * Fetches trail reviews from a versioned REST API and mirrors them into Realm. Each method builds
 * an authenticated ReviewService, runs the request on the io scheduler and switches to the main
 * thread. The map step then runs on the main thread, converting the DTOs with Review.map inside
 * one Realm transaction and linking them to the owning trail or the current user. Any failure
 * cancels the transaction and is rethrown to the subscriber through Exceptions.propagate.
 * addReview posts a review, then starts getReviewsForAccount in the background so the user's
 * stored reviews catch up.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import org.caltevik.traillink.model.dto.TrailReviewDto
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.Review
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

class ReviewClient: BaseClient () {

    /**
     * Returns the stored reviews for the trail. If the trail is not in Realm, the reviews are
     * still saved but not linked to any trail.
     */
    fun allReviewsForTrail(realm: Realm, trailId: Long): Observable<List<Review>> {
        return getAuthenticatedRequestService(realm, getInterceptor("application/json", "application/json", "YOUR_API_KEY"), ReviewService::class.java)
                .allReviewsForTrail("v1.7", trailId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map({ result ->
                    try {
                        // Review.map receives the realm, so it runs inside this open transaction
                        // along with the writes below.
                        realm.beginTransaction()
                        val reviews: MutableList<Review> = Review.map(realm, result)
                        val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                        trail?.let {
                            // Clearing before addAll replaces the list instead of appending to it.
                            // For example, a trail holding 3 reviews ends up with exactly 2 when
                            // the server returns 2.
                            it.trailReviews.clear()
                            it.trailReviews.addAll(reviews)
                            realm.copyToRealmOrUpdate(it)
                        }
                        realm.copyToRealmOrUpdate(reviews)
                        realm.commitTransaction()
                        return@map reviews
                    } catch (e: Throwable) {
                        // Rolls back any partial writes so the realm is not left inside a
                        // transaction.
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                })

    }

    /**
     * acctId only chooses the endpoint. The results are attached to whatever user
     * RepositoryFactory reports as current.
     */
    fun getReviewsForAccount(realm: Realm, acctId: Long): Observable<List<Review>> {
        return getAuthenticatedRequestService(realm, getInterceptor("application/json", "application/json", "YOUR_API_KEY"), ReviewService::class.java)
                .getReviewsForAccount("v1.7", acctId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map({ result ->
                    try {
                        realm.beginTransaction()
                        val reviews: MutableList<Review> = Review.map(realm, result)
                        // With no current user, the reviews are stored without being linked to a
                        // user.
                        RepositoryFactory.user.currentUser(realm)?.let { user: User ->
                            user.reviews.clear()
                            user.reviews.addAll(reviews)
                            realm.copyToRealmOrUpdate(user)
                        }
                        realm.copyToRealmOrUpdate(reviews)
                        realm.commitTransaction()

                        return@map reviews
                    } catch (e: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                })
    }

    /**
     * Emits the Long the server returns for the new review. The interceptor is given null where
     * the other calls pass a key.
     */
    fun addReview(realm: Realm, trailId: Long, reviewDto: TrailReviewDto): Observable<Long> {
        return getAuthenticatedRequestService(realm, getInterceptor("application/json", "application/json", null), ReviewService::class.java)
                .addReview("v1.7", trailId, reviewDto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map({ result ->
                    try {
                        // Refresh the current user's reviews; results and errors are ignored
                        RepositoryFactory.user.currentUser(realm)?.let { user ->
                            ClientFactory.review.getReviewsForAccount(realm, user.id)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe({}, {})
                        }
                        return@map result
                    } catch (e: Throwable) {
                        throw Exceptions.propagate(e)
                    }
                })
    }


    /**
     * Retrofit endpoints. The apiVersion path segment is supplied by callers, which pass "v1.7".
     */
    interface ReviewService {
        @GET("/{apiVersion}/Trails/{trail_id}/Reviews/")
        fun allReviewsForTrail(@Path("apiVersion") apiVersion: String, @Path("trail_id") trailId: Long): Observable<List<TrailReviewDto>>

        @GET("/{apiVersion}/Accounts/{acctID}/Trails/Reviews")
        fun getReviewsForAccount(@Path("apiVersion") apiVersion: String, @Path("acctID") acctId: Long): Observable<List<TrailReviewDto>>

        /**
         * Uses the same path as the GET in allReviewsForTrail; only the HTTP method differs.
         */
        @POST("/{apiVersion}/Trails/{trail_id}/Reviews/")
        fun addReview(@Path("apiVersion") apiVersion: String, @Path("trail_id") trailId: Long, @Body review: TrailReviewDto): Observable<Long>
    }
}
