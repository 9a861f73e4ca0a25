package org.caltevik.traillink.dialogFragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Shown when a Facebook log-in gave no e-mail address: the account needs that permission.
 */
class FacebookEmailDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle("E-mail Required")
                .setMessage("TrailLink needs your e-mail address to sign you in. Please log in with Facebook again and allow access to your e-mail.")
                .setPositiveButton("OK", null)
                .create()
    }
}
