package org.caltevik.traillink.network.clients

import io.realm.Realm
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.repository.RepositoryFactory
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer
import se.akerfeldt.okhttp.signpost.SigningInterceptor

/**
 * Builds the Retrofit services of the clients: unsigned ones on the shared client of
 * RequestServiceFactory, and ones signed with OAuth 1.0a for the signed-in account.
 */
open class BaseClient {

    val loggingInterceptor: HttpLoggingInterceptor
        get() {
            val logger = HttpLoggingInterceptor()
            logger.level = RequestServiceFactory.NETWORK_LOG_LEVEL
            return logger
        }

    /**
     * Sets each header whose value is given; a null value leaves that header out.
     */
    fun getInterceptor(contentType: String?, accept: String?, apiKey: String?): Interceptor {
        return Interceptor { chain ->
            val builder = chain.request().newBuilder()
            contentType?.let { builder.header("Content-Type", it) }
            accept?.let { builder.header("Accept", it) }
            apiKey?.let { builder.header("ApiKey", it) }
            chain.proceed(builder.build())
        }
    }

    fun getOAuthConsumer(token: String, secret: String): OkHttpOAuthConsumer {
        val consumer = OkHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
        consumer.setTokenWithSecret(token, secret)
        return consumer
    }

    fun <S> getUnauthenticatedRequestService(interceptor: Interceptor, serviceClass: Class<S>): S {
        return RequestServiceFactory.createRequestService(serviceClass, interceptor)
    }

    /**
     * Signed with the current user's token pair; with no current user, with an empty one.
     */
    fun <S> getAuthenticatedRequestService(realm: Realm, interceptor: Interceptor?, serviceClass: Class<S>): S {
        val user = RepositoryFactory.user.currentUser(realm)
        return getAuthenticatedRequestService(
            getOAuthConsumer(user?.authToken ?: "", user?.authTokenSecret ?: ""),
            interceptor,
            serviceClass
        )
    }

    /**
     * The caller's headers are set before signing, so the signer sees the final Content-Type
     * (it decides whether form fields are signed); logging comes last and sees the signed request.
     */
    fun <S> getAuthenticatedRequestService(consumer: OkHttpOAuthConsumer, interceptor: Interceptor?, serviceClass: Class<S>): S {
        val builder = OkHttpClient().newBuilder()
        interceptor?.let { builder.addInterceptor(it) }
        builder.addInterceptor(SigningInterceptor(consumer))
        builder.addInterceptor(loggingInterceptor)
        return RequestServiceFactory.createSignedRequestService(serviceClass, builder.build())
    }
}

/**
 * Parses an "a=1&b=x%20y" query string into {a="1", b="x y"}; only values are URL-decoded, keys
 * stay raw.
 */
fun String.asymmetricalPairs(): HashMap<String, String> {
    val dict = HashMap<String, String>()
    val params = split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    try {
        for (parameter in params) {
            val keyValue: Array<String> =
                parameter.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val key = keyValue[0]
            // "a=" or a bare "a" has no value part after the split, and reads as an empty value.
            val value = URLDecoder.decode(keyValue.getOrElse(1) { "" }, "UTF-8")
            // A repeated key keeps its last value.
            dict[key] = value
        }
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }

    return dict
}
