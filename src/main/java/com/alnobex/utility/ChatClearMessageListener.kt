package com.alnobex.utility

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * Clears a chat for the current user only: once the clear alert is stored, their recent chat starts
 * at that alert (first_message), so older messages are no longer loaded. The other side keeps them.
 * The recent chat is keyed by the group id, or for a private chat by the friend's id.
 */
class ChatClearMessageListener(private val mFireHelper: FireHelper, private val isGroup: Boolean, private val mRoomId: String,
                               private val mFriendUserId: String?, private val mMessageRef: DatabaseReference) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        val mRecentChatKey = if (isGroup) mRoomId else mFriendUserId
        if (!task.isSuccessful || mRecentChatKey == null) {
            mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: false.toString())
            return
        }
        val mRecentChatRef = mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)
                ?.child(Constants.FIRE_RECENT_CHAT)?.child(mRecentChatKey) ?: return
        // Only an existing entry is moved on; writing into a missing one would make a broken entry.
        mRecentChatRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value == null) {
                    mFireHelper.mFireListener?.onCancelled(false.toString())
                    return
                }
                mRecentChatRef.child(Constants.FIRE_FIRST_MESSAGE).setValue(mMessageRef.key).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            mFireHelper.mFireListener?.onMessageId(mMessageRef.key.toString())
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
}
