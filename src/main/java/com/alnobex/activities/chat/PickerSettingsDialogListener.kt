/*
 * Dialog listener that sends the user to the app settings through the permission result on
 * confirmation.
 */
package com.alnobex.activities.chat

import com.alnobex.customView.CustomDialog
import com.github.florent37.runtimepermission.PermissionResult

class PickerSettingsDialogListener(private val e: PermissionResult): CustomDialog.DialogListener() {
    override fun okClick() {
        super.okClick()
        e.goToSettings()
    }
}
