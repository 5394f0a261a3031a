/*
 * Wraps Firebase Realtime Database reads and writes for a chat app: user and group records, each
 * user's recent-chat list, private and group message rooms, group membership, live-location
 * updates, presence, typing and blocking. Every method builds a path from the root reference taken
 * in init, reads or writes there, and reports through the optional FireListener given to the
 * constructor; several writes pass completion to separate listener classes that receive this
 * helper. getUser, getGroup and getRoomMessage share one detach slot, so stopListening detaches
 * only the most recently started of them. getRecentChats keeps its own pair of listeners, which
 * stopRecentChats removes. Most writes check the network first and, when offline, show a toast and
 * return without writing or calling back.
 */
package com.alnobex.utility

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Parcelable
import android.provider.ContactsContract
import android.util.Log
import android.widget.Toast

import com.alnobex.R
import com.alnobex.locationUpdates.LocationRequestHelper
import com.alnobex.locationUpdates.LocationUpdatesBroadcastReceiver
import com.alnobex.models.FireAlert
import com.alnobex.models.FireGroup
import com.alnobex.models.FireGroupMember
import com.alnobex.models.FireMessage
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.alnobex.presenter.ApiRequester
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

/**
 * mFireListener may be null; every callback goes through ?., so with no listener the reads and
 * writes still happen but nothing is reported.
 */
class FireHelper(val mContext: Context, val mFireListener: FireListener?) : ApiRequester() {

    internal var TAG = FireHelper::class.java.name
    /**
     * Root of the database, set once in init; it is nullable only by type, so most paths chain
     * with ?. while the send methods use !!.
     */
    internal var mReference: DatabaseReference? = null
    /**
     * Source of the current user's firebaseUserId and login flag; several methods read the id from
     * here, others from MyApplication.
     */
    internal var mPreferenceManager: PrefManager? = null
    /**
     * Kept so stopRecentChats removes the listeners from the same node getRecentChats attached
     * them to.
     */
    private var mRecentChatsRef: DatabaseReference? = null
    private var mRecentCountListener: ValueEventListener? = null
    private var mRecentChildListener: RecentChatsChildListener? = null
    // Detaches the listener that getUser, getGroup or getRoomMessage keeps attached.
    private var mDetach: (() -> Unit)? = null

    /**
     * Runs at construction, so MyApplication.mAppInstance must already exist when a FireHelper is
     * created.
     */
    init {
        mReference = FirebaseDatabase.getInstance().reference
        mPreferenceManager = MyApplication.mAppInstance.prefManager
    }

    /**
     * method for get user detail by user id
     */
    fun getUser(mUserId: String) {
        // This listener is kept and fires again on every change to the user node for as long as it
        // stays attached (until stopListening). getUserSingle fires once. A missing user arrives as null.
        val mUserRef = mReference?.child(Constants.FIRE_USER)?.child(mUserId)
        mUserRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(userDataSnapSshot: DataSnapshot) {
                try {
                    // A failed mapping throws, is caught and logged below, and then the listener
                    // gets no call for that change.
                    val user = userDataSnapSshot.getValue<FireUser>(FireUser::class.java)
                    mFireListener?.getUser(user)
                } catch (e: Exception) {
                    Log.e(TAG, "getUser Exception : " + e.message)
                }
            }

            // Only the error's message text is passed on, not the DatabaseError itself.
            override fun onCancelled(error: DatabaseError) {
                mFireListener?.onCancelled(error.message)
            }
        })?.let { mListener -> mDetach = { mUserRef.removeEventListener(mListener) } }
    }

    /**
     * method for get single user detail once
     */
    fun getUserSingle(mUserId: String) {
        // A one-time read: nothing stays attached, so there is nothing for stopListening to
        // remove.
        mReference?.child(Constants.FIRE_USER)?.child(mUserId)?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userDataSnapSshot: DataSnapshot) {
                try {
                    val user = userDataSnapSshot.getValue<FireUser>(FireUser::class.java)
                    mFireListener?.getUser(user)
                } catch (e: Exception) {
                    Log.e(TAG, "getUserSingle Exception : " + e.message)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                mFireListener?.onCancelled(error.message)
            }
        })
    }

    /**
     * method for get Group data by group id
     */
    fun getGroup(mGroupId: String) {
        val mGroupRef = mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)
        // Stays attached like getUser and overwrites mDetach, so after this call stopListening
        // removes only this group listener.
        mGroupRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(userDataSnapSshot: DataSnapshot) {
                try {
                    // A missing group node maps to null and is still passed to the listener.
                    val group = userDataSnapSshot.getValue<FireGroup>(FireGroup::class.java)
                    mFireListener?.getGroup(group)
                } catch (e: Exception) {
                    Log.e(TAG, "getGroup Exception : " + e.message)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                mFireListener?.onCancelled(error.message)
            }
        })?.let { mListener -> mDetach = { mGroupRef.removeEventListener(mListener) } }
    }

    /**
     * method for get all user list
     */
    fun getAllUser() {
        // The listener instance is not stored, so nothing in this class can detach it later.
        mReference?.child(Constants.FIRE_USER)?.addValueEventListener(AllUserValueListener(this))
    }

    /**
     * method for recent chat get from firebase database
     * getRecentCount set recent chat size
     * child listener gets the updates of the recent chats
     */
    fun getRecentChats() {
        // Two listeners on the same node: this one reports the total count on every change, and
        // the child listener below reports each entry. firebaseUserId must be set, otherwise !!
        // throws before either is attached. stopRecentChats detaches both again.
        mRecentChatsRef = mReference?.child(Constants.FIRE_USER)
                ?.child(mPreferenceManager?.firebaseUserId!!)
                ?.child(Constants.FIRE_RECENT_CHAT)
        mRecentCountListener = mRecentChatsRef?.addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        Log.e(TAG, "Message List Error : " + error.message)
                        mFireListener?.onCancelled(error.message)
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        try {
                            // Counts direct children only, one per recent-chat room, e.g. three
                            // rooms under the node give 3.
                            val itemCount = dataSnapshot.children.count()
                            // Both branches report the count; an empty or missing node gives 0
                            // children and reports 0.
                            if (itemCount < 1) {
                                mFireListener?.getRecentCount(0)
                                return
                            }
                            mFireListener?.getRecentCount(itemCount)
                        } catch (e: Exception) {
                            Log.e(TAG, "getRecentChats count Exception : " + e.message)
                        }
                    }
                })

        // also both attaches the listener and keeps it in the field, which stopRecentChats needs
        // to remove it.
        mRecentChildListener = RecentChatsChildListener(this).also { mRecentChatsRef?.addChildEventListener(it) }
    }

    /** Detaches what getRecentChats attached, the per-room message listeners included. */
    fun stopRecentChats() {
        // If getRecentChats never ran, the ref is null and nothing happens.
        mRecentChatsRef?.let { ref ->
            mRecentCountListener?.let { ref.removeEventListener(it) }
            // The fields are not cleared here, so a later getRecentChats replaces them with new
            // listeners.
            mRecentChildListener?.let { ref.removeEventListener(it); it.stopAll() }
        }
    }

    /**
     * method get single chat detail by room id
     */
    fun getRecentChat(mRoomId: String) {
        // With no stored user id no read starts, and the listener gets no callback at all.
        mPreferenceManager?.firebaseUserId?.let {
            mReference?.child(Constants.FIRE_USER)?.child(it)?.child(Constants.FIRE_RECENT_CHAT)
                    ?.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            try {
                                // The whole recent-chat node is read once and only the one room is
                                // picked; a missing room reports null so the caller can tell that
                                // no chat exists yet.
                                if (dataSnapshot.hasChild(mRoomId)) {
                                    val recentChat = dataSnapshot.child(mRoomId).getValue<FireRecentChat>(FireRecentChat::class.java)
                                    mFireListener?.getRecentChat(recentChat)
                                } else {
                                    mFireListener?.getRecentChat(null)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "getRecentChat : " + e.message)
                            }

                        }

                        override fun onCancelled(error: DatabaseError) {
                            mFireListener?.onCancelled(error.message)
                        }
                    })
        }
    }

    /**
     * method create recent chat node
     * send first message
     */
    fun createNewChatNode(mFriendUserId: String, mMessage: FireMessage) {
        // The new chat's id is generated locally, and the first message is written under that id
        // in the private messages tree; NewChatNodeListener receives the friend id and this
        // recentChat to continue once the write completes.
        var recentChat = FireRecentChat()
        recentChat.chat_id = getRandomNumber()
        recentChat.user_id = mFriendUserId
        recentChat.create_at = getCurrentTime()
        // Marks the sender as having seen their own message, with the user id as both key and
        // value; if seen is null nothing is recorded.
        mMessage.seen?.put(mPreferenceManager?.firebaseUserId.toString(), mPreferenceManager?.firebaseUserId.toString())
        mMessage.time = getCurrentTime()
        mMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        mMessage.receiverId = mFriendUserId

        // push creates a new child key that Firebase orders by creation time, so each message gets
        // its own slot in the room.
        mReference?.child(Constants.FIRE_MESSAGE)?.child(Constants.FIRE_MSG_PRIVATE)
                ?.child(recentChat.chat_id!!)?.push()?.setValue(mMessage)
                ?.addOnCompleteListener(NewChatNodeListener(this, mFriendUserId, recentChat))
    }

    /**
     * method get message by start and end index id
     */
    fun getRoomMessage(mRecentChat: FireRecentChat, isGroup: Boolean) {
        // The room key is the group id for groups and the chat id for private chats, matching the
        // subtree chosen on the next line.
        val roomId = (if (isGroup) mRecentChat.group_id else mRecentChat.chat_id).toString()
        val mChildType = (if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE)

        // first or last message may be null, so the query is bounded only by the ones that are set
        val msgQuery = when {
            // Keys are ordered and the bounds are inclusive: with first k1 and last k9, only
            // messages keyed k1 through k9 arrive. With only a first key set, messages added after
            // it keep arriving; with neither set, the whole room is read.
            mRecentChat.first_message != null && mRecentChat.last_message != null -> mReference?.child(Constants.FIRE_MESSAGE)?.child(mChildType)?.child(roomId)?.orderByKey()?.startAt(mRecentChat.first_message)?.endAt(mRecentChat.last_message)
            mRecentChat.first_message != null -> mReference?.child(Constants.FIRE_MESSAGE)?.child(mChildType)?.child(roomId)?.orderByKey()?.startAt(mRecentChat.first_message)
            mRecentChat.last_message != null -> mReference?.child(Constants.FIRE_MESSAGE)?.child(mChildType)?.child(roomId)?.orderByKey()?.endAt(mRecentChat.last_message)
            else -> mReference?.child(Constants.FIRE_MESSAGE)?.child(mChildType)?.child(roomId)
        }
        // onChildAdded fires once for each message already in range and then once for each new one
        // while attached.
        msgQuery?.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                mFireListener?.onCancelled(databaseError.message)
            }
            // Moves and removals are not reported to the listener.
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                try {
                    val message = dataSnapshot.getValue(FireMessage::class.java)
                    if (message != null) {
                        // Compares the sender with the current user id from MyApplication to
                        // decide which side the message belongs to.
                        message.chatIsMine = message.senderId == MyApplication.mAppInstance.firebaseUserId
                        message.id = dataSnapshot.key
                        message.roomId = roomId
                        message.isGroup = isGroup
                        // A message whose delete map has the current user's id as a key (see
                        // deleteMessageForMe) is not reported.
                        if (!message.delete.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
                            mFireListener?.getRoomMessage(message)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getRoomMessage Exception : " + e.message)
                }
            }

            // Fires when a stored message changes, such as a seen entry or a live-location update,
            // and goes through the same filling-in and delete filter as onChildAdded.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                try {
                    Log.e(TAG, previousChildName.toString())
                    val message = dataSnapshot.getValue(FireMessage::class.java)
                    if (message != null) {
                        message.chatIsMine = message.senderId == MyApplication.mAppInstance.firebaseUserId
                        message.roomId = roomId
                        message.id = dataSnapshot.key
                        message.isGroup = isGroup
                        if (!message.delete.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
                            mFireListener?.getUpdatedMessage(message)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })?.let { mListener -> mDetach = { msgQuery.removeEventListener(mListener) } }
    }

    /** Detaches what getUser, getGroup or getRoomMessage attached. */
    fun stopListening() {
        // Cleared after invoking, so a second call does nothing until another listener is started.
        mDetach?.invoke()
        mDetach = null
    }

    /**
     * method send new message
     * send media, message, share user etc..
     */
    fun sendMessage(mRoomId: String, mFireMessage: FireMessage, isGroup: Boolean) {
        Log.e("SEND_MESSAGE","ROOMID   :    "+mRoomId)
        // Offline, the message is not written and the listener gets no callback.
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        mFireMessage.seen?.put(mPreferenceManager?.firebaseUserId.toString(), mPreferenceManager?.firebaseUserId.toString())
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE

        // push generates the key locally, before any write, so the id can be stored inside the
        // message itself before it is saved.
        val messageObjRef = mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType).child(mRoomId).push()
        mFireMessage.id = messageObjRef.key.toString()

        // On success the listener gets the new key; on failure it gets the string form of the
        // success flag, here "false", rather than an error message.
        messageObjRef.setValue(mFireMessage).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onMessageId(messageObjRef.key.toString())
                } else {
                    mFireListener?.onCancelled(task.isSuccessful.toString())
                }
            }
        })
    }

    /**
     * method forward send new message
     * some time message send from text messge, share contact, location,  media
     */
    fun sendForwardMessage(mRecentChatList: ArrayList<out Parcelable>, mForwardMessage: FireMessage) {
        // A copy is sent, so the message shown in the chat keeps its own id and seen map.
        val mFireMessage = Gson().fromJson(Gson().toJson(mForwardMessage), FireMessage::class.java)
        // The copy is made before this check, so going offline only discards the copy.
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }
        mFireMessage.seen?.put(mPreferenceManager?.firebaseUserId.toString(), mPreferenceManager?.firebaseUserId.toString())
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        // After the clear, seen holds only the current user's id. Entries carried over from the
        // forwarded message are dropped, and so are its deletions for single members.
        mFireMessage.seen?.clear()
        mFireMessage.delete.clear()
        mFireMessage.seen?.put(MyApplication.mAppInstance.firebaseUserId, MyApplication.mAppInstance.firebaseUserId)

        // ForwardActivity hands back the chosen chats as Parcelables; each is a FireRecentChat.
        for (recentChat in mRecentChatList.filterIsInstance<FireRecentChat>()) {
            // New chats have no room yet, so createNewChatNode creates one from the chosen user's
            // id and writes the message there.
            if (recentChat.isNewChat) {
                createNewChatNode(recentChat.mUser?.id.toString(), mFireMessage)
            } else {
                // A chat counts as a group exactly when it has a group_id.
                val isGroup = recentChat.group_id != null

                val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
                val mRoomId = if (isGroup) recentChat.group_id else recentChat.chat_id

                // The same message object is reused for every target, and its id is overwritten
                // for each push, so after the loop it holds the last target's key.
                val messageObjRef = mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType).child(mRoomId.toString()).push()
                mFireMessage.id = messageObjRef.key.toString()
                // ForwardMessageListener receives the reference, this helper and the message to
                // handle completion.
                messageObjRef.setValue(mFireMessage).addOnCompleteListener(ForwardMessageListener(messageObjRef, this, mFireMessage))
            }
        }
    }

    /**
     * method create new message key in room without sending the message
     */
    fun getRandomMessageId(mRoomId: String, mFireMessage: FireMessage, isGroup: Boolean): String {
        // Fills in seen, time and sender on the caller's message but writes nothing; push only
        // generates a key here, and the caller must store that key as the message id before
        // calling sendMessageWithMessageID.
        mFireMessage.seen?.put(mPreferenceManager?.firebaseUserId.toString(), mPreferenceManager?.firebaseUserId.toString())
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        val messageObjRef = mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType).child(mRoomId).push()
        return messageObjRef.key.toString()
    }

    /**
     * method send message under its already set message id
     */
    fun sendMessageWithMessageID(mRoomId: String, mFireMessage: FireMessage, isGroup: Boolean) {
        // Offline, nothing is written and no callback is made.
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        mFireMessage.seen?.put(mPreferenceManager?.firebaseUserId.toString(), mPreferenceManager?.firebaseUserId.toString())
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        // Writes under the message's own id with setValue, so sending the same id again replaces
        // the stored message instead of adding one.
        mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType)
                .child(mRoomId)
                .child(mFireMessage.id.toString())
                .setValue(mFireMessage).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onMessageId(mFireMessage.id.toString())
                } else {
                    mFireListener?.onCancelled(task.isSuccessful.toString())
                }
            }
        })
    }

    /**
     * method send fcm toke to firebase database
     */
    fun sendFCMToken(mToken: String) {
        // Stores the token under the current user's node; setFirebaseTokenBlank later overwrites
        // it with an empty string.
        mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_FCM_TOKE)?.setValue(mToken)
    }

    /**
     * method send alert message in group chat
     */
    fun sendAlertMessage(mRoomId: String, mFireMessage: FireMessage, isGroup: Boolean, mFireListener: FireListener?) {
        // The mFireListener parameter shadows the field, so completion is reported to the listener
        // passed in, not to this helper's own.
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        // The group subtree is always used here, whatever isGroup is, and unlike sendMessage no
        // seen entry is added.
        val mChildType = Constants.FIRE_MSG_GROUP
        var messageObjRef = mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType).child(mRoomId).push()
        mFireMessage.id = messageObjRef.key.toString()
        messageObjRef.setValue(mFireMessage).addOnCompleteListener(AlertMessageListener(mFireListener, messageObjRef))
    }

    /**
     * method send chat clear alert message
     */
    fun sendChatClearMessage(mRoomId: String, isGroup: Boolean, mFriendUserId: String?) {
        Log.e(TAG, mRoomId + "    " + isGroup + "    " + mFriendUserId)
        // The alert message is built before the network check, so going offline just drops it.
        val mFireMessage = FireMessage()
        mFireMessage.type = Constants.MESSAGE_TYPE_ALERT
        mFireMessage.alert = FireAlert(mContext.getString(R.string.clear_chat), MyApplication.mAppInstance.firebaseUserId, null)
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }
        mFireMessage.time = getCurrentTime()
        mFireMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        var messageObjRef = mReference!!.child(Constants.FIRE_MESSAGE).child(mChildType).child(mRoomId).push()
        mFireMessage.id = messageObjRef.key.toString()
        // ChatClearMessageListener receives the room, chat kind and friend id to continue after
        // the alert is stored.
        messageObjRef.setValue(mFireMessage)
                .addOnCompleteListener(ChatClearMessageListener(this, isGroup, mRoomId, mFriendUserId, messageObjRef))
    }

    /**
     * method create group chat
     */
    fun createGroup(mFireGroup: FireGroup) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        // The creator is taken from PrefManager, and each member gets a join time from the same
        // clock, read separately for each member.
        mFireGroup.creator_id = mPreferenceManager?.firebaseUserId
        mFireGroup.create_at = getCurrentTime()
        for (member in mFireGroup.members.values) {
            member.join_time = getCurrentTime()
        }

        // An alert saying that the group was created, built here and handed on so it can be sent
        // once the group is stored.
        val createGroupMessage = FireMessage()
        createGroupMessage.type = Constants.MESSAGE_TYPE_ALERT
        createGroupMessage.alert = FireAlert(mContext.getString(R.string.group_alert_create_group), MyApplication.mAppInstance.firebaseUserId, null)
        createGroupMessage.time = getCurrentTime()
        createGroupMessage.senderId = MyApplication.mAppInstance.firebaseUserId
        // Reads the whole groups node once; CreateGroupListener receives the group and the alert
        // message and continues from there.
        mReference?.child(Constants.FIRE_GROUPS)?.addListenerForSingleValueEvent(CreateGroupListener(this, mFireGroup, createGroupMessage))
    }

    /**
     * method change group detail
     * like :- group name, group description group icon
     */
    fun setGroupDetails(mGroupId: String, mUpdateId: String, mUpdateValue: String) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        // Writes only the one field named by mUpdateId under the group, leaving its other fields
        // as they are.
        mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.child(mUpdateId)?.setValue(mUpdateValue)?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    val mFireMessage = FireMessage()
                    mFireMessage.type = Constants.MESSAGE_TYPE_ALERT
                    // For a name change to Team the alert text is the resource string followed by
                    // " Team"; an icon change adds no value, and any other field produces no
                    // alert.
                    mFireMessage.alert = when (mUpdateId) {
                        Constants.FIRE_GROUP_NAME -> FireAlert(mContext.getString(R.string.group_alert_change_group_name) + " " + mUpdateValue, MyApplication.mAppInstance.firebaseUserId, null)
                        Constants.FIRE_GROUP_DESCRIPTION -> FireAlert(mContext.getString(R.string.group_alert_change_group_description) + " " + mUpdateValue, MyApplication.mAppInstance.firebaseUserId, null)
                        Constants.FIRE_GROUP_IMAGE -> FireAlert(mContext.getString(R.string.group_alert_change_group_icon), MyApplication.mAppInstance.firebaseUserId, null)
                        else -> null
                    }
                    // sendMessage does its own network check and sets time and sender before
                    // posting the alert to the group room.
                    if (mFireMessage.alert != null) {
                        sendMessage(mGroupId, mFireMessage, true)
                    }
                    // Success is reported even when no alert was sent, as the string "true".
                    mFireListener?.onSuccess(task.isSuccessful.toString())
                } else {
                    mFireListener?.onCancelled(task.isSuccessful.toString())
                }
            }
        })
    }

    /**
     * method remove member from group
     */
    fun groupRemoveMember(mGroupId: String, mFireGroupMember: FireGroupMember) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }
        // The member stays in the group node with status 0 and without admin rights instead of
        // being deleted.
        mFireGroupMember.group_admin = false
        mFireGroupMember.status = 0

        mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.child(Constants.FIRE_GROUP_MEMBER)
                ?.child(mFireGroupMember.user_id.toString())?.setValue(mFireGroupMember)
                ?.addOnCompleteListener(GroupRemoveMemberListener(this, mFireGroupMember, mGroupId))
    }

    /**
     * method toggle group admin for member
     */
    fun groupMakeAdmin(mGroupId: String, mFireGroupMember: FireGroupMember) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        // Writes the negation of the caller's copy of the flag, e.g. a local false stores true, so
        // the caller's member object must be current.
        mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.child(Constants.FIRE_GROUP_MEMBER)?.child(mFireGroupMember.user_id.toString())?.child(Constants.FIRE_GROUP_ADMIN)
                ?.setValue(!mFireGroupMember.group_admin)?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onSuccess(task.isSuccessful.toString())
                } else {
                    mFireListener?.onCancelled(task.isSuccessful.toString())
                }
            }
        })
    }

    /**
     * method for add member in group
     */
    fun groupAddMember(mGroupId: String, mFireGroupMember: FireGroupMember) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }

        // setValue replaces the whole member node, so adding a user who was removed earlier
        // overwrites their status-0 entry.
        mFireGroupMember.join_time = getCurrentTime()

        mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.child(Constants.FIRE_GROUP_MEMBER)
                ?.child(mFireGroupMember.user_id.toString())?.setValue(mFireGroupMember)
                ?.addOnCompleteListener(GroupAddMemberListener(this, mFireGroupMember, mGroupId))
    }

    /**
     * method for left me from group
     */
    fun groupLeft(mGroupId: String, mFireGroupMember: FireGroupMember) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, mContext.getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show()
            return
        }
        // Leaving is stored the same way as removal: status 0 and no admin rights, with the member
        // entry kept.
        mFireGroupMember.group_admin = false
        mFireGroupMember.status = 0

        mReference?.child(Constants.FIRE_GROUPS)?.child(mGroupId)?.child(Constants.FIRE_GROUP_MEMBER)
                ?.child(mFireGroupMember.user_id.toString())?.setValue(mFireGroupMember)
                ?.addOnCompleteListener(GroupLeftListener(this, mFireGroupMember, mGroupId))
    }

    /**
     * method update live location
     */
    fun updateLiveLocation(location: Location) {
        // The sharing state is read from LocationRequestHelper, which the location setup stores
        // per context.
        val chatEndTime = LocationRequestHelper.getEndTime(mContext)
        val chatId = LocationRequestHelper.getChatId(mContext)
        val chatType = LocationRequestHelper.getChatType(mContext)
        val chatMessageId = LocationRequestHelper.getMessageId(mContext)
        val stopSharing = LocationRequestHelper.getStopSharing(mContext)
        // With an end time ten minutes ahead this is true; once the clock passes the end time it
        // is false.
        val running = System.currentTimeMillis() < chatEndTime
        // An end time of 0 or no message id means there is no active share, so the location is
        // neither written nor stopped.
        if (chatEndTime != 0L && chatMessageId != null) {
            // Only these fields are written; the address, live flag and message stored when the
            // location was sent stay as they are.
            val mLocationUpdate = HashMap<String, Any?>()
            mLocationUpdate[Constants.FIRE_LOCATION_RUNNING] = running
            mLocationUpdate["latitude"] = location.latitude
            mLocationUpdate["longitude"] = location.longitude
            mLocationUpdate["time"] = System.currentTimeMillis()
            mLocationUpdate["endTime"] = chatEndTime
            mLocationUpdate["chatId"] = chatId
            mLocationUpdate["group"] = (chatType == Constants.FIRE_MSG_GROUP)

            Log.e(TAG, "Location Updated isSuccessful")
            // The message path is built from the stored chat type, so that value must be the group
            // or private subtree key used when the location message was sent.
            mReference?.child(Constants.FIRE_MESSAGE)?.child(chatType.toString())?.child(chatId.toString())?.child(chatMessageId.toString())?.child(Constants.FIRE_LOCATION)?.updateChildren(mLocationUpdate)

            // The last update is written with running false before updates stop, so viewers see
            // the share end.
            if (stopSharing || !running) {
                // Removal matches only a PendingIntent equal to the one used to request updates,
                // which is why the getter rebuilds the same receiver intent and request code.
                LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(pendingIntent)

                // Clears the stored sharing state so later location deliveries find an end time of
                // 0 and write nothing.
                LocationRequestHelper.setRequesting(mContext, false)
                LocationRequestHelper.setStopSharing(mContext, false)
                LocationRequestHelper.setEndTime(mContext, 0)
                LocationRequestHelper.setChatId(mContext, null)
                LocationRequestHelper.setChatType(mContext, null)
                // Tells EventBus subscribers that sharing stopped.
                EventBus.getDefault().post(LocationRequestHelper.KEY_STOP_SHARING)
            }
        }

    }

    /**
     * method update a sent message in place
     * only its live location's running flag is written, so everything else stored stays
     */
    fun updateMessage(mRoomId: String, mFireMessage: FireMessage, isGroup: Boolean) {
        // Messages without a location are ignored, since only the location's running flag is
        // written.
        if (mFireMessage.location == null) {
            return
        }
        val mChildType = if (isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        mReference?.child(Constants.FIRE_MESSAGE)?.child(mChildType)?.child(mRoomId)?.child(mFireMessage.id.toString())
                ?.child(Constants.FIRE_LOCATION)?.child(Constants.FIRE_LOCATION_RUNNING)?.setValue(mFireMessage.isRunning)
    }

    /**
     * method for stop live location firebase listener update
     */
    fun stopLiveLocation() {
        // No stored chat id means nothing is being shared, so success is reported at once.
        if (LocationRequestHelper.getChatId(mContext) == null) {
            mFireListener?.onSuccess(true)
            return
        }

        val chatEndTime = LocationRequestHelper.getEndTime(mContext)
        val chatId = LocationRequestHelper.getChatId(mContext)
        val chatType = LocationRequestHelper.getChatType(mContext)
        val chatMessageId = LocationRequestHelper.getMessageId(mContext)

        // The local state is cleared and updates are removed before the remote write, so sharing
        // stops on the device even if that write fails.
        if (chatEndTime != 0L && chatMessageId != null) {
            LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(pendingIntent)
            LocationRequestHelper.setRequesting(mContext, false)
            LocationRequestHelper.setStopSharing(mContext, false)
            LocationRequestHelper.setEndTime(mContext, 0)
            LocationRequestHelper.setChatId(mContext, null)
            LocationRequestHelper.setChatType(mContext, null)
            EventBus.getDefault().post(LocationRequestHelper.KEY_STOP_SHARING)

            mReference?.child(Constants.FIRE_MESSAGE)?.child(chatType.toString())?.child(chatId.toString())?.child(chatMessageId.toString())?.child(Constants.FIRE_LOCATION)
                    ?.child(Constants.FIRE_LOCATION_RUNNING)?.setValue(false)?.addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                Log.e(TAG, "Location Stop isSuccessful")
                                mFireListener?.onSuccess(true)
                            } else {
                                Log.e(TAG, "Location Stop Not isSuccessful")
                                // A failed write is also reported as success, since the device has
                                // already stopped sharing.
                                mFireListener?.onSuccess(true)
                            }
                        }
                    })
        } else {
            mFireListener?.onSuccess(true)
        }
    }

    /**
     * method for update message seen
     */
    fun setMessageSeen(mFireMessage: FireMessage) {
        // Relies on isGroup and roomId being filled in, as getRoomMessage does for the messages it
        // reports.
        val mChildType = if (mFireMessage.isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        val mMyUserId = mPreferenceManager?.firebaseUserId.toString()
        // Adds the user id as both key and value under the message's seen map, the same form the
        // send methods use for the sender.
        mReference?.child(Constants.FIRE_MESSAGE)
                ?.child(mChildType)
                ?.child(mFireMessage.roomId.toString())
                ?.child(mFireMessage.id.toString())
                ?.child(Constants.FIRE_MESSAGE_SEEN)
                ?.child(mMyUserId)
                ?.setValue(mMyUserId)
    }

    /**
     * method for delete message only for me
     */
    fun deleteMessageForMe(mFireMessage: FireMessage) {
        val mChildType = if (mFireMessage.isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        val mMyUserId = mPreferenceManager?.firebaseUserId.toString()
        // Adds the current user's id to the message's delete map, which is what getRoomMessage
        // checks to skip the message for that user.
        mReference?.child(Constants.FIRE_MESSAGE)
                ?.child(mChildType)
                ?.child(mFireMessage.roomId.toString())
                ?.child(mFireMessage.id.toString())
                ?.child(Constants.FIRE_MESSAGE_DELETE_FOR_ME)
                ?.child(mMyUserId)
                ?.setValue(mMyUserId)
    }

    /**
     * method for delete message for every one
     */
    fun deleteMessageForEveryOne(mFireMessage: FireMessage) {
        val mChildType = if (mFireMessage.isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        // Sets a flag on the message and leaves its content in place; getRoomMessage does not
        // filter on this flag.
        mReference?.child(Constants.FIRE_MESSAGE)
                ?.child(mChildType)
                ?.child(mFireMessage.roomId.toString())
                ?.child(mFireMessage.id.toString())
                ?.child(Constants.FIRE_MESSAGE_DELETE_FOR_EVERYONE)
                ?.setValue(true)
    }


    fun setFirebaseOnline(isOnline: Boolean) {
        try {
            // If the pref manager is null, !! throws, and the catch below just logs it.
            if (mPreferenceManager?.getLogin()!!) {
                if (!mPreferenceManager?.firebaseUserId.isNullOrEmpty()) {

                    // A second check on the application's own PrefManager, which returns early if
                    // no user id is stored there.
                    if (MyApplication.mAppInstance.prefManager.firebaseUserId == null) {
                        return
                    }

                    // Going offline stamps the last-seen time before the online flag is set to
                    // false.
                    if (!isOnline) {
                        mReference?.child(Constants.FIRE_USER)?.child(mPreferenceManager?.firebaseUserId.toString())?.child(Constants.FIRE_LAST_SEEN)?.setValue(System.currentTimeMillis())
                    }

                    mReference?.child(Constants.FIRE_USER)?.child(mPreferenceManager?.firebaseUserId.toString())?.child(Constants.FIRE_ONLINE)?.setValue(isOnline)


                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "setFirebaseOnline : " + e.message)
        }
    }

    fun setFirebaseTokenBlank() {
        try {
            // Writes an empty string rather than removing the node, so the token field stays
            // present.
            mReference?.child(Constants.FIRE_USER)?.child(mPreferenceManager?.firebaseUserId.toString())?.child(Constants.FIRE_FCM_TOKE)?.setValue("")
        } catch (e: Exception) {
            Log.e(TAG, "setFirebaseTokenBlank : " + e.message)
        }
    }

    /**
     * method side now typing message to friend
     */
    fun setFirebaseTyping(mRoomId: String, isTyping: Boolean) {
        // The typing node holds a single room id, so a user is shown typing in at most one room at
        // a time; stopping removes the node.
        if (isTyping) {
            mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_TYPING)?.setValue(mRoomId)
        } else {
            mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_TYPING)?.removeValue()
        }
    }

    /**
     * method for delete all private chat node
     */
    fun deleteChatNode(isOnline: Boolean) {
        // Removes the whole private-messages subtree, every private room included, not just one
        // chat.
        mReference?.child(Constants.FIRE_MESSAGE)?.child(Constants.FIRE_MSG_PRIVATE)?.removeValue()
    }

    /**
     * method for remove single or group chat from recent chat node
     * ex . single chat or group from delete
     *
     */
    fun deleteGroupFormRecentChat(mGroupId: String) {
        // Removes only the current user's recent-chat entry for that id; the messages and other
        // users' entries stay.
        mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_RECENT_CHAT)?.child(mGroupId)?.removeValue()?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onSuccess(true)
                } else {
                    mFireListener?.onSuccess(false)
                }
            }
        })
    }

    fun blockUser(mUserId: String) {
        // Stores the blocked id as both key and value under the current user's block map;
        // unblockUser removes that entry.
        mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_BLOCK)?.child(mUserId)?.setValue(mUserId)?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onSuccess(true)
                } else {
                    mFireListener?.onSuccess(false)
                }
            }
        })
    }

    fun unblockUser(mUserId: String) {
        mReference?.child(Constants.FIRE_USER)?.child(MyApplication.mAppInstance.firebaseUserId)?.child(Constants.FIRE_BLOCK)?.child(mUserId)?.removeValue()?.addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    mFireListener?.onSuccess(true)
                } else {
                    mFireListener?.onSuccess(false)
                }
            }
        })
    }


    /* --------------------------------------------------------------------------------------------------------------------- */
    /*                                                      Utility                                                          */
    /* --------------------------------------------------------------------------------------------------------------------- */


    private fun getRandomNumber() = RandomNumberGenerator().randomUUID(16, 0, '&')

    /**
     * Milliseconds since the epoch, the form used for every time and join_time written here.
     */
    internal fun getCurrentTime() = System.currentTimeMillis().toLong()

    /**
     * Rebuilt on each access; FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and
     * FLAG_MUTABLE lets location services add the location results to the intent.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(mContext, LocationUpdatesBroadcastReceiver::class.java)
            intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
            return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        }


    fun getContactList() {
        // Runs on AsyncTask's background executor, so the listener's onSuccess below is called off
        // the main thread.
        AsyncTask.execute(object : Runnable {
            override fun run() {
                val contactNumberList = HashSet<String>()

                val cr = mContext.contentResolver
                val cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null)
                // A null cursor counts as 0 rows, so the loop is skipped and an empty set is
                // stored.
                if (cur?.count ?: 0 > 0) {
                    while (cur != null && cur.moveToNext()) {
                        val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                        val name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME))

                        // Contacts without a phone number are skipped, which saves a second query
                        // for them.
                        if (cur.getInt(cur.getColumnIndex(
                                        ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                            // One phone query per contact, matched by the contact's id, since a
                            // contact can have several numbers.
                            val pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    arrayOf(id), null)
                            while (pCur!!.moveToNext()) {
                                // Strips spaces, plus signs, parentheses and dashes, e.g. "+1
                                // (555) 123-4567" becomes "15551234567".
                                val phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                        .replace(" ", "")
                                        .replace("+", "")
                                        .replace("(", "")
                                        .replace(")", "")
                                        .replace("-", "")
                                Log.i(TAG, "Name: $name")
                                Log.i(TAG, "Phone Number: $phoneNo")
                                // A HashSet, so a number stored on several contacts is kept once.
                                contactNumberList.add(phoneNo)
                            }
                            pCur.close()
                        }
                    }
                }
                cur?.close()

                // Replaces the stored set instead of merging into it, so numbers no longer in the
                // contacts are dropped.
                MyApplication.mAppInstance.prefManager.phoneContact = contactNumberList
                mFireListener?.onSuccess(true)
            }
        })

    }

}
