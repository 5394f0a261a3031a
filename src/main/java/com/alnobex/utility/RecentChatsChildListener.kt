/*
 * Listens to the current user's recent-chats list. When an entry is added or changed, a value
 * listener is started, or restarted, on that entry's message range; when an entry is removed, its
 * listener is stopped. Each change in the messages counts the unread ones and takes the last
 * message, then reportWithOwner reads the friend or group once before calling getRecentChat. The
 * same FireRecentChat object is changed and passed on with every report for that entry. stopAll
 * detaches every message listener at once.
 */
package com.alnobex.utility

import android.util.Log

import com.alnobex.models.FireGroup
import com.alnobex.models.FireMessage
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * Follows each entry of the current user's recent chats. For every entry it listens to the room's
 * messages in the entry's range (as getRoomMessage loads them) and, on each change, hands the entry
 * to getRecentChat with id = its key, mFireMessage = the last message, mCount = the messages from
 * others this user has not seen, and mUser (private) or mGroup (group) read fresh.
 */
class RecentChatsChildListener(private val mFireHelper: FireHelper) : ChildEventListener {

    private val TAG = RecentChatsChildListener::class.java.name

    // The messages listener of each entry, by entry key, so a changed or removed entry drops it.
    private val mMessageListeners = HashMap<String, Pair<Query, ValueEventListener>>()

    /**
     * An added entry and a changed entry are handled the same way, so a new first_message or
     * last_message range replaces the old query.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        listenRecentChat(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        listenRecentChat(dataSnapshot)
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        // A null key becomes the text "null" here, which matches no stored listener.
        stopListening(dataSnapshot.key.toString())
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onCancelled(error: DatabaseError) {
        mFireHelper.mFireListener?.onCancelled(error.message)
    }

    /**
     * Call this when the recent-chats listener is detached. Otherwise the message listeners keep
     * firing and keep reporting.
     */
    fun stopAll() {
        mMessageListeners.values.forEach { it.first.removeEventListener(it.second) }
        mMessageListeners.clear()
    }

    private fun stopListening(mKey: String) {
        mMessageListeners.remove(mKey)?.let { it.first.removeEventListener(it.second) }
    }

    private fun listenRecentChat(dataSnapshot: DataSnapshot) {
        val mKey = dataSnapshot.key.toString()
        // The old listener is stopped first, so a changed entry never has two listeners reporting
        // twice. If the entry then fails to parse, it is left with no listener at all.
        stopListening(mKey)
        val mRecentChat = try {
            dataSnapshot.getValue(FireRecentChat::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "getRecentChat Exception : " + e.message)
            null
        } ?: return
        mRecentChat.id = mKey

        // The entry counts as a group whenever group_id is set, even if chat_id is also set. An
        // entry with neither id is not followed.
        val isGroup = mRecentChat.group_id != null
        val mRoomId = (if (isGroup) mRecentChat.group_id else mRecentChat.chat_id) ?: return
        val mRoom = mFireHelper.mReference?.child(Constants.FIRE_MESSAGE)
                ?.child(if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE)?.child(mRoomId) ?: return
        // The range uses key order. For example, with only first_message set, the query runs from
        // that key to the end of the room; with neither set, it covers the whole room.
        val mQuery: Query = when {
            mRecentChat.first_message != null && mRecentChat.last_message != null -> mRoom.orderByKey().startAt(mRecentChat.first_message).endAt(mRecentChat.last_message)
            mRecentChat.first_message != null -> mRoom.orderByKey().startAt(mRecentChat.first_message)
            mRecentChat.last_message != null -> mRoom.orderByKey().endAt(mRecentChat.last_message)
            else -> mRoom
        }

        val mListener = object : ValueEventListener {
            override fun onDataChange(messagesSnapshot: DataSnapshot) {
                val mMyUserId = MyApplication.mAppInstance.firebaseUserId
                var mLastMessage: FireMessage? = null
                var mCount = 0
                // Children arrive in the query's key order, so the last message that parses
                // becomes mLastMessage. For example, one message sent by this user, one seen and
                // one unseen from a friend give mCount = 1.
                for (mMessageSnapshot in messagesSnapshot.children) {
                    val message = try {
                        mMessageSnapshot.getValue(FireMessage::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, "recent message Exception : " + e.message)
                        null
                    } ?: continue
                    message.id = mMessageSnapshot.key
                    mLastMessage = message
                    // Alerts are never marked seen, so they are not counted as unread.
                    if (message.senderId != mMyUserId && message.type != Constants.MESSAGE_TYPE_ALERT
                            && !message.seen.containsKey(mMyUserId) && !message.delete.containsKey(mMyUserId)) {
                        mCount++
                    }
                }
                // An empty range still produces a report, with mFireMessage null and mCount 0.
                if (mLastMessage != null) {
                    mLastMessage.roomId = mRoomId
                    mLastMessage.isGroup = isGroup
                    mLastMessage.chatIsMine = mLastMessage.senderId == mMyUserId
                }
                mRecentChat.mFireMessage = mLastMessage
                mRecentChat.mCount = mCount
                reportWithOwner(mRecentChat, isGroup)
            }

            override fun onCancelled(error: DatabaseError) {
                mFireHelper.mFireListener?.onCancelled(error.message)
            }
        }
        // The listener is stored before it is attached, so stopListening and stopAll can always
        // find it.
        mMessageListeners[mKey] = Pair(mQuery, mListener)
        mQuery.addValueEventListener(mListener)
    }

    /**
     * The friend or group is read again before each report, so a new name, picture or member status
     * shows with the next message.
     */
    private fun reportWithOwner(mRecentChat: FireRecentChat, isGroup: Boolean) {
        // A private entry uses user_id, or falls back to the entry key, which is the friend's id.
        // If mReference is null, no report is made.
        val mOwnerRef = (if (isGroup) mFireHelper.mReference?.child(Constants.FIRE_GROUPS)?.child(mRecentChat.group_id.toString())
        else mFireHelper.mReference?.child(Constants.FIRE_USER)?.child((mRecentChat.user_id ?: mRecentChat.id).toString())) ?: return
        mOwnerRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    if (isGroup) {
                        mRecentChat.mGroup = dataSnapshot.getValue(FireGroup::class.java)
                    } else {
                        mRecentChat.mUser = dataSnapshot.getValue(FireUser::class.java)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "recent chat owner Exception : " + e.message)
                }
                mFireHelper.mFireListener?.getRecentChat(mRecentChat)
            }

            override fun onCancelled(error: DatabaseError) {
                mFireHelper.mFireListener?.onCancelled(error.message)
            }
        })
    }
}
