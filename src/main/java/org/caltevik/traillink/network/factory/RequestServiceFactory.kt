/*
 * Builds Retrofit service proxies for one API base URL, all sharing one OkHttp client that
 * initialize configures. initialize rebuilds that client from its current value, adding the
 * Brotli, standard-header and 401 interceptors, 120-second timeouts and a disk cache, plus logging
 * in QA builds, and then empties the cache. Each public create method pairs a fresh Retrofit
 * builder with either the shared client or a caller-supplied client. Every builder uses the
 * RxJava2 adapter and either Gson or string conversion. Services created before initialize keep
 * the default client, which has none of this configuration.
 */
package org.caltevik.traillink.network.factory

import android.content.Context
import com.google.gson.GsonBuilder
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.brotli.BrotliInterceptor
import okhttp3.logging.HttpLoggingInterceptor
import org.caltevik.traillink.BuildConfig
import org.caltevik.traillink.network.ToStringConverterFactory
import org.caltevik.traillink.network.adapter.DateUtcAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RequestServiceFactory {

    /**
     * Timeouts are in seconds and are converted in appendTimeouts, so each limit is two minutes.
     */
    private const val NETWORK_CONNECT_TIMEOUT = 120
    private const val NETWORK_READ_TIMEOUT = 120
    private const val NETWORK_WRITE_TIMEOUT = 120

    private const val BASE_URL_RELEASE = "https://api.service-host.example/v1.7/"
    private const val BASE_URL_DEBUG = "https://api.service-host.example/v1.7/"

    /**
     * Read once when the object is first used; when true, initialize adds the logging interceptor.
     */
    private val LOG_NETWORK_REQUESTS: Boolean = BuildConfig.QA_MODE

    /**
     * Retrofit keeps the client it was built with, so replacing this value affects only services
     * created afterwards.
     */
    private var okHttpClient: OkHttpClient = OkHttpClient()

    /**
     * BODY logs request and response headers and bodies; NONE logs nothing.
     */
    val NETWORK_LOG_LEVEL: HttpLoggingInterceptor.Level
        get() {
            if (BuildConfig.QA_MODE) {
                return HttpLoggingInterceptor.Level.BODY
            } else {
                return HttpLoggingInterceptor.Level.NONE
            }
        }

    /**
     * Evaluated on each Retrofit builder, so the traillink.host property is read again every time
     * a service is created.
     */
    private val apiUrl: String
        get() {
            return baseUrl
        }

    private val baseUrl: String
        get() {
            // Both branches go through hostedUrl, so the host override applies in QA and release
            // builds alike.
            val url = if (BuildConfig.QA_MODE) BASE_URL_DEBUG else BASE_URL_RELEASE
            return hostedUrl(url)
        }

    /**
     * The host setting: with the system property "traillink.host" set (e.g. "http://127.0.0.1:8080"),
     * the scheme, host and port of url are replaced by it; unset, url is returned as written.
     */
    @JvmStatic
    fun hostedUrl(url: String): String {
        val host = System.getProperty("traillink.host") ?: return url
        return url.replaceFirst(Regex("^[a-z]+://[^/]+"), host.trimEnd('/'))
    }

    /**
     * One instance is shared by all builders, and calls are subscribed on the io scheduler by
     * default.
     */
    private val rxAdapterFactory: RxJava2CallAdapterFactory by lazy {
        RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
    }

    /**
     * Date fields go through DateUtcAdapter, and lenient parsing accepts JSON that strict Gson
     * would reject.
     */
    private val jsonParser: GsonConverterFactory by lazy {
        GsonConverterFactory.create(
            GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateUtcAdapter())
                .setLenient()
                .create()
        )
    }
    /**
     * The level is fixed when this is first used, and the value of the Authorization header is
     * hidden in the logs.
     */
    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        val logger = HttpLoggingInterceptor()
        logger.level = NETWORK_LOG_LEVEL
        logger.redactHeader("Authorization")
        logger
    }

    private val unauthorizedInterceptor: Interceptor by lazy {
        Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)

            if (response.code == 401) {
                // unauthorized responses are passed through unchanged
            }
            response
        }
    }


    /**
     * The getter returns a new Interceptor on each read; appendInterceptors reads it once per
     * initialize.
     */
    private val requestInterceptor: Interceptor
        get() {
            return Interceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                // addHeader appends, so a request that already sets Content-Type or Accept sends
                // both values.
                this@RequestServiceFactory.appendStandardHeaders(requestBuilder)
                // The method and body of the original request are carried over unchanged, so only
                // the headers differ.
                val request = requestBuilder.method(
                    original.method, original
                        .body
                ).build()

                return@Interceptor chain.proceed(request)
            }
        }


    fun initialize(context: Context) {
        val builder = okHttpClient.newBuilder()
        appendInterceptors(builder)
        appendTimeouts(builder)
        appendCache(builder, context)
        // Added last, so the logger sees the headers that the earlier interceptors added.
        if (LOG_NETWORK_REQUESTS) {
            builder.addInterceptor(loggingInterceptor)
        }
        okHttpClient = builder.build()
        // Empties the cache directory, so responses stored by earlier runs are not served.
        clearCache()
    }


    fun <S> createRequestService(requestClass: Class<S>): S {
        return this.createRequestService(this.createRetrofitBuilder(), requestClass)
    }


    /**
     * Same as above, on a client built from okHttpClient with the caller's interceptor added last,
     * so its headers replace the standard ones.
     */
    fun <S> createRequestService(requestClass: Class<S>, interceptor: Interceptor): S {
        return createSignedRequestService(createRetrofitBuilder(), okHttpClient.newBuilder().addInterceptor(interceptor).build(), requestClass)
    }

    /**
     * The client is used as given, so it gets the shared interceptors, timeouts and cache only if
     * it was derived from okHttpClient.
     */
    fun <S> createSignedRequestService(requestClass: Class<S>, client: OkHttpClient): S {
        return createSignedRequestService(createSignedRetrofitBuilder(), client, requestClass)
    }

    /**
     * The login builder differs from the others only in its converter.
     */
    fun <S> createLoginRequestService(requestClass: Class<S>, client: OkHttpClient): S {
        return createLoginRequestService(createLoginRetrofitBuilder(), client, requestClass)
    }

    private fun clearCache() {
        val cache = okHttpClient.cache
        // There is no cache until initialize has run appendCache.
        if (cache != null) {
            cache.evictAll()
        }
    }

    private fun createRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(this.apiUrl)
            .addCallAdapterFactory(rxAdapterFactory) // support for Single
            .addConverterFactory(jsonParser) // response is json
    }

    /**
     * Configured the same way as createRetrofitBuilder.
     */
    private fun createSignedRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(this.apiUrl)
            .addCallAdapterFactory(rxAdapterFactory) // support for Single
            .addConverterFactory(jsonParser) // response is json
    }

    private fun createLoginRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(this.apiUrl)
            .addCallAdapterFactory(rxAdapterFactory) // support for Single
            .addConverterFactory(ToStringConverterFactory()) // response is String
    }

    /**
     * Each builder is new, so the client set here is not shared with other services.
     */
    private fun <S> createRequestService(builder: Retrofit.Builder, requestClass: Class<S>): S {
        return builder
            .client(okHttpClient)
            .build()
            .create(requestClass)
    }

    private fun <S> createSignedRequestService(
        builder: Retrofit.Builder,
        httpClient: OkHttpClient,
        requestClass: Class<S>
    ): S {
        return builder
            .client(httpClient)
            .build()
            .create(requestClass)
    }

    private fun <S> createLoginRequestService(
        builder: Retrofit.Builder,
        httpClient: OkHttpClient,
        requestClass: Class<S>
    ): S {
        return builder
            .client(httpClient)
            .build()
            .create(requestClass)
    }

    private fun appendInterceptors(builder: OkHttpClient.Builder) {
        // Runs first, so the interceptors after it and the caller see decompressed response
        // bodies.
        builder.addInterceptor(BrotliInterceptor)
        builder.addInterceptor(requestInterceptor)
        builder.addInterceptor(unauthorizedInterceptor)
    }

    private fun appendStandardHeaders(builder: Request.Builder) {
        builder.addHeader("Content-Type", "application/json")
        builder.addHeader("Accept", "application/json")
    }

    private fun appendCache(builder: OkHttpClient.Builder, context: Context) {
        // 30 * 1024 * 1024 = 31,457,280 bytes.
        val size = 30 * 1024 * 1024 // 30MB
        val sharedCache = Cache(context.cacheDir, size.toLong())
        builder.cache(sharedCache)
    }

    private fun appendTimeouts(builder: OkHttpClient.Builder) {
        builder.connectTimeout(NETWORK_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.readTimeout(NETWORK_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.writeTimeout(NETWORK_WRITE_TIMEOUT.toLong(), TimeUnit.SECONDS)
    }
}
