/*
 * Fills one chat row for a reply message sent by the current user, using the adapter, the message,
 * the row's view holder and its list position passed into RightReply. show() sets the row in
 * several steps: an optional blink animation, the user's own avatar, the time, the read ticks, and
 * then either the deleted-for-everyone placeholder or the message body. For a live message it also
 * adds a quoted preview of the message being replied to, chosen by the reply's type. While it
 * fills the row, show() also builds menuList, which the long-press handler passes to the adapter's
 * showMessageOption. A tap forwards the message to the adapter's listener. Both choices in each
 * visibility decision set the same views explicitly, so the row does not depend on layout defaults
 * or on an earlier call.
 */
package com.alnobex.activities.Controller

import android.os.Handler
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
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds the inputs for binding one row. position is used only in the long-press handler, where it
 * is passed to showMessageOption together with menuList.
 */
class RightReply(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderReplyRight,
    var position: Int
) {
    /**
     * Labels for the long-press options menu. show() appends to this list and never clears it, so
     * its contents reflect every show() call made on this instance.
     */
    val menuList = ArrayList<String>()

    fun show() {
        var itemView = viewHolder.itemView
        // The alpha animation runs only when the message's blink flag is set. The adapter receives
        // the message as well as the view to animate.
        if (mFireMessage.blink)
            mAdapter.setAlphaAnimation(itemView.rootView, mFireMessage)

        // The avatar is the current user's own picture, read from the adapter's preference
        // manager, because this row type holds the user's own messages. If the value is null or
        // empty, nothing is loaded and the image view keeps its current drawable. Glide crops the
        // image to fill the circle, decodes it at 200 px, and shows the dummy drawable if the load
        // fails.
        var userProfile = mAdapter.mPreferenceManager.profiePicture
        if (userProfile != null) {
            if (userProfile.length > 0) {
                Glide.with(mAdapter.mContext)
                    .load(userProfile)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .error(R.drawable.dummy)
                            .override(200)
                    )
                    .into(itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
            }
        }
        // The date text is set only when time is non-null. TimeAgo.getChatTime turns the value
        // into the displayed string.
        mFireMessage.time?.let {
            itemView.findViewById<TextView>(R.id.mDate).text =
                TimeAgo.getChatTime(it)
        }

        // In a one-to-one chat the tick turns blue when the seen list has more than one entry. For
        // example, a size of 2 shows blue, while a size of 1 or 0 shows gray.
        if (!mFireMessage.isGroup) {
            itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            if (mFireMessage.seen.size > 1)
                itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_blue
                    )
                )
            else
                itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_gray
                    )
                )
        } else {
            itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            // In a group the tick turns blue only when the seen count reaches the adapter's
            // groupActiveMembers. For example, with 4 active members, 3 seen entries show gray and
            // 4 or more show blue.
            if (mFireMessage.seen.size >= mAdapter.groupActiveMembers)
                itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_blue
                    )
                )
            else
                itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_gray
                    )
                )
        }

        // The value is compared with true, so a null value is treated the same as false. A deleted
        // message offers only "Delete For Me" and hides the bubble, text and read-more link. The
        // tick is set to INVISIBLE rather than GONE, so it keeps its space in the layout while the
        // placeholder text is shown.
        if (mFireMessage.deleteForEveryone == true) {
            menuList.add("Delete For Me")
            itemView.findViewById<RelativeLayout>(R.id.mRLay).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.mMessage).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            // These four labels go into menuList in this order, and that order is the order handed
            // to showMessageOption on long press.
            menuList.add("Delete")
            menuList.add("Forward")
            menuList.add("Reply")
            menuList.add("Copy")
            itemView.findViewById<RelativeLayout>(R.id.mRLay).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.mMessage).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            // The body and read-more state are set only when message is non-null. With a null
            // message, mMessage keeps whatever text it already had and mReadMore keeps the
            // visibility it had before this branch.
            mFireMessage.message?.let { message ->
                itemView.findViewById<TextView>(R.id.mMessage).visibility = View.VISIBLE
                // Long messages are cut at 500 characters. A 750-character message shows
                // characters 0 to 499 plus the read-more link. A message of exactly 500 characters
                // shows in full, with the link hidden.
                if (message.length > 500) {
                    itemView.findViewById<TextView>(R.id.mMessage).text = message.subSequence(0, 500)
                    itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.mMessage).text = message
                    itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.GONE
                }

                // The listener reads mFireMessage.message when it is clicked, not when it is set.
                // It replaces the shortened text with the full message and then hides the clicked
                // link, so the link cannot be used twice.
                itemView.findViewById<TextView>(R.id.mReadMore).setOnClickListener {
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessage).text = mFireMessage.message
                    it.visibility = View.GONE
                }
            }
            // The quoted preview is built only when reply is non-null. Each type branch sets the
            // quoted sender's name, the preview text and the visibility of the thumbnail. A type
            // that matches none of the branches leaves those views untouched.
            mFireMessage.reply?.also { reply ->
                if (reply.type == Constants.MESSAGE_TYPE_TEXT) {

                    // The sender is shown as the "you" string when the quoted message's senderId
                    // equals the signed-in Firebase user id. Every other type branch uses the same
                    // test.
                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        // The sender's name comes from the adapter's user map. If the id is
                        // missing, both name parts fall back to empty strings, so the label
                        // becomes a single space.
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    // The quoted text is shown in full here. The 500-character cut applies only to
                    // the row's own message body.
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                        reply.message
                    )
                    // Text previews have no thumbnail, so the image view is removed from the
                    // layout.
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.GONE

                } else if (
                    reply.type == Constants.MESSAGE_TYPE_IMAGE
                ) {

                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    // Image replies show a fixed label instead of text, with a thumbnail loaded
                    // from the reply's fileUrl.
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(mAdapter.mContext.getString(R.string.attach_image))
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.VISIBLE
                    // The thumbnail is cropped and decoded at 500 px, with the dummy drawable
                    // shown if the load fails. The video branch uses the same settings.
                    Glide.with(mAdapter.mContext)
                        .load(
                            reply.fileUrl
                        )
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(500)
                        )
                        .into(itemView.findViewById<ImageView>(R.id.mRImageType))


                } else if (
                    reply.type == Constants.MESSAGE_TYPE_VIDEO
                ) {

                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    // Video replies follow the same steps as image replies. Glide loads the
                    // thumbnail from the reply's fileUrl.
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(mAdapter.mContext.getString(R.string.attach_video))
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.VISIBLE
                    Glide.with(mAdapter.mContext)
                        .load(
                            reply.fileUrl
                        )
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(500)
                        )
                        .into(itemView.findViewById<ImageView>(R.id.mRImageType))

                } else if (reply.type == Constants.MESSAGE_TYPE_DOCUMENT) {

                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser =
                            mAdapter.mUserList.get(reply.senderId)
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).text =
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                    }
                    // The plain document label is set first and acts as the fallback. When
                    // fileName is present, it is replaced with the label followed by a space and
                    // the file name.
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(mAdapter.mContext.getString(R.string.attach_document))
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.GONE
                    // For example, a fileName of "report.pdf" gives the label, a space, and
                    // "report.pdf".
                    reply.fileName?.let {
                        itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).text = String.format(
                            "%s %s",
                            mAdapter.mContext.getString(
                                R.string.attach_document
                            ),
                            it
                        )
                    }
                } else if (
                    reply.type == Constants.MESSAGE_TYPE_CONTACT
                ) {

                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                        mAdapter.mContext.getString(R.string.attach_contact)
                    )
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.GONE
                    // When contact data is present, the label becomes the label, " - ", and the
                    // contact's name. Without contact data, only the label is shown.
                    reply.contact?.let {
                        itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                            String.format(
                                "%s - %s",
                                mAdapter.mContext.getString(
                                    R.string.attach_contact
                                ), it.name
                            )
                        )
                    }

                } else if (
                    reply.type == Constants.MESSAGE_TYPE_CURRENT_LOCATION
                ) {
                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    // Location previews show the thumbnail view, but it holds a bundled map
                    // drawable rather than an image of the shared position.
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.VISIBLE
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                        mAdapter.mContext.getString(R.string.attach_current_location)
                    )

                    // Glide loads the drawable resource R.drawable.ic_map_image here instead of a
                    // URL. The crop, size and error settings match the image branch.
                    Glide.with(mAdapter.mContext)
                        .load(
                            R.drawable.ic_map_image
                        )
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(500)
                        )
                        .into(itemView.findViewById<ImageView>(R.id.mRImageType))


                } else if (
                    reply.type == Constants.MESSAGE_TYPE_LIVE_LOCATION
                ) {
                    // Live-location replies are handled the same way as current-location replies
                    // and differ only in the label string.
                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.VISIBLE
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                        mAdapter.mContext.getString(R.string.attach_live_location)
                    )

                    Glide.with(mAdapter.mContext)
                        .load(
                            R.drawable.ic_map_image
                        )
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(500)
                        )
                        .into(itemView.findViewById<ImageView>(R.id.mRImageType))


                } else if (reply.type == Constants.MESSAGE_TYPE_REPLY) {

                    // When the quoted message is itself a reply, its message text is shown
                    // directly, as in the text branch, with no thumbnail.
                    if (reply.senderId == MyApplication.mAppInstance.firebaseUserId) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(reply.message)
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.GONE

                }  else if (reply.type == Constants.MESSAGE_TYPE_AUDIO) {

                    if (
                        reply.senderId == MyApplication.mAppInstance.firebaseUserId
                    ) {
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            mAdapter.mContext.getString(
                                R.string.you
                            )
                        )
                    } else {
                        val mUser = mAdapter.mUserList.get(
                            reply.senderId
                        )
                        itemView.findViewById<TextViewRobotoBold>(R.id.mRname).setText(
                            String.format(
                                "%s %s",
                                mUser?.first_name.orEmpty(),
                                mUser?.last_name.orEmpty()
                            )
                        )
                    }
                    // Audio replies show only a fixed label. The thumbnail is hidden because there
                    // is no image to display.
                    itemView.findViewById<TextViewRobotoLight>(R.id.mRMessage).setText(
                        mAdapter.mContext.getString(R.string.attach_audio)
                    )
                    itemView.findViewById<ImageView>(R.id.mRImageType).visibility = View.GONE

                }
            }
        }


        // The listener disables viewHolder.itemView, which is read when the click happens, before
        // calling onReplyClick. That way a second tap arriving during the call is ignored.
        itemView.setOnClickListener {
            // Block repeated taps for three seconds after opening the reply.
            viewHolder.itemView.isEnabled = false
            mAdapter.mAdapterListener.onReplyClick(mFireMessage)
            // Handler() binds to the looper of the thread that runs the click listener. The
            // re-enable therefore runs on that same thread 3000 ms later, even if the row is
            // showing another message by then.
            Handler().postDelayed(Runnable {
                viewHolder.itemView.isEnabled = true
            }, 3000)
        }
        // The long press shows the menu built above, passing the message and this row's position
        // so the adapter knows which item the chosen option applies to.
        itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning true consumes the long press, so no click is delivered when the finger
            // lifts after the options menu opens.
            true
        }
    }

}
