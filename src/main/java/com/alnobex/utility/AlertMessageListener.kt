package com.alnobex.utility

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference

/**
 * Reports the key of a stored alert message through onMessageId, or the failure through
 * onCancelled.
 */
class AlertMessageListener(private val mFireListener: FireListener?, private val mMessageRef: DatabaseReference) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            mFireListener?.onMessageId(mMessageRef.key.toString())
        } else {
            mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
        }
    }
}
