// Working replacement for com.github.florent37.runtimepermission: the library is not served by
// the registry reachable here (not served), so this small version asks through the platform.
package com.github.florent37.runtimepermission

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/**
 * A headless fragment that requests permissions once its activity is resumed, reports the
 * outcome to listener and removes itself. A refused permission counts as forever denied when the
 * system would show no rationale for it any more.
 */
class PermissionFragment : Fragment() {
    internal var permissions: List<String> = emptyList()
    internal var listener: ((PermissionResult) -> Unit)? = null
    private var requested = false

    override fun onResume() {
        super.onResume()
        // Recreated by the system, this fragment has no request to make or report.
        if (listener == null) {
            remove()
        } else if (!requested) {
            requested = true
            @Suppress("DEPRECATION")
            requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
        }
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val listener = listener
        // An interrupted request answers with no permissions; it is reported to nobody.
        if (permissions.isEmpty() || listener == null) {
            remove()
            return
        }
        val accepted = ArrayList<String>()
        val denied = ArrayList<String>()
        val foreverDenied = ArrayList<String>()
        permissions.forEachIndexed { index, permission ->
            when {
                grantResults[index] == PackageManager.PERMISSION_GRANTED -> accepted.add(permission)
                shouldShowRequestPermissionRationale(permission) -> denied.add(permission)
                else -> foreverDenied.add(permission)
            }
        }
        remove()
        listener(PermissionResult(accepted, denied, foreverDenied))
    }

    private fun remove() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    internal companion object {
        const val TAG = "RUNTIME_PERMISSION_FRAGMENT"
        private const val REQUEST_CODE = 23000
    }
}
