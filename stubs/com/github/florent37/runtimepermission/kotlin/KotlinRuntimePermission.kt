// Stand-in for florent37 runtime-permission's Kotlin API (askPermission / onAccepted / onDeclined).
package com.github.florent37.runtimepermission.kotlin

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.PermissionRequest
import com.github.florent37.runtimepermission.PermissionResult

class KotlinRuntimePermission internal constructor(private val request: PermissionRequest) {

    fun onAccepted(callback: (PermissionResult) -> Unit): KotlinRuntimePermission {
        request.acceptedCallbacks.add(callback)
        return this
    }

    fun onDeclined(callback: (PermissionResult) -> Unit): KotlinRuntimePermission {
        request.declinedCallbacks.add(callback)
        return this
    }
}

fun FragmentActivity.askPermission(
    vararg permissions: String,
    acceptedblock: (PermissionResult) -> Unit
): KotlinRuntimePermission {
    val request = PermissionRequest(this, permissions.toList())
    val kotlinPermission = KotlinRuntimePermission(request).onAccepted(acceptedblock)
    request.ask()
    return kotlinPermission
}

fun Fragment.askPermission(
    vararg permissions: String,
    acceptedblock: (PermissionResult) -> Unit
): KotlinRuntimePermission = requireActivity().askPermission(*permissions, acceptedblock = acceptedblock)
