/*
 * Handles the retry dialog for a denied permission: confirming requests the permissions again,
 * while dismissing the dialog finishes the chat activity held by the handler.
 */
package com.alnobex.activities.chat

import com.alnobex.customView.CustomDialog
import com.github.florent37.runtimepermission.PermissionResult

internal class WorkThreadDeniedDialogListener(
    private val handler: WorkThreadPermissionHandler,
    private val e: PermissionResult
) : CustomDialog.DialogListener() {
    override fun okClick() {
        super.okClick()
        e.askAgain()
    }

    override fun dialogDismiss() {
        super.dialogDismiss()
        handler.activity.finish()
    }
}
