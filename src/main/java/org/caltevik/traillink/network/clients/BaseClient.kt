package org.caltevik.traillink.network.clients

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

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
            val value = URLDecoder.decode(keyValue[1], "UTF-8")
            // A repeated key keeps its last value.
            dict[key] = value
        }
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }

    return dict
}
