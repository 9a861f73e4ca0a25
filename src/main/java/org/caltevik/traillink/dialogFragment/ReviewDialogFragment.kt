/*
 * Shows a full-screen, non-cancelable review prompt in two steps. The first panel shows the prompt
 * text from the arguments: no dismisses and asks the host for the contact form, while yes swaps to
 * the second panel. There, yes asks the host for the app review and no thanks just closes. The
 * host context must implement ReviewDialogFragmentListener to receive these requests, and
 * onDismiss records in the preferences that the prompt was shown.
 */
package org.caltevik.traillink.dialogFragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.utility.TrailLinkPreferences

class ReviewDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "ReviewDialogFragment"

        private const val ARG_PROMPT_TEXT = "ARG_PROMPT_TEXT"

        @JvmStatic
        fun newInstance(promptText: String) =
            ReviewDialogFragment().apply {
                // The text is held in the arguments, so a recreated fragment shows the same title.
                arguments = Bundle().apply { putString(ARG_PROMPT_TEXT, promptText) }
            }
    }

    // Interface

    interface ReviewDialogFragmentListener {
        fun onReviewDialogShowAppReview()
        fun onReviewDialogShowContactForm()
    }

    // Properties

    private var listener: ReviewDialogFragmentListener? = null

    /**
     * Gives an empty string when no prompt was set, so the title is blank rather than null.
     */
    private val promptText: String
        get() = arguments?.getString(ARG_PROMPT_TEXT) ?: ""

    // Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_review, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TrailLinkApplication.tracker.trackViewNamed("App Review")

        requireView().findViewById<AppCompatTextView>(R.id.dialog_fragment_review_layout_title).text = promptText
        // The second panel starts hidden so only the first question shows until yes is tapped.
        requireView().findViewById<LinearLayout>(R.id.dialog_fragment_review_layout_two)?.visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.dialog_fragment_review_layout_one_no_button).setOnClickListener {
            // dismiss runs before the listener call, so the prompt is already closing when the
            // host opens the contact form.
            dismiss()
            listener?.onReviewDialogShowContactForm()
        }
        requireView().findViewById<AppCompatButton>(R.id.dialog_fragment_review_layout_one_yes_button).setOnClickListener {
            // Yes keeps the dialog open and only swaps which panel is visible.
            requireView().findViewById<LinearLayout>(R.id.dialog_fragment_review_layout_one)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.dialog_fragment_review_layout_two)?.visibility = View.VISIBLE
        }
        requireView().findViewById<AppCompatButton>(R.id.dialog_fragment_review_layout_two_no_thanks_button).setOnClickListener {
            // Closes with no listener call, though onDismiss still marks the prompt as shown.
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.dialog_fragment_review_layout_two_yes_button).setOnClickListener {
            dismiss()
            listener?.onReviewDialogShowAppReview()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Precondition: the host context must implement ReviewDialogFragmentListener, or this cast
        // throws a ClassCastException when the fragment attaches.
        this.listener = context as ReviewDialogFragmentListener
    }

    override fun onDetach() {
        this.listener = null
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A plain white, match-parent layout becomes the initial dialog content, and the window is
        // then given a white background and match-parent size so the prompt covers the whole
        // screen.
        val layout = RelativeLayout(activity)
        layout.layoutParams = android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,   android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(ContextCompat.getColor(TrailLinkApplication.appContext, R.color.White))

        // Must come before setContentView, since window features can only be requested before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(TrailLinkApplication.appContext, R.color.White)))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // The fragment hands its own flag to the dialog once the dialog is created.
        isCancelable = false

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every button path calls dismiss(), so this flag is set whichever choice the user makes.
        TrailLinkPreferences.hasShownReviewTimer = true
    }
}
