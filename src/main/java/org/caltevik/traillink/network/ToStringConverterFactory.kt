/*
 * Lets Retrofit interfaces declare String bodies and results without passing them through a JSON
 * converter.
 */
package org.caltevik.traillink.network

import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Converts String responses and String request bodies as raw text; other types are left to the
 * next factory.
 */
class ToStringConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // string() reads the whole body into memory. A type such as List<String> is not
        // String::class.java, so it gets null and goes to the next factory.
        return if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // The string is sent unchanged as text/plain in UTF-8.
        return if (type == String::class.java) Converter<String, RequestBody> { it.toRequestBody(MEDIA_TYPE) } else null
    }

    companion object {
        /**
         * Built once and shared by every request converter.
         */
        private val MEDIA_TYPE = "text/plain; charset=UTF-8".toMediaType()
    }
}
