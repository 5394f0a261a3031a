/*
 * Handles the result of the write that stored a new private chat's first message. If that write
 * failed it reports onCancelled and writes nothing. Otherwise it writes two recent-chat entries:
 * one under the friend's node, keyed by this user's id, and mRecentChat itself under this user's
 * node, keyed by the friend's id. Only the outcome of the second write is passed on to
 * mFireListener.
 */
package com.alnobex.utility

import com.alnobex.models.FireRecentChat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Once the first message of a new private chat is stored, gives both users the chat in their recent
 * chats, each keyed by the other user's id, and hands the current user's entry to getRecentChat.
 */
class NewChatNodeListener(private val mFireHelper: FireHelper, private val mFriendUserId: String, private val mRecentChat: FireRecentChat) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (!task.isSuccessful) {
            // In this branch isSuccessful is false, so an exception without a message is reported
            // as the text "false".
            mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
            return
        }
        val mMyUserId = MyApplication.mAppInstance.firebaseUserId

        // Both id and user_id are this user's id, so the friend's list resolves this user as the
        // chat's owner.
        val mFriendRecentChat = FireRecentChat()
        mFriendRecentChat.id = mMyUserId
        mFriendRecentChat.chat_id = mRecentChat.chat_id
        mFriendRecentChat.user_id = mMyUserId
        mFriendRecentChat.create_at = mRecentChat.create_at
        // No listener is attached to this write, so a failure here is never reported. A null
        // mReference skips both writes without any report.
        mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(mFriendUserId)?.child(Constants.FIRE_RECENT_CHAT)
                ?.child(mMyUserId)?.setValue(mFriendRecentChat)

        // This changes the caller's mRecentChat, so the stored entry and the entry passed to
        // getRecentChat both carry the friend's id.
        mRecentChat.id = mFriendUserId
        mFireHelper.mReference?.child(Constants.FIRE_USER)?.child(mMyUserId)?.child(Constants.FIRE_RECENT_CHAT)
                ?.child(mFriendUserId)?.setValue(mRecentChat)
                ?.addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            mFireHelper.mFireListener?.getRecentChat(mRecentChat)
                        } else {
                            mFireHelper.mFireListener?.onCancelled(task.exception?.message ?: task.isSuccessful.toString())
                        }
                    }
                })
    }
}
