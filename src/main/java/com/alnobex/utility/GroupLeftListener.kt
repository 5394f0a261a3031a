package com.alnobex.utility

import com.alnobex.R
import com.alnobex.models.FireAlert
import com.alnobex.models.FireGroupMember
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * After the current user's membership is set to status 0, posts the "left" alert into the group and
 * ends the user's own view of the group at that alert.
 */
class GroupLeftListener(private val mFireHelper: FireHelper, private val mFireGroupMember: FireGroupMember, private val mGroupId: String) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        postGroupAlert(mFireHelper, task, mGroupId, FireAlert(mFireHelper.mContext.getString(R.string.group_alert_member_left), mFireGroupMember.user_id, null)) { mMessage ->
            closeGroupForMember(mFireHelper, mGroupId, mFireGroupMember.user_id.toString(), mMessage)
        }
    }
}
