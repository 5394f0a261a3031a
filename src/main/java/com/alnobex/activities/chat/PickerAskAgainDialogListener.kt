/*
 * Dialog listener that asks again for the denied permissions when the user confirms the dialog.
 */
package com.alnobex.activities.chat

import com.alnobex.customView.CustomDialog
import com.github.florent37.runtimepermission.PermissionResult

class PickerAskAgainDialogListener(private val e: PermissionResult):
    CustomDialog.DialogListener() {
    override fun okClick() {
        super.okClick()
        e.askAgain()
    }
}
