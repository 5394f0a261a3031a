// Stand-in for florent37 runtime-permission's request: asks the platform through a headless fragment.
package com.github.florent37.runtimepermission

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class PermissionRequest internal constructor(
    internal val activity: FragmentActivity,
    private val permissions: List<String>
) {
    internal val acceptedCallbacks = ArrayList<(PermissionResult) -> Unit>()
    internal val declinedCallbacks = ArrayList<(PermissionResult) -> Unit>()

    /** Already granted: accepted at once; otherwise the platform dialog is shown. */
    internal fun ask() {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            deliver(PermissionResult(this, permissions, emptyList(), emptyList()))
            return
        }
        val fragment = RequestFragment()
        fragment.request = this
        activity.supportFragmentManager.beginTransaction()
            .add(fragment, "runtime-permission-" + System.identityHashCode(fragment))
            .commitNowAllowingStateLoss()
    }

    internal fun onResult(granted: Map<String, Boolean>) {
        val accepted = ArrayList<String>()
        val denied = ArrayList<String>()
        val foreverDenied = ArrayList<String>()
        for (permission in permissions.distinct()) {
            when {
                granted[permission] == true ||
                    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED ->
                    accepted.add(permission)
                // No rationale to show after a refusal means "don't ask again" was chosen.
                activity.shouldShowRequestPermissionRationale(permission) -> denied.add(permission)
                else -> foreverDenied.add(permission)
            }
        }
        deliver(PermissionResult(this, accepted, denied, foreverDenied))
    }

    private fun deliver(result: PermissionResult) {
        val callbacks = if (result.isAccepted()) acceptedCallbacks else declinedCallbacks
        for (callback in ArrayList(callbacks)) callback(result)
    }

    class RequestFragment : Fragment() {
        internal var request: PermissionRequest? = null
        private var asked = false
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            val request = request
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            request?.onResult(granted)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated after a process restart without its request: nothing to ask.
            if (request == null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }

        override fun onResume() {
            super.onResume()
            val request = request
            if (!asked && request != null) {
                asked = true
                launcher.launch(request.permissions.distinct().toTypedArray())
            }
        }
    }
}
