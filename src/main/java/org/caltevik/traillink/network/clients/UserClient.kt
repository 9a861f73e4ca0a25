/*
 * Wraps the account endpoints of a remote API in Retrofit services and copies their answers into
 * the local Realm store. Each public method builds a fresh OkHttp-backed service with OAuth
 * request signing and sends one call. Asynchronous methods put network work on the io scheduler
 * and observe on the Android main thread, so each `map` that writes to Realm runs on the main
 * thread with the `Realm` the caller passed in. The `Sync` variants run `execute()` on the calling
 * thread instead and return null when the response is unsuccessful or has no body. Writes go
 * through `RepositoryFactory.user.currentUser`, so most of them change nothing when no current
 * user is stored.
 */
package org.caltevik.traillink.network.clients

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.Exceptions
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap
import oauth.signpost.http.HttpParameters
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.caltevik.traillink.model.dto.TrailImageDto
import org.caltevik.traillink.model.dto.TrailRelationResponseDto
import org.caltevik.traillink.model.dto.UserDto
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer
import se.akerfeldt.okhttp.signpost.SigningInterceptor

class UserClient : BaseClient() {

    private fun getLoginService(scope: String, xAuthMode: String, email: String, pwd: String): AccountService {

        // The credential parameters go into the OAuth signature base through
        // `setAdditionalParameters`, and `login` also sends the same values as form fields. The
        // signature then covers the body the server receives.
        val apiParameters = HttpParameters()
        apiParameters.put("scope", scope, true)
        apiParameters.put("x_auth_mode", xAuthMode, true)
        apiParameters.put("x_auth_password", pwd, true)
        apiParameters.put("x_auth_username", email, true)

        //Signed login interceptor
        val consumer = OkHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
        consumer.setAdditionalParameters(apiParameters)
        // A new client is built on every call, so nothing is reused between logins. The signing
        // interceptor is added before logging, so the logging interceptor sees the request after
        // it has been signed.
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(SigningInterceptor(consumer))
        builder.addInterceptor(loggingInterceptor)
        val client = builder.build()
        return RequestServiceFactory.createLoginRequestService(AccountService::class.java, client)
    }

    private fun getFacebookLoginService(interceptor: Interceptor): AccountService {

        //Signed login interceptor
        val consumer = OkHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(SigningInterceptor(consumer))
        builder.addInterceptor(loggingInterceptor)
        // The caller's interceptor is added last, so the logging interceptor does not see the
        // changes it makes to the request.
        builder.addInterceptor(interceptor)
        val client = builder.build()
        return RequestServiceFactory.createLoginRequestService(AccountService::class.java, client)
    }

    private fun getGoogleLoginService(interceptor: Interceptor): AccountService {

        //Signed login interceptor
        val consumer = OkHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(SigningInterceptor(consumer))
        builder.addInterceptor(loggingInterceptor)
        builder.addInterceptor(interceptor)
        val client = builder.build()
        return RequestServiceFactory.createLoginRequestService(AccountService::class.java, client)
    }

    private fun getAuthRequestService(token: String, secret: String, interceptor: Interceptor): AccountService {
        // Signs with the given token pair rather than the stored user, so it can be used before
        // any user exists in Realm.
        val oAuthConsumer = getOAuthConsumer(token, secret)
        return getAuthenticatedRequestService(oAuthConsumer, interceptor, AccountService::class.java)
    }

    /**
     * Logs in with the given credentials
     * @param emailOrUsername email address
     * @param pwd password
     */
    fun login(emailOrUsername: String, pwd: String): Observable<String> {
        return getLoginService("profile", "client_auth", emailOrUsername, pwd)
                .login("client_auth", "profile", emailOrUsername, pwd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Logs in using Facebook
     * @param fbKey fb token
     */
    fun loginFacebook(fbKey: String): Observable<HashMap<String, String>> {
        // If encoding fails, the exception is only printed and the request is still sent with the
        // initial value of `encodedKey`.
        var encodedKey = ""
        try {
            encodedKey = URLEncoder.encode(fbKey, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        val headerMap = getInterceptor("application/x-www-form-urlencoded", null, "YOUR_CONSUMER_KEY")
        return getFacebookLoginService(headerMap)
                .loginFacebook(encodedKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { webResponse -> webResponse.asymmetricalPairs() }
    }

    /**
     * Logs in using Google
     * @param googleKey google token
     */
    fun loginGoogle(googleKey: String): Observable<HashMap<String, String>> {
        var encodedKey = ""
        try {
            encodedKey = URLEncoder.encode(googleKey, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        val headerMap = getInterceptor("application/x-www-form-urlencoded", null, "YOUR_CONSUMER_KEY")
        return getGoogleLoginService(headerMap)
                .loginGoogle(encodedKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { webResponse -> webResponse.asymmetricalPairs() }
    }

    /**
     * Gets current user
     */
    fun getCurrentAccount(realm: Realm, token: String, tokenSecret: String): Observable<User> {
        val interceptor = getInterceptor("application/json","application/json", null)
        return getAuthRequestService(token, tokenSecret, interceptor)
                .getCurrentAccount("v1.7")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { apiResponse ->

                    // Check for free trails that they are allowed to download again
                    RepositoryFactory.user.currentUser(realm)?.apply {
                        ClientFactory.trail.checkAvailabilityForFreeTrail(realm, id, authToken, authTokenSecret)
                                .subscribe({ /*Nothing*/ }, { /*No op*/ })
                    }

                    mapCurrentAccount(apiResponse, token, tokenSecret, realm)
                }
    }

    fun getCurrentAccountSync(realm: Realm, token: String, tokenSecret: String): User? {
        try {
            val interceptor = getInterceptor("application/json","application/json", null)
            val accountInfoCall = getAuthRequestService(token, tokenSecret, interceptor).getCurrentAccountSync("v1.7")
            // Blocks the calling thread, so this method must not run on the main thread.
            val accountInfoResponse = accountInfoCall.execute()
            if (accountInfoResponse.isSuccessful) {
                accountInfoResponse.body()?.let { accountDto ->
                    return mapCurrentAccount(accountDto, token, tokenSecret, realm)
                }
            }
        } catch (e: Throwable) {
            // `Exceptions.propagate` rethrows runtime exceptions as they are and wraps checked
            // ones, so callers see only unchecked exceptions.
            throw Exceptions.propagate(e)
        }
        return null
    }

    /**
     * Requires that no Realm transaction is already open on `realm`. It begins its own transaction
     * and cancels it on any failure before rethrowing.
     */
    private fun mapCurrentAccount(response: UserDto, token: String, tokenSecret: String, realm: Realm): User {
        // The DTO comes back without the token pair, so the pair used for the request is copied
        // onto it. The stored user then carries it for later signed calls.
        response.authToken = token
        response.authTokenSecret = tokenSecret
        try {
            realm.beginTransaction()
            val user = User.map(realm, response)
            // This runs inside the try block. If the later copy or commit throws, the preference
            // keeps the new id even though the Realm write is cancelled.
            TrailLinkPreferences.setCurrentUserApiId(response.acctId)
            realm.copyToRealmOrUpdate(user)
            realm.commitTransaction()
            return user
        } catch (e: Throwable) {
            realm.cancelTransaction()
            throw Exceptions.propagate(e)
        }
    }

    fun getAccountImages(realm: Realm, acctId: Long): Observable<List<TrailImage>> {
        val interceptor = getInterceptor("application/json","application/json", "YOUR_CONSUMER_KEY")
        return getAuthenticatedRequestService(realm, interceptor, AccountService::class.java)
                .getUserImages("v1.7", acctId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { apiResponse ->
                    try {
                        realm.beginTransaction()
                        // All images are mapped before the user is touched. A failure there
                        // cancels the whole transaction and leaves the old image list in place.
                        val images = TrailImage.map(realm, apiResponse)
                        RepositoryFactory.user.currentUser(realm)?.apply {
                            // Clearing and then refilling replaces the user's image list with
                            // exactly the server's set, so images the server no longer returns are
                            // dropped from the user.
                            trailImages.clear()
                            trailImages.addAll(images)
                            realm.copyToRealmOrUpdate(this)
                        }
                        // The images are stored even when there is no current user to attach them
                        // to.
                        realm.copyToRealmOrUpdate(images)
                        realm.commitTransaction()
                        images
                    } catch (e: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                }
    }

    fun updateAccountImage(realm: Realm, acctId: Long, contentType: String, file: ByteArray): Observable<Long> {
        val requestBody = file.toRequestBody(contentType.toMediaType())
        // No interceptor is passed, so this request carries only what the authenticated service
        // adds by default. The content type comes from `requestBody`.
        return getAuthenticatedRequestService(realm, null, AccountService::class.java)
                .updateAccountImage("v1.7", acctId, requestBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { acctImgId ->
                    try {
                        realm.beginTransaction()
                        RepositoryFactory.user.currentUser(realm)?.apply {
                            // The server answers with the new image id, which is stored on the
                            // current user and also emitted.
                            this.imageId = acctImgId
                            realm.copyToRealmOrUpdate(this)
                        }
                        realm.commitTransaction()
                        acctImgId
                    } catch (e: Throwable) {
                        realm.cancelTransaction()
                        throw Exceptions.propagate(e)
                    }
                }
    }


    //###################################################  TRAIL RELATIONS #################################################

    /**
     * Gets all trail relations for the user and maps them onto the current user
     * @return the current user
     */
    fun getTrailsForAccount(realm: Realm, acctId: Long): Observable<User> {
        val interceptor = getInterceptor("application/json", "application/json", null)
        return getAuthenticatedRequestService(realm, interceptor, AccountService::class.java)
                .getTrailsForAccount("v1.7", acctId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { trailRelations ->
                    mapAccountTrails(realm, trailRelations)!!
                }
    }

    fun getTrailsForAccountSync(realm: Realm, acctId: Long): User? {
        val interceptor = getInterceptor("application/json", "application/json", null)
        try {
            val accountTrailRelationsCall = getAuthenticatedRequestService(realm, interceptor, AccountService::class.java).getTrailsForAccountSync("v1.7", acctId)
            val accountTrailRelationsResponse = accountTrailRelationsCall.execute()
            if (accountTrailRelationsResponse.isSuccessful) {
                // A successful response with an empty body returns null, the same as a failed
                // response.
                val accountTrailRelationsDto = accountTrailRelationsResponse.body() ?: return null
                return mapAccountTrails(realm, accountTrailRelationsDto)
            }
        } catch (e: Throwable) {
            throw Exceptions.propagate(e)
        }
        return null
    }

    /**
     * Rebuilds the current user's four trail lists from the server's relations. The lists are
     * cleared in one transaction, which is committed before the loop because `mapRelations` opens
     * its own transaction for each relation. Relations for locally cached trails are applied
     * before this method returns. Relations for uncached trails are applied later, after a
     * download, so the returned user may still lack them.
     */
    private fun mapAccountTrails(realm: Realm, trailRelationDtos: List<TrailRelationResponseDto>): User? {
        try {
            realm.beginTransaction()
            RepositoryFactory.user.currentUser(realm)?.apply {
                subscribedTrails.clear()
                favoriteTrails.clear()
                completedTrails.clear()
                redeemedTrails.clear()
                realm.copyToRealmOrUpdate(this)
            }
            realm.commitTransaction()

            trailRelationDtos.forEach { trailRelation ->
                val relation = trailRelation.relation ?: ""
                val relationTrail = realm.where(Trail::class.java).equalTo("id", trailRelation.trailId).findFirst()
                if (relationTrail != null) {
                    mapRelations(realm, relation, relationTrail)
                }
                else {
                    /*
                     * The trail is not cached locally, so get it from the server
                     * and add the relation once the download returns. The answer is
                     * stored on the main thread, through a Realm opened there: the given
                     * one may belong to a worker thread and be closed by then.
                     */
                    Observable.defer {
                        val mainRealm = Realm.getDefaultInstance()
                        ClientFactory.trail.trailWithId(mainRealm, trailRelation.trailId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .map { downloadedTrail ->
                                mapRelations(mainRealm, relation, downloadedTrail)
                            }.doFinally { mainRealm.close() }
                    }.subscribeOn(AndroidSchedulers.mainThread()).subscribe({ /*Do Nothing*/ }, { /*No op*/ })
                }
            }

            return RepositoryFactory.user.currentUser(realm)
        } catch (e: Throwable) {
            // This also runs when a failure happens after the first commit. In that case no
            // transaction is open on `realm`.
            realm.cancelTransaction()
            throw Exceptions.propagate(e)
        }
    }

    /**
     * Opens and commits one transaction per call, so it must not be called while `realm` is
     * already in a transaction. If there is no current user, nothing is written. Each `isTrail…`
     * check keeps a trail from being added twice to the same list. For example, a second "FAV"
     * relation for trail 12 leaves `favoriteTrails` unchanged. "SBS" adds to `subscribedTrails`,
     * "CMP" to `completedTrails`, and "FRE" or "TKN" to `redeemedTrails`. "SBS", "FRE" and "TKN"
     * also clear `isPreviewed` on the trail. Any other code changes no list, but the user is still
     * copied and the transaction committed.
     */
    private fun mapRelations(realm: Realm, relation: String, relationTrail: Trail) {
        RepositoryFactory.user.currentUser(realm)?.apply {
            realm.beginTransaction()
            when (relation) {
                "FAV" -> if (!this.isTrailFavorited(relationTrail.id)) favoriteTrails.add(relationTrail)
                "SBS" -> {
                    if (!this.isTrailSubscribed(relationTrail.id)) subscribedTrails.add(relationTrail)
                    relationTrail.isPreviewed = false
                }
                "CMP" -> if (!this.isTrailCompleted(relationTrail.id)) completedTrails.add(relationTrail)
                "FRE", "TKN" -> {
                    if (!this.isTrailRedeemed(relationTrail.id)) redeemedTrails.add(relationTrail)
                    relationTrail.isPreviewed = false // Clear preview flag
                }
            }
            realm.copyToRealmOrUpdate(this)
            realm.commitTransaction()
        }
    }

    @Suppress("unused")
    fun createAccount(account: UserDto): Observable<String> {
        val interceptor = getInterceptor("application/json","application/json", "YOUR_CONSUMER_KEY")
        // Uses the unauthenticated service, since no user or token exists before an account is
        // created.
        return getUnauthenticatedRequestService(interceptor, AccountService::class.java)
                .createAccount("v1.7", account)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    @Suppress("unused")
    fun deleteAccount(realm: Realm, acctId: Long): Observable<Boolean> {
        val interceptor = getInterceptor("application/json", "application/json", null)
        return getAuthenticatedRequestService(realm, interceptor, AccountService::class.java)
                .deleteAccount("v1.7", acctId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Retrofit builds its implementation at run time. Every call whose path contains
     * `{apiVersion}` gets that value from the callers, which pass "v1.7". Methods that return
     * `Call` are the blocking variants used with `execute()`, and methods that return `Observable`
     * are the asynchronous ones.
     */
    private interface AccountService {

        /**
         * The four form fields carry the same values that `getLoginService` adds to the OAuth
         * signature parameters.
         */
        @FormUrlEncoded
        @POST("/oauth.ashx")
        fun login(@Field("x_auth_mode") xAuthMode: String, @Field("scope") scope: String,
                  @Field("x_auth_username") emailOrUsername: String, @Field("x_auth_password") pwd: String): Observable<String>

        @GET("/fbauth.ashx")
        fun loginFacebook(@Query("fbtoken") fbToken: String): Observable<String>

        @GET("/GoogleAuth.ashx")
        fun loginGoogle(@Query("id_token") idToken: String): Observable<String>

        @GET("/{apiVersion}/me/")
        fun getCurrentAccount(@Path("apiVersion") apiVersion: String): Observable<UserDto>

        /**
         * Same endpoint as `getCurrentAccount`, but this one returns a `Call` for the blocking
         * path.
         */
        @GET("/{apiVersion}/me/")
        fun getCurrentAccountSync(@Path("apiVersion") apiVersion: String): Call<UserDto>

        /**
         * Reads from the account's trail images path, while `updateAccountImage` posts to the
         * account's own images path.
         */
        @GET("/{apiVersion}/Accounts/{acctID}/Trails/Images/")
        fun getUserImages(@Path("apiVersion") apiVersion: String, @Path("acctID") userId: Long): Observable<List<TrailImageDto>>

        @POST("/{apiVersion}/Accounts/{acctID}/Images/")
        fun updateAccountImage(@Path("apiVersion") apiVersion: String, @Path("acctID") acctID: Long, @Body photo: RequestBody): Observable<Long>

        @GET("/{apiVersion}/Accounts/{acctID}/Trails/")
        fun getTrailsForAccount(@Path("apiVersion") apiVersion: String, @Path("acctID") acctId: Long): Observable<List<TrailRelationResponseDto>>

        @GET("/{apiVersion}/Accounts/{acctID}/Trails/")
        fun getTrailsForAccountSync(@Path("apiVersion") apiVersion: String, @Path("acctID") acctId: Long): Call<List<TrailRelationResponseDto>>

        @POST("/{apiVersion}/Accounts/")
        fun createAccount(@Path("apiVersion") apiVersion: String, @Body account: UserDto): Observable<String>

        /**
         * The server's answer is emitted as a Boolean. No local Realm data is changed here.
         */
        @DELETE("/{apiVersion}/Accounts/{acctID}")
        fun deleteAccount(@Path("apiVersion") apiVersion: String, @Path("acctID") acctId: Long): Observable<Boolean>
    }
}
