package com.alnobex.utility

import android.util.Log

import com.alnobex.models.FireMessage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference

/**
 * Reports one forwarded copy. The key comes from the copy's own reference, because sendForwardMessage
 * reuses one message object for every room and its id ends up as the last room's key.
 */
class ForwardMessageListener(private val mMessageRef: DatabaseReference, private val mFireHelper: FireHelper, private val mFireMessage: FireMessage) : OnCompleteListener<Void> {

    private val TAG = ForwardMessageListener::class.java.name

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            mFireHelper.mFireListener?.onMessageId(mMessageRef.key.toString())
        } else {
            Log.e(TAG, "Forward of message type " + mFireMessage.type + " failed : " + task.exception?.message)
            mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
        }
    }
}
