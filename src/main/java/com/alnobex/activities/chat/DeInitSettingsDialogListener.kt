/*
 * Handles the dialog for permissions denied forever: confirming opens the app settings through the
 * permission result, and dismissing the dialog finishes the chat activity.
 */
package com.alnobex.activities.chat

import com.alnobex.customView.CustomDialog
import com.github.florent37.runtimepermission.PermissionResult

internal class DeInitSettingsDialogListener(
    private val handler: DeInitPermissionHandler,
    private val e: PermissionResult
) : CustomDialog.DialogListener() {
    override fun okClick() {
        super.okClick()
        e.goToSettings()
    }

    override fun dialogDismiss() {
        super.dialogDismiss()
        handler.activity.finish()
    }
}
