package org.caltevik.traillink.utility.string

import androidx.core.text.HtmlCompat

/**
 * Plain text from the API's HTML fields. A null input gives null.
 */
object StringHelper {

    /**
     * Drops the tags and decodes entities, e.g. "<p>Fish &amp; chips</p>" gives "Fish & chips".
     */
    fun stringWithoutHtml(string: String?): String? {
        return string?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() }
    }

    /**
     * As stringWithoutHtml, with every line break (including those made from <br> and <p>)
     * turned into one space.
     */
    fun stringWithoutHtmlAndNewline(string: String?): String? {
        return stringWithoutHtml(string)?.replace(Regex("\\s*[\\r\\n]+\\s*"), " ")
    }
}
