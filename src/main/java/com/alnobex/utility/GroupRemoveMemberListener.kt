package com.alnobex.utility

import com.alnobex.R
import com.alnobex.models.FireAlert
import com.alnobex.models.FireGroupMember
import com.alnobex.models.FireMessage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * After a member is set to status 0, posts the "removed" alert into the group (from the current
 * user, to the member) and ends the member's view of the group at that alert.
 */
class GroupRemoveMemberListener(private val mFireHelper: FireHelper, private val mFireGroupMember: FireGroupMember, private val mGroupId: String) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        postGroupAlert(mFireHelper, task, mGroupId, FireAlert(mFireHelper.mContext.getString(R.string.group_alert_remove_member), MyApplication.mAppInstance.firebaseUserId, mFireGroupMember.user_id)) { mMessage ->
            closeGroupForMember(mFireHelper, mGroupId, mFireGroupMember.user_id.toString(), mMessage)
        }
    }
}

/**
 * When the membership write [task] succeeded, posts [alert] into the group and hands the alert's
 * message id to [onAlertId]; a failure goes to FireHelper's listener as onCancelled.
 */
internal fun postGroupAlert(mFireHelper: FireHelper, task: Task<Void>, mGroupId: String, alert: FireAlert, onAlertId: (String) -> Unit) {
    if (!task.isSuccessful) {
        mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
        return
    }
    val mFireMessage = FireMessage()
    mFireMessage.type = Constants.MESSAGE_TYPE_ALERT
    mFireMessage.alert = alert
    mFireHelper.sendAlertMessage(mGroupId, mFireMessage, true, object : FireListener() {
        override fun onMessageId(mMessage: String) {
            onAlertId(mMessage)
        }

        override fun onCancelled(mMessage: String) {
            mFireHelper.mFireListener?.onCancelled(mMessage)
        }
    })
}

/**
 * Sets last_message of the member's recent chat for the group to the given alert, so they keep the
 * messages up to it and see none after. A member without that recent chat gets none. FireHelper's
 * listener then gets onSuccess.
 */
internal fun closeGroupForMember(mFireHelper: FireHelper, mGroupId: String, mUserId: String, mAlertId: String) {
    val mRecentChatRef = mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(mUserId)
            ?.child(Constants.FIRE_RECENT_CHAT)?.child(mGroupId) ?: return
    mRecentChatRef.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value == null) {
                mFireHelper.mFireListener?.onSuccess(true.toString())
                return
            }
            mRecentChatRef.child(Constants.FIRE_LAST_MESSAGE).setValue(mAlertId).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        mFireHelper.mFireListener?.onSuccess(task.isSuccessful.toString())
                    } else {
                        mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
                    }
                }
            })
        }

        override fun onCancelled(error: DatabaseError) {
            mFireHelper.mFireListener?.onCancelled(error.message)
        }
    })
}
