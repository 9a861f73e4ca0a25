// Working replacement for me.gujun.android.span: the library is not served by the registry
// reachable here (not served), so this small DSL builds the same styled text.
package me.gujun.android.span

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan

/**
 * Styled text: a span's own text followed by the child spans appended to it. Its own text gets
 * the colour, typeface and size (in pixels) the span sets; what it leaves unset comes from its
 * style, then from the span it was appended to.
 */
class Span internal constructor(private val parent: Span?) : SpannableStringBuilder() {
    var textColor: Int? = null
    var typeface: Typeface? = null
    var textSize: Int? = null
    var style: Span? = null

    private val resolvedTextColor: Int? get() = textColor ?: style?.textColor ?: parent?.resolvedTextColor
    private val resolvedTypeface: Typeface? get() = typeface ?: style?.typeface ?: parent?.resolvedTypeface
    private val resolvedTextSize: Int? get() = textSize ?: style?.textSize ?: parent?.resolvedTextSize

    /** Styles target's text from start to end with this span's properties. */
    internal fun styleRange(target: SpannableStringBuilder, start: Int, end: Int) {
        resolvedTextColor?.let { target.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        resolvedTypeface?.let { target.setSpan(TypefaceSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        resolvedTextSize?.let { target.setSpan(AbsoluteSizeSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    private class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }
}

/** Builds styled text from the spans appended in init. */
fun span(init: Span.() -> Unit): Span = Span(null).apply(init)

/** A set of properties for spans to take through their style. */
fun style(init: Span.() -> Unit): Span = Span(null).apply(init)

/** Appends text styled by what init sets and by style, followed by any spans init appends. */
fun Span.span(text: CharSequence = "", style: Span? = null, init: Span.() -> Unit = {}): Span {
    val child = Span(this)
    child.style = style
    child.init()
    val start = length
    append(text)
    child.styleRange(this, start, length)
    append(child)
    return this
}
