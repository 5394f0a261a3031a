/*
 * Binds one incoming chat message to the left-side text row of a ChatAdapter. show() reads the
 * FireMessage and the adapter's shared state (context, sender map, group flag). It marks the
 * message seen for the current user and fills the avatar, the optional sender name, the time and
 * the text or a deleted placeholder. It also builds the option list that a long press hands to the
 * adapter's showMessageOption. Entries are appended on each call, so one show() per instance
 * yields one clean menu.
 */
package com.alnobex.activities.Controller

import android.view.View
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.models.FireUser
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

class LeftText {

    var mAdapter: ChatAdapter
    var mFireMessage: FireMessage
    var viewHolder: ChatAdapter.ViewHolderTextLeft
    var position: Int
    /**
     * Long-press options; empty until show() fills it.
     */
    val menuList: ArrayList<String>

    constructor(mAdapter: ChatAdapter, mFireMessage: FireMessage, viewHolder: ChatAdapter.ViewHolderTextLeft, position: Int) {
        this.mAdapter = mAdapter
        this.mFireMessage = mFireMessage
        this.viewHolder = viewHolder
        this.position = position
        this.menuList = ArrayList()
    }

    fun show() {
        if (mFireMessage.blink)
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)

        // The seen map is keyed by user id, so the seen write happens only while the current
        // user's id is absent from it.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId))
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)


        // When the sender is missing from mUserList, the avatar and name are left as they are.
        val mUser: FireUser? = mAdapter.mUserList.get(mFireMessage.senderId)
        if (mUser != null) {
            Glide.with(mAdapter.mContext).load(mUser.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))

            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).setVisibility(View.VISIBLE)
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).setText(String.format("%s %s", mUser.first_name, mUser.last_name))
            }
        }

        val mTime = mFireMessage.time
        if (mTime != null) {
            val time = mTime
            val mTime = viewHolder.itemView.findViewById<TextView>(R.id.mDate)
            mTime.setText(TimeAgo.getChatTime(time))
        }

        // Delete For Me is offered for every message; the other three options are added only when
        // the message is not deleted for everyone.
        menuList.add("Delete For Me")

        // A null flag counts as not deleted, so only an explicit true reaches the placeholder
        // branch.
        if (mFireMessage.deleteForEveryone == null || mFireMessage.deleteForEveryone!!.not()) {
            menuList.add("Forward")
            menuList.add("Reply")
            menuList.add("Copy")
            viewHolder.itemView.findViewById<TextView>(R.id.mMessageL).setVisibility(View.VISIBLE)
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).setVisibility(View.GONE)
            if (mFireMessage.message != null) {
                // Long messages are cut to 500 characters until "read more" is tapped
                if (mFireMessage.message!!.length > 500) {
                    // Example: a 620-character message shows characters 0 to 499, and the
                    // read-more link appears.
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessageL).setText(mFireMessage.message!!.subSequence(0, 500))
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).setVisibility(View.VISIBLE)
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessageL).setText(mFireMessage.message)
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).setVisibility(View.GONE)
                }

                viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Shows the full text and hides the read-more link itself.
                        viewHolder.itemView.findViewById<TextView>(R.id.mMessageL).setText(mFireMessage.message)
                        view!!.setVisibility(View.GONE)
                    }
                })
            }
        } else {
            // A deleted message hides the sender name even in a group chat.
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).setVisibility(View.GONE)
            viewHolder.itemView.findViewById<TextView>(R.id.mMessageL).setVisibility(View.GONE)
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).setVisibility(View.VISIBLE)
            viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).setVisibility(View.GONE)
        }
        viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                mAdapter.showMessageOption(menuList, mFireMessage, position)
                // Returning false leaves the long click unconsumed, so other long-click handling
                // can still run.
                return false
            }
        })
    }
}
