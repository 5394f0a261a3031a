// Stand-in for florent37 runtime-permission's PermissionResult: the outcome of one request.
package com.github.florent37.runtimepermission

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class PermissionResult internal constructor(
    private val request: PermissionRequest,
    val accepted: List<String>,
    val denied: List<String>,
    val foreverDenied: List<String>
) {
    fun isAccepted(): Boolean = denied.isEmpty() && foreverDenied.isEmpty()

    fun hasDenied(): Boolean = denied.isNotEmpty()

    fun hasForeverDenied(): Boolean = foreverDenied.isNotEmpty()

    /** Asks for the same permissions again; the same callbacks get the new outcome. */
    fun askAgain() {
        request.ask()
    }

    /** Opens this app's page in the system settings. */
    fun goToSettings() {
        val activity = request.activity
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
