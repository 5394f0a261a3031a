/*
 * Starts from a single read of the groups node, then chains three asynchronous steps: the group
 * write, the alert sent through FireHelper, and the recent-chat write for each member inside the
 * alert's callback. Results go to whichever FireListener FireHelper holds when each callback runs.
 * A failure at any step ends the chain with onCancelled.
 */
package com.alnobex.utility

import com.alnobex.models.FireGroup
import com.alnobex.models.FireMessage
import com.alnobex.models.FireRecentChat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Given the groups node, picks an id that no group has, stores the group under it, posts the
 * creation alert and gives every member the group in their recent chats, starting at that alert.
 * Then hands the group, id set, to getFireGroup.
 */
class CreateGroupListener(private val mFireHelper: FireHelper, private val mFireGroup: FireGroup, private val mFireMessage: FireMessage) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        var mGroupId = RandomNumberGenerator().randomUUID(16, 0, '&')
        // Draws new ids until one is not a child of the snapshot. The snapshot was read once, so
        // the check covers only the groups that existed at read time.
        while (dataSnapshot.hasChild(mGroupId)) {
            mGroupId = RandomNumberGenerator().randomUUID(16, 0, '&')
        }
        // The id is set before the write, so the stored group carries its own key.
        mFireGroup.id = mGroupId

        // If mReference is null, the whole chain is skipped and no listener method is called.
        mFireHelper.mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.setValue(mFireGroup)?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (!task.isSuccessful) {
                    mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
                    return
                }
                mFireHelper.sendAlertMessage(mGroupId, mFireMessage, true, object : FireListener() {
                    override fun onMessageId(mMessage: String) {
                        // These writes are not awaited, so getFireGroup can arrive before the
                        // members' recent chats are stored.
                        for (member in mFireGroup.members.values) {
                            val mRecentChat = FireRecentChat()
                            mRecentChat.id = mGroupId
                            mRecentChat.group_id = mGroupId
                            mRecentChat.create_at = mFireGroup.create_at
                            // Pointing first_message at the creation alert makes each member's
                            // history start there.
                            mRecentChat.first_message = mMessage
                            mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(member.user_id.toString())
                                    ?.child(Constants.FIRE_RECENT_CHAT)?.child(mGroupId)?.setValue(mRecentChat)
                        }
                        mFireHelper.mFireListener?.getFireGroup(mFireGroup)
                    }

                    override fun onCancelled(mMessage: String) {
                        mFireHelper.mFireListener?.onCancelled(mMessage)
                    }
                })
            }
        })
    }

    /**
     * Only a failure of the initial groups read arrives here.
     */
    override fun onCancelled(error: DatabaseError) {
        mFireHelper.mFireListener?.onCancelled(error.message)
    }
}
