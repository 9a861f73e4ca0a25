// Working replacement for com.github.florent37.runtimepermission: the library is not served by
// the registry reachable here (not served), so this small version asks through the platform.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.PermissionFragment
import com.github.florent37.runtimepermission.PermissionResult

/**
 * One permission request. accepted runs when every permission is granted, at once if they all
 * already are; otherwise the onDeclined block runs with the result.
 */
class KotlinRuntimePermission internal constructor(
        private val activity: FragmentActivity?,
        private val permissions: List<String>,
        private val accepted: (PermissionResult) -> Unit) {

    private var declined: ((PermissionResult) -> Unit)? = null

    fun onDeclined(block: (PermissionResult) -> Unit): KotlinRuntimePermission {
        declined = block
        return this
    }

    /** Without an activity (a fragment that is not attached) there is nothing to ask through. */
    internal fun ask() {
        val activity = activity ?: return
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            accepted(PermissionResult(permissions, emptyList(), emptyList()))
            return
        }
        val fragment = PermissionFragment()
        fragment.permissions = missing
        fragment.listener = { result ->
            if (result.isAccepted()) accepted(result) else declined?.invoke(result)
        }
        activity.supportFragmentManager.beginTransaction()
                .add(fragment, PermissionFragment.TAG)
                .commitAllowingStateLoss()
    }
}

fun FragmentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): KotlinRuntimePermission =
        KotlinRuntimePermission(this, permissions.toList(), acceptedblock).also { it.ask() }

fun Fragment.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): KotlinRuntimePermission =
        KotlinRuntimePermission(activity, permissions.toList(), acceptedblock).also { it.ask() }
