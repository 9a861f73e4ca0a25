// Working replacement for com.github.florent37.runtimepermission: the library is not served by
// the registry reachable here (not served), so this small version asks through the platform.
package com.github.florent37.runtimepermission

/**
 * The outcome of one request: the permissions granted, those refused while the system would still
 * ask again (denied), and those refused for good (forever denied).
 */
class PermissionResult internal constructor(
        private val accepted: List<String>,
        private val denied: List<String>,
        private val foreverDenied: List<String>) {

    internal fun isAccepted(): Boolean = denied.isEmpty() && foreverDenied.isEmpty()

    fun hasDenied(): Boolean = denied.isNotEmpty()

    fun hasForeverDenied(): Boolean = foreverDenied.isNotEmpty()
}
