/*
 * Fills one chat row for an incoming message that quotes an earlier message: the row shows the
 * quote's preview inside the mRLay box above the message's own text. A LeftReply holds the
 * adapter, the message, the row's view holder and its adapter position, and show() does all the
 * work in one pass. In order, it runs the optional blink animation, marks the message seen for the
 * current user, sets the sender's avatar and group name, the time, and then either the deleted
 * placeholder or the body plus a quote preview chosen by the quoted message's type. It also builds
 * the long-press menu in menuList and sets tap and long-press listeners that hand the message back
 * to the adapter. The adapter supplies the context, the user map, the group flag, the listener and
 * the option dialog, and every view is found through findViewById on the holder's itemView.
 */
package com.alnobex.activities.Controller

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.models.FireMessage
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The four constructor values are kept as properties, so the click listeners set in show() use the
 * same message, holder and position later, when they fire.
 */
public class LeftReply //--- show left reply view--
    (var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderReplyLeft, var position: Int){

    // Entries for the long-press dialog. show() appends to this list and the long-press listener
    // passes it to mAdapter.showMessageOption, so the dialog shows what show() has added.
    val menuList = ArrayList<String>()

    // The content must be bound before the listeners at the end are set. The quote preview is
    // bound only when the message is not deleted for everyone.
    fun show(){
        //--- blink animation effect----
        if (mFireMessage.blink) {
            // Only messages whose blink flag is set get the animation. The flag is read here but
            // not changed.
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }
        //--- set message seen-----
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext, null)
                .setMessageSeen(mFireMessage)
        }
        //--- set sender profile pic ---------
        val fireUser = mAdapter.mUserList[mFireMessage.senderId]
        if (fireUser != null) {
            val imageUrl = fireUser.profile_pic
            // A null or empty URL loads the dummy drawable instead, and the error drawable covers
            // URLs that fail to load.
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                // override(200) asks Glide for a 200 by 200 pixel image, and centerCrop fills that
                // square before it goes into the round view.
                Glide.with(mAdapter.mContext)
                    .load(imageUrl)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))
            } else {
                Glide.with(mAdapter.mContext)
                    .load(R.drawable.dummy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))
            }
            //--- show sender name for group chat---------
            if (mAdapter.mIsGroup) {
                // The name label is made visible only for group chats. Outside groups this call
                // does not change its visibility.
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text =
                    String.format("%s %s", fireUser.first_name, fireUser.last_name)
            }
        }
        //--- set date and time --------------------
        val timestamp = mFireMessage.time
        // If time is null, mDate is left unchanged. Otherwise TimeAgo.getChatTime formats the
        // value.
        if (timestamp != null) {
            val millisecond = timestamp
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text =
                TimeAgo.getChatTime(millisecond)
        }
        //--- decide model dialog option -------------
        menuList.add("Delete For Me")
        // deleteForEveryone is a nullable Boolean, and null counts as false. When it is true, the
        // name, quote box, text and read-more views are hidden, only the placeholder is shown, the
        // menu keeps just one entry and no quote preview is bound.
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mRLay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mMessage).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility =
                View.VISIBLE
        } else {
            // Forward and Reply are offered only for messages that still have content.
            menuList.add("Forward")
            menuList.add("Reply")
            // These views are made visible here because the deleted branch hides them on this same
            // row.
            viewHolder.itemView.findViewById<TextView>(R.id.mMessage).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mRLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility =
                View.GONE
            //--- normal text message ---
            val message = mFireMessage.message
            if (message != null) {
                // Bodies longer than 500 characters are cut to their first 500 and the read-more
                // link is shown. A 750-character message shows characters 0 to 499 plus the link;
                // a message of exactly 500 characters is shown whole with the link hidden.
                if (message.length > 500) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessage).text =
                        message.subSequence(0, 500)
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility =
                        View.VISIBLE
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessage).text = message
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility =
                        View.GONE
                }
                // "read more" shows the full message and hides itself
                viewHolder.itemView.findViewById<TextView>(R.id.mReadMore)
                    .setOnClickListener { view ->
                        viewHolder.itemView.findViewById<TextView>(R.id.mMessage).text =
                            mFireMessage.message
                        // The listener reads mFireMessage.message when it is tapped, not when it
                        // is set, and then hides its own link.
                        view.visibility = View.GONE
                    }
            }
            //--- reply message ---
            Log.e(
                "LeftReply",
                mFireMessage.reply?.chatItemType.toString() + "  OK"
            )
            // Each bind writes these values to the error log. When there is no quoted message, the
            // nullable value still joins the string, so the line reads "null  OK".
            Log.e(
                "LeftReply",
                mFireMessage.reply?.senderId + "  OK"
            )
            // This logs the size of the user map, and the loop below then logs every user's id and
            // first name, again on each bind.
            Log.e("LeftReply", mAdapter.mUserList.size.toString() + "  OK")

            for (data in mAdapter.mUserList) {
                Log.e("LeftReply", data.value.id + "  USER")
                Log.e("LeftReply", data.value.first_name + "  USER")
            }
            // With no quoted message, no preview is bound, but mRLay stays visible because the
            // branch above showed it.
            if (mFireMessage.reply != null) {
                // The choice is made on reply.type, not on the chatItemType logged above. Every
                // branch sets the quoted sender's name and the preview text, and any type not
                // listed leaves the preview views as they were. If the quoted sender is the
                // current user, the name is the "you" string resource.
                when (mFireMessage.reply!!.type) {
                    Constants.MESSAGE_TYPE_TEXT -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            // The name comes from mUserList. A sender missing from that map leaves
                            // user null, and empty names are passed to String.format instead.
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mFireMessage.reply!!.message
                        // A text quote shows its message and hides the thumbnail view.
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.GONE
                    }
                    Constants.MESSAGE_TYPE_IMAGE -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        // An image quote shows the attach_image label and loads reply.fileUrl as a
                        // thumbnail, asked for at 500 pixels, with the dummy drawable shown if
                        // loading fails.
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_image)
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.VISIBLE
                        Glide.with(mAdapter.mContext)
                            .load(mFireMessage.reply!!.fileUrl)
                            .apply(
                                RequestOptions().centerCrop().error(R.drawable.dummy)
                                    .override(500)
                            )
                            .into(viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType))
                    }
                    Constants.MESSAGE_TYPE_VIDEO -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_video)
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.VISIBLE
                        // This is the same thumbnail load as the image case, using the video
                        // quote's fileUrl.
                        Glide.with(mAdapter.mContext)
                            .load(mFireMessage.reply!!.fileUrl)
                            .apply(
                                RequestOptions().centerCrop().error(R.drawable.dummy)
                                    .override(500)
                            )
                            .into(viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType))
                    }
                    Constants.MESSAGE_TYPE_DOCUMENT -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        // Documents have no thumbnail, so the image view is hidden.
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.GONE
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_document)
                        // When a file name is present, it is added after the label, separated by
                        // one space. For example, a fileName of a.pdf gives the attach_document
                        // text, a space, then a.pdf. Without a name, the label alone stays.
                        if (mFireMessage.reply != null && mFireMessage.reply!!.fileName != null) {
                            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                                String.format(
                                    "%s %s",
                                    mAdapter.mContext.getString(R.string.attach_document),
                                    mFireMessage.reply!!.fileName
                                )
                        }
                    }
                    Constants.MESSAGE_TYPE_CONTACT -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.GONE
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_contact)
                        // A contact quote adds the contact's name after the attach_contact label,
                        // the same way documents add their file name.
                        if (mFireMessage.reply != null && mFireMessage.reply!!.contact != null) {
                            val contactModel = mFireMessage.reply!!.contact
                            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                                String.format(
                                    "%s %s",
                                    mAdapter.mContext.getString(R.string.attach_contact),
                                    contactModel!!.name
                                )
                        }
                    }
                    Constants.MESSAGE_TYPE_CURRENT_LOCATION -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.VISIBLE
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_current_location)
                        // Current-location quotes have no file to load, so the fixed ic_map_image
                        // drawable fills the thumbnail.
                        Glide.with(mAdapter.mContext)
                            .load(R.drawable.ic_map_image)
                            .apply(
                                RequestOptions().centerCrop().error(R.drawable.dummy)
                                    .override(500)
                            )
                            .into(viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType))
                    }
                    Constants.MESSAGE_TYPE_LIVE_LOCATION -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.VISIBLE
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_live_location)
                        // Live-location quotes use the same fixed map drawable as current-location
                        // quotes.
                        Glide.with(mAdapter.mContext)
                            .load(R.drawable.ic_map_image)
                            .apply(
                                RequestOptions().centerCrop().error(R.drawable.dummy)
                                    .override(500)
                            )
                            .into(viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType))
                    }
                    Constants.MESSAGE_TYPE_REPLY -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.GONE
                        // When the quoted message was itself a reply, its own message text is
                        // shown, with no thumbnail.
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mFireMessage.reply!!.message
                    }
                    Constants.MESSAGE_TYPE_AUDIO -> {
                        if (mFireMessage.reply!!.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                mAdapter.mContext.getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.reply!!.senderId]
                            viewHolder.itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                                String.format("%s %s", user?.first_name ?: "", user?.last_name ?: "")
                        }
                        viewHolder.itemView.findViewById<ImageView>(R.id.mRImageType).visibility =
                            View.GONE
                        // Audio quotes show only the attach_audio label; the thumbnail view is
                        // hidden.
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text =
                            mAdapter.mContext.getString(R.string.attach_audio)
                    }
                }
            }
        }
        // set click listener on item
        viewHolder.itemView.setOnClickListener {
            // A tap disables the row, passes the message to the adapter listener's onReplyClick,
            // and turns the row back on after 3000 ms. Further taps within those three seconds are
            // dropped.
            viewHolder.itemView.isEnabled = false
            mAdapter.mAdapterListener.onReplyClick(mFireMessage)
            // The no-argument Handler uses the looper of the thread running the click listener, so
            // the re-enable runs on that same thread.
            Handler().postDelayed({ viewHolder.itemView.isEnabled = true }, 3000)
        }

        // set long click listener on item
        viewHolder.itemView.setOnLongClickListener {
            // The dialog gets the menu entries built above and the row's position as it was given
            // to the constructor.
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning true consumes the long press, so the tap listener is not delivered when
            // the finger lifts.
            true
        }
    }
}
