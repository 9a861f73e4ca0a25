/*
 * Dialogs are built in layers: defaultBuilder sets the title and message, singleButtonDialog adds
 * one positive button, and the named alerts supply fixed text or string-resource text with an "OK"
 * button.
 */
package org.caltevik.traillink.helpers

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import org.caltevik.traillink.R

/**
 * The app's alerts, returned unshown so callers can add buttons or listeners before show().
 */
object MaterialDialogHelper {

    fun defaultBuilder(context: Context, title: String, message: String): MaterialDialog {
        return MaterialDialog(context)
            .title(text = title)
            .message(text = message)
    }

    /**
     * No click listener is attached, so the button only closes the dialog unless the caller adds
     * one.
     */
    fun singleButtonDialog(context: Context, title: String, message: String, buttonText: String): MaterialDialog {
        return defaultBuilder(context, title, message)
            .positiveButton(text = buttonText)
    }

    fun networkAlert(context: Context): MaterialDialog {
        return singleButtonDialog(context, "No Connection",
            "An internet connection is required to download trail maps.", "OK")
    }

    fun wifiAlert(context: Context): MaterialDialog {
        return singleButtonDialog(context, "Wi-Fi Required",
            "Downloads are set to Wi-Fi only. Connect to Wi-Fi, or turn off the Wi-Fi only setting to download over your data plan.", "OK")
    }

    /**
     * Unlike the network and Wi-Fi alerts, this alert and noTrailAlert read their text from string
     * resources through the given context, and both use the same error_title heading.
     */
    fun diskSpaceAlert(context: Context): MaterialDialog {
        return singleButtonDialog(context, context.getString(R.string.error_title),
            context.getString(R.string.service_download_disk_space_error), "OK")
    }

    fun noTrailAlert(context: Context): MaterialDialog {
        return singleButtonDialog(context, context.getString(R.string.error_title),
            context.getString(R.string.service_download_trail_error), "OK")
    }
}
