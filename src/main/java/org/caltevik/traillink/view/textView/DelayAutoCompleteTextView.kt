package org.caltevik.traillink.view.textView

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * An AutoCompleteTextView that asks its adapter for suggestions only once typing has paused, so a
 * burst of keystrokes makes one request instead of one per character.
 */
class DelayAutoCompleteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatAutoCompleteTextView(context, attrs) {

    companion object {
        private const val MESSAGE_TEXT_CHANGED = 100
        private const val AUTOCOMPLETE_DELAY_MS = 750L
    }

    private val filterHandler = Handler(Looper.getMainLooper()) { message ->
        filterNow(message.obj as CharSequence?, message.arg1)
        true
    }

    private fun filterNow(text: CharSequence?, keyCode: Int) {
        super.performFiltering(text, keyCode)
    }

    /**
     * Each call replaces the pending one, so only the text at the end of a pause is filtered.
     */
    override fun performFiltering(text: CharSequence?, keyCode: Int) {
        filterHandler.removeMessages(MESSAGE_TEXT_CHANGED)
        filterHandler.sendMessageDelayed(filterHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY_MS)
    }
}
