package org.caltevik.traillink.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip
import es.dmoral.toasty.Toasty
import org.caltevik.traillink.R

// region Context

fun Context.getColorX(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getFontX(@FontRes id: Int): Typeface? = ResourcesCompat.getFont(this, id)

fun Context.showToast(message: String, duration: Int) {
    Toasty.normal(this, message, duration).show()
}

/**
 * The same toast for callers that hold a context rather than being one.
 */
@JvmName("showToastFor")
fun showToast(context: Context, message: String, duration: Int) {
    context.showToast(message, duration)
}

fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

// endregion

// region Fragment

fun Fragment.getColorX(@ColorRes id: Int): Int = requireContext().getColorX(id)

// endregion

// region Activity

/**
 * Closes the soft keyboard for whatever view has focus.
 */
fun Activity.hideKeyboard() {
    val view = currentFocus ?: View(this)
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

// endregion

// region EditText

/**
 * Shows a clear icon at the end of the field while it holds text. Tapping the icon empties the
 * field and then runs action.
 */
@SuppressLint("ClickableViewAccessibility")
fun EditText.setupClearButtonWithAction(action: (() -> Unit)? = null) {
    val clearIcon = AppCompatResources.getDrawable(context, R.drawable.ic_close_black_24dp)
    val refreshIcon = {
        val drawables = compoundDrawables
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
            if (text.isNullOrEmpty()) null else clearIcon, drawables[3])
    }
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) = refreshIcon()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    setOnTouchListener { _, event ->
        val icon = compoundDrawables[2]
        if (icon != null && event.action == MotionEvent.ACTION_UP &&
            event.x >= width - paddingRight - icon.bounds.width()) {
            setText("")
            action?.invoke()
            true
        } else {
            false
        }
    }
    refreshIcon()
}

// endregion

// region Chip

/**
 * A checkable chip: green with white text when checked, white with dark text and a green outline
 * when not.
 */
fun Chip.styleChipView() {
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    isCheckable = true
    isCheckedIconVisible = false
    chipBackgroundColor = ColorStateList(states, intArrayOf(context.getColorX(R.color.RTCGreen), context.getColorX(R.color.White)))
    setTextColor(ColorStateList(states, intArrayOf(context.getColorX(R.color.TextWhite), context.getColorX(R.color.TextDark))))
    chipStrokeColor = ColorStateList.valueOf(context.getColorX(R.color.RTCGreen))
    chipStrokeWidth = resources.displayMetrics.density
}

// endregion
