/*
 * Shows a searchable list of recent one-to-one and group chats, each with an avatar, a name, an
 * unread badge, a preview of the last message and its age. mList holds every conversation and
 * mFilterList holds the rows on screen. Only filterData copies from mList into mFilterList, then
 * sorts the result, so changes to mList appear only after filterData runs. onBindViewHolder fills
 * each row from mFilterList. A tap opens ChatActivity for the user or group, and a long press
 * opens a dialog whose Clear Chat option sends a clear message through FireHelper.
 */
package com.alnobex.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.FireRecentChat
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

class ListChatUserAdapter(private val mContext: Context) :
    RecyclerView.Adapter<ListChatUserAdapter.ViewHolder>() {
    /**
     * Full set of conversations; the adapter only reads it, in filterData, as the source for
     * mFilterList.
     */
    var mList: ArrayList<FireRecentChat> = ArrayList()
    /**
     * Rows actually displayed; getItemCount, onBindViewHolder and the long-press handler all index
     * into this list, never mList.
     */
    var mFilterList: ArrayList<FireRecentChat> = ArrayList()

    /**
     * Keeps no view references, so each bind looks up every child view again with findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return mFilterList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // Inflated with a null parent, so the row root gets no layout params from the RecyclerView
        // at this point.
        val adapter_entries = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.adapter_all_chats, null)
        return ViewHolder(adapter_entries)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mUser = mFilterList[position].mUser
        val mGroup = mFilterList[position].mGroup
        val mFireMessage = mFilterList[position].mFireMessage
        // The unread count decides both the badge and the preview weight: a positive count shows
        // the badge and bolds the message, and zero or less hides the badge and sets normal
        // weight.
        var mCount = mFilterList[position].mCount
        Log.e("ListChatUserAdapter", mCount.toString() + "     " + mFilterList[position].chat_id)
        if (mCount > 0) {
            holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCount).visibility = View.VISIBLE
            // Counts above 10 are capped in the badge: 11 shows "10+", while exactly 10 still
            // shows "10".
            if (mCount > 10) {
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCount).text = "10+"

            } else {
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCount).text = mCount.toString()

            }
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setTypeface(
                null,
                Typeface.BOLD
            )
        } else {
            holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCount).visibility = View.GONE
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setTypeface(
                null,
                Typeface.NORMAL
            )
        }


        // The user and group blocks are independent checks, so if an entry had both, the group
        // block runs second and its name, avatar and listeners replace the user ones.
        if (mUser != null) {
            // A name appears only when both parts are present; a missing first or last name leaves
            // the title empty rather than half filled.
            if (mUser.first_name != null && mUser.last_name != null) {
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text =
                    String.format(
                        "%s %s", mUser.first_name, mUser.last_name
                    )
            } else {
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text = ""
            }
            // Both branches go through Glide with the same options, so a missing picture and a
            // failed load both end on the dummy drawable at 200 px.
            if (mUser.profile_pic != null) {
                Glide.with(mContext).load(mUser.profile_pic).apply(
                    RequestOptions().centerCrop().error(R.drawable.dummy).override(200)
                ).into(
                    holder.itemView.findViewById<CircleImageView>(
                        R.id.mProfileIcon
                    )
                )
            } else {
                Glide.with(mContext).load(R.drawable.dummy).apply(
                    RequestOptions().centerCrop().error(R.drawable.dummy).override(200)
                ).into(
                    holder.itemView.findViewById<CircleImageView>(
                        R.id.mProfileIcon
                    )
                )
            }
            // The listener captures this row's mUser, so the extra carries the id of the user
            // bound here.
            holder.itemView.setOnClickListener {
                mContext.startActivity(
                    Intent(
                        mContext,
                        ChatActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_FIREUSER_ID, mUser.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
            holder.itemView.setOnLongClickListener {
                // For a one-to-one chat the room id is the entry's chat_id, and the other user's
                // id goes along for clearChat.
                showMessageOption(mFilterList[position].chat_id.toString(), false, mUser.id)
                true
            }
        }
        if (mGroup != null) {
            if (mGroup.group_name != null) {
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text =
                    mGroup.group_name

            }
            if (mGroup.group_image != null) {
                Glide.with(mContext).load(mGroup.group_image).apply(
                    RequestOptions().centerCrop().error(R.drawable.dummy_group).override(200)
                ).into(
                    holder.itemView.findViewById<CircleImageView>(
                        R.id.mProfileIcon
                    )
                )
            } else {
                Glide.with(mContext).load(R.drawable.dummy_group).apply(
                    RequestOptions().centerCrop().error(R.drawable.dummy_group).override(200)
                ).into(
                    holder.itemView.findViewById<CircleImageView>(
                        R.id.mProfileIcon
                    )
                )
            }
            holder.itemView.setOnClickListener {
                mContext.startActivity(
                    Intent(
                        mContext,
                        ChatActivity::class.java
                    ).putExtra(Constants.NOTIFI_FIREGROUP_ID, mGroup.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
            holder.itemView.setOnLongClickListener {
                // For a group the group id doubles as the room id, and no friend id is passed.
                showMessageOption(mGroup.id.toString(), true, null)
                true
            }
        }
        if (mFireMessage != null) {
            if (mGroup != null) {
                // A user who left the group only sees a notice instead of the last message
                val mStatus = mGroup.members[MyApplication.mAppInstance.firebaseUserId]?.status
                if (mStatus != null && mStatus == 0) {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.group_no_longer_member)
                    holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mCount).visibility =
                        View.GONE
                    // This early return skips the time setup below, so mTime keeps whatever text
                    // and visibility the recycled view last had.
                    return
                }
            }
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTime).visibility = View.VISIBLE
            // Comparing with true treats a null flag as not deleted for everyone; the later !! on
            // chatIsMine still needs that field to be set.
            if (mFireMessage.deleteForEveryone == true) {
                if (mFireMessage.deleteForEveryone!!) {
                    if (mFireMessage.chatIsMine!!) {
                        holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                            mContext.getString(R.string.you_deleted_this_message)
                    } else {
                        holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                            mContext.getString(R.string.this_message_was_deleted)
                    }
                }
            } else if (mFireMessage.delete.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
                if (mFireMessage.chatIsMine!!) {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.you_deleted_this_message)
                } else {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.this_message_was_deleted)
                }
            } else when (mFireMessage.type) {
                Constants.MESSAGE_TYPE_TEXT -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mFireMessage.message
                }
                Constants.MESSAGE_TYPE_IMAGE -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_image)
                }
                Constants.MESSAGE_TYPE_VIDEO -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_video)
                }
                Constants.MESSAGE_TYPE_AUDIO -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_audio)
                }
                Constants.MESSAGE_TYPE_CURRENT_LOCATION -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_current_location)
                }
                Constants.MESSAGE_TYPE_LIVE_LOCATION -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_live_location)
                }
                Constants.MESSAGE_TYPE_DOCUMENT -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_document)
                }
                Constants.MESSAGE_TYPE_REPLY -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mFireMessage.message
                }
                Constants.MESSAGE_TYPE_CONTACT -> {
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                        mContext.getString(R.string.attach_contact)
                    // Starts with the bare contact label and appends the contact's name only when
                    // a contact object is present, e.g. label plus "Sam".
                    if (mFireMessage.contact != null) {
                        holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                            String.format("%s %s", mContext.getString(R.string.attach_contact), mFireMessage.contact!!.name)
                    }
                }
                Constants.MESSAGE_TYPE_ALERT -> {
                    if (mFireMessage.alert != null) {
                        if (mFireMessage.alert!!.message != null) {
                            when {
                                // Alerts match only when the stored text equals the string
                                // resource in the device's current language; any other text falls
                                // through to the else branch and is shown as stored.
                                mFireMessage.alert!!.message == mContext.getString(R.string.group_alert_create_group) -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        "Group Created"
                                }
                                mFireMessage.alert!!.message == mContext.getString(R.string.group_alert_remove_member) -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        "Member Removed"
                                }
                                mFireMessage.alert!!.message == mContext.getString(R.string.group_alert_member_added) -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        "Member Added"
                                }
                                mFireMessage.alert!!.message == mContext.getString(R.string.group_alert_member_left) -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        "Member Left"
                                }
                                // A clear-chat alert leaves the preview blank, so a cleared chat
                                // shows no last message.
                                mFireMessage.alert!!.message == mContext.getString(R.string.clear_chat) -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        ""
                                }
                                else -> {
                                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text =
                                        mFireMessage.alert!!.message
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Hiding is undone on the next bind because the message view is made visible
                    // again before this when runs.
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility =
                        View.GONE
                }
            }


            // With a null time the label is left untouched, so it can keep the text of a
            // previously bound row.
            if (mFireMessage.time != null)
                holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTime).text =
                    TimeAgo.getTimeAgo(
                        java.lang.Long.valueOf(mFireMessage.time?.toLong()!!)
                    )
        } else {
            // INVISIBLE rather than GONE keeps the space for message and time, so rows without any
            // message keep the same height.
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTime).visibility =
                View.INVISIBLE
        }

    }

    // Newest conversation first
    fun sortData() {
        // Sorts ascending by last message time, with a missing message or time counted as
        // smallest, then reverses: times 5, null and 9 end up ordered 9, 5, null.
        mFilterList.sortWith(compareBy({ it.mFireMessage?.time }))
        mFilterList.reverse()
    }

    fun filterData(charText: String) {
        var charText = charText
        // Lowercasing both the query and each candidate with the default locale makes the match
        // case-insensitive.
        charText = charText.lowercase(Locale.getDefault())
        mFilterList.clear()
        // An empty query copies every entry from mList, which is how the visible list gets filled
        // at all.
        if (charText.isEmpty()) {
            mFilterList.addAll(mList)
        } else {
            for (mData in mList) {
                // A group name takes priority; otherwise first and last name are joined with a
                // space, and a null part becomes the text "null". For "Ana" and "Lee", the query
                // "a l" matches "ana lee".
                if ((mData.mGroup?.group_name ?: (mData.mUser?.first_name + " " + mData.mUser?.last_name)).lowercase(Locale.getDefault())
                        .contains(charText)
                ) {
                    mFilterList.add(mData)
                }
            }
        }
        // sortData runs after this notification and sends none of its own, so the reordered list
        // relies on the bind pass this call sets off.
        notifyDataSetChanged()
        sortData()
    }

    fun showMessageOption(mRoomId: String, isGroup: Boolean, mFriendUser: String?) {
        // The dialog has one entry, and the click handler matches it by its text.
        val items = arrayOf<CharSequence>("Clear Chat")
        val builder = AlertDialog.Builder(mContext)
        builder.setItems(items) { dialog, item ->
            if (items[item] == "Clear Chat") {
                clearChat(mRoomId, isGroup, mFriendUser)
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Only sends the clear request; neither list is changed here, so the refresh after success
     * rebinds the same entries.
     */
    private fun clearChat(mRoomId: String, mIsGroup: Boolean, mFriendUser: String?) {
        FireHelper(mContext, object : FireListener() {
            // On success the user sees a toast, and the rows are rebound so they show whatever
            // data the lists hold by then.
            override fun onMessageId(mMessage: String) {
                super.onMessageId(mMessage)
                Toast.makeText(
                    mContext,
                    mContext.getString(R.string.clear_chat_successfully), Toast.LENGTH_SHORT
                ).show()
                notifyDataSetChanged()
            }

            // On failure nothing beyond the base listener runs, so the user gets no message here.
            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
            }
        }).sendChatClearMessage(mRoomId, mIsGroup, mFriendUser)
    }
}
