package org.caltevik.traillink.network.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as UTC "yyyy-MM-dd'T'HH:mm:ss". Reading also accepts a fraction of a second and a
 * trailing "Z", both dropped.
 */
class DateUtcAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    // A new formatter per use, as SimpleDateFormat is not thread-safe.
    private val format: SimpleDateFormat
        get() {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format
        }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(format.format(src))
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val text = json.asString.replace(Regex("(\\.\\d+)?Z?$"), "")
        try {
            return format.parse(text) ?: throw JsonParseException(json.asString)
        } catch (e: ParseException) {
            throw JsonParseException(e)
        }
    }
}
