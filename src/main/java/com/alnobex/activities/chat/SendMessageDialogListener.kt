/*
 * Dialog listener that, on confirmation, passes its prepared FireMessage to the chat activity's
 * sendMessage; this listener sends nothing unless the dialog is confirmed.
 */
package com.alnobex.activities.chat

import android.content.Intent
import android.net.Uri
import com.alnobex.customView.CustomDialog
import com.alnobex.models.FireMessage

class SendMessageDialogListener(
    private val mFireMessage: FireMessage,
    private val contactUri: Uri,
    private val activity: ChatActivity,
    private val data: Intent
): CustomDialog.DialogListener() {

    override fun okClick() {
        super.okClick()
        activity.sendMessage(mFireMessage)
    }
}
