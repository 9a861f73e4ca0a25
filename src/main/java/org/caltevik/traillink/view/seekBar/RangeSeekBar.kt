package org.caltevik.traillink.view.seekBar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import org.caltevik.traillink.R

/**
 * A bar with two thumbs that pick a range between absoluteMinValue and absoluteMaxValue. The
 * selected values are drawn above the thumbs.
 */
@SuppressLint("ViewConstructor")
class RangeSeekBar<T : Number>(
    private val absoluteMinValue: T,
    private val absoluteMaxValue: T,
    context: Context?
) : View(context) {

    fun interface OnRangeSeekBarChangeListener<T : Number> {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<T>, minValue: T, maxValue: T)
    }

    private enum class Thumb { MIN, MAX }

    private val absMin = absoluteMinValue.toDouble()
    private val absMax = absoluteMaxValue.toDouble()

    // Thumb positions as fractions of the bar, 0 at the left end and 1 at the right.
    private var normalizedMinValue = 0.0
    private var normalizedMaxValue = 1.0

    private var pressedThumb: Thumb? = null
    private var listener: OnRangeSeekBarChangeListener<T>? = null

    private val density = resources.displayMetrics.density
    private val thumbRadius = 12 * density
    private val green = ContextCompat.getColor(getContext(), R.color.RTCGreen)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4 * density }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(getContext(), R.color.TextDark)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }

    val selectedMinValue: T
        get() = valueOf(normalizedMinValue)

    val selectedMaxValue: T
        get() = valueOf(normalizedMaxValue)

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener<T>) {
        this.listener = listener
    }

    /**
     * Takes a value in the bar's own units (e.g. 5 on a 0 to 25 bar), kept within the bar and not
     * above the selected maximum. The listener is not told.
     */
    fun setNormalizedMinValue(value: Double) {
        normalizedMinValue = normalize(value).coerceAtMost(normalizedMaxValue)
        invalidate()
    }

    /**
     * Takes a value in the bar's own units, kept within the bar and not below the selected
     * minimum. The listener is not told.
     */
    fun setNormalizedMaxValue(value: Double) {
        normalizedMaxValue = normalize(value).coerceAtLeast(normalizedMinValue)
        invalidate()
    }

    private fun normalize(value: Double): Double {
        if (absMax == absMin) return 0.0
        return ((value - absMin) / (absMax - absMin)).coerceIn(0.0, 1.0)
    }

    /**
     * Whole-number bars report rounded values.
     */
    @Suppress("UNCHECKED_CAST")
    private fun valueOf(normalized: Double): T {
        val value = absMin + normalized * (absMax - absMin)
        return when (absoluteMinValue) {
            is Int -> Math.round(value).toInt()
            is Long -> Math.round(value)
            is Float -> value.toFloat()
            else -> value
        } as T
    }

    private val lineStart: Float
        get() = paddingLeft + thumbRadius

    private val lineEnd: Float
        get() = width - paddingRight - thumbRadius

    private fun screenX(normalized: Double): Float = (lineStart + normalized * (lineEnd - lineStart)).toFloat()

    private fun normalizedX(x: Float): Double {
        if (lineEnd <= lineStart) return 0.0
        return ((x - lineStart) / (lineEnd - lineStart)).toDouble().coerceIn(0.0, 1.0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            (200 * density).toInt()
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        val height = (textPaint.textSize + 4 * density + 2 * thumbRadius + 2 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height - paddingBottom - thumbRadius - density
        val minX = screenX(normalizedMinValue)
        val maxX = screenX(normalizedMaxValue)

        // The whole bar in grey, the selected part in green.
        linePaint.color = ContextCompat.getColor(context, R.color.TextLight)
        canvas.drawLine(lineStart, centerY, lineEnd, centerY, linePaint)
        linePaint.color = green
        canvas.drawLine(minX, centerY, maxX, centerY, linePaint)

        for (x in listOf(minX, maxX)) {
            thumbPaint.style = Paint.Style.FILL
            thumbPaint.color = ContextCompat.getColor(context, R.color.White)
            canvas.drawCircle(x, centerY, thumbRadius, thumbPaint)
            thumbPaint.style = Paint.Style.STROKE
            thumbPaint.color = green
            canvas.drawCircle(x, centerY, thumbRadius, thumbPaint)
        }

        val textY = centerY - thumbRadius - 4 * density
        canvas.drawText(selectedMinValue.toString(), minX, textY, textPaint)
        canvas.drawText(selectedMaxValue.toString(), maxX, textY, textPaint)
    }

    /**
     * A touch takes the nearer thumb (the max thumb when both sit at the left end) and moves it,
     * never past the other thumb. The listener hears the new range when the finger lifts.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val minDistance = abs(event.x - screenX(normalizedMinValue))
                val maxDistance = abs(event.x - screenX(normalizedMaxValue))
                pressedThumb = when {
                    minDistance < maxDistance -> Thumb.MIN
                    minDistance > maxDistance -> Thumb.MAX
                    normalizedMaxValue == 0.0 -> Thumb.MAX
                    event.x < screenX(normalizedMinValue) -> Thumb.MIN
                    else -> Thumb.MAX
                }
                parent?.requestDisallowInterceptTouchEvent(true)
                moveThumb(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveThumb(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) moveThumb(event.x)
                pressedThumb = null
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue)
            }
        }
        return true
    }

    private fun moveThumb(x: Float) {
        when (pressedThumb) {
            Thumb.MIN -> normalizedMinValue = normalizedX(x).coerceAtMost(normalizedMaxValue)
            Thumb.MAX -> normalizedMaxValue = normalizedX(x).coerceAtLeast(normalizedMinValue)
            null -> return
        }
        invalidate()
    }
}
