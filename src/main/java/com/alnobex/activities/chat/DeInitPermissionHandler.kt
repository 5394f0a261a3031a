/*
 * Reacts to a permission result for the chat activity by showing a dialog. A plain denial gets a
 * retry dialog, and a permanent denial gets a dialog that leads to the app settings.
 */
package com.alnobex.activities.chat

import com.alnobex.R
import com.alnobex.customView.CustomDialog
import com.github.florent37.runtimepermission.PermissionResult

internal class DeInitPermissionHandler(internal val activity: ChatActivity) : (PermissionResult) -> Unit {
    override fun invoke(e: PermissionResult) {
        // Branches are checked in order, so a result reporting both kinds of denial gets only the
        // retry dialog; a result with neither shows nothing.
        when {
            e.hasDenied() -> {
                val mPermissionMsg =
                    CustomDialog(activity, DeInitDeniedDialogListener(this, e))
                mPermissionMsg.show(
                    "Afri Ride", activity.getString(R.string.please_accept_our_permission)
                )
            }
            e.hasForeverDenied() -> {
                val mSettings = CustomDialog(
                    activity, DeInitSettingsDialogListener(this, e)
                )
                mSettings.show(
                    activity.getString(R.string.please_accept_our_permission_from_app_setting)
                )
            }
        }
    }
}
