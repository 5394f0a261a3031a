package com.alnobex.utility

import com.alnobex.R
import com.alnobex.models.FireAlert
import com.alnobex.models.FireGroupMember
import com.alnobex.models.FireRecentChat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * After a member is written into the group, posts the "added" alert (from the current user, to the
 * member) and gives the member the group in their recent chats, starting at that alert. A member
 * added again gets a fresh entry, so an earlier end (last_message) no longer applies.
 */
class GroupAddMemberListener(private val mFireHelper: FireHelper, private val mFireGroupMember: FireGroupMember, private val mGroupId: String) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        postGroupAlert(mFireHelper, task, mGroupId, FireAlert(mFireHelper.mContext.getString(R.string.group_alert_member_added), MyApplication.mAppInstance.firebaseUserId, mFireGroupMember.user_id)) { mMessage ->
            val mRecentChat = FireRecentChat()
            mRecentChat.id = mGroupId
            mRecentChat.group_id = mGroupId
            mRecentChat.create_at = mFireHelper.getCurrentTime()
            mRecentChat.first_message = mMessage
            mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(mFireGroupMember.user_id.toString())
                    ?.child(Constants.FIRE_RECENT_CHAT)?.child(mGroupId)?.setValue(mRecentChat)
                    ?.addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                mFireHelper.mFireListener?.onSuccess(task.isSuccessful.toString())
                            } else {
                                mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
                            }
                        }
                    })
        }
    }
}
