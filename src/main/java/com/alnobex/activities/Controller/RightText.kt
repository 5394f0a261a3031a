/*
 * Binds one outgoing text message row in the chat list. It fills in the avatar, timestamp, tick
 * icon and message body, then records which long-press menu labels apply. A caller builds
 * RightText with the adapter, message, holder and adapter position, then calls show. The adapter
 * supplies the shared state: the preference manager for the avatar, the context for drawables, and
 * the group member count for ticks. Long presses go back through the adapter's showMessageOption.
 */
package com.alnobex.activities.Controller

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

class RightText(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderTextRight,
    var position: Int
) {

    /**
     * Labels are appended and never cleared, so each call to show adds to whatever earlier calls
     * left here.
     */
    val menuList = ArrayList<String>()


    fun show() {

        // Only messages flagged blink get the adapter's alpha animation, applied to the row's root
        // view.
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)

        }

        val profiePicture = mAdapter.mPreferenceManager.profiePicture
        // A null or empty picture skips loading, so the avatar view is left untouched; a failed
        // load shows the dummy drawable at a 200-pixel override size.
        if (profiePicture != null && profiePicture.length > 0) {

            val requestOptions = RequestOptions()
            requestOptions.centerCrop()
            requestOptions.error(R.drawable.dummy)
            requestOptions.override(200)

            Glide.with(mAdapter.mContext)
                .load(profiePicture)
                .apply(requestOptions)
                .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
        }

        // A null time leaves mDate as it was.
        mFireMessage.time?.let {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text =
                TimeAgo.getChatTime(it)
        }

        // In one-to-one chats, the tick turns blue once seen holds more than one entry; a size of
        // 0 or 1 stays gray.
        if (!mFireMessage.isGroup) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            if (mFireMessage.seen.size > 1) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick)
                    .setImageDrawable(
                        mAdapter.mContext.getDrawable(
                            R.drawable.ic_double_tick_blue
                        )
                    )

            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_gray
                    )
                )
            }
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            // In groups, a seen size of 4 with 4 active members gives blue, while 3 gives gray.
            if (mFireMessage.seen.size >= mAdapter.groupActiveMembers) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_blue
                    )
                )
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(
                    mAdapter.mContext.getDrawable(
                        R.drawable.ic_double_tick_gray
                    )
                )

            }
        }

        // A null flag counts as not deleted. Deleted rows offer only the one menu entry, and the
        // tick becomes INVISIBLE, so it keeps its layout space.
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            menuList.add(
                "Delete For Me"
            )

            viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).visibility =
                View.GONE

            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility =
                View.INVISIBLE

            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility =
                View.VISIBLE

            viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).visibility =
                View.VISIBLE

            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility =
                View.VISIBLE

            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility =
                View.GONE

            // These labels reach showMessageOption in exactly this order.
            menuList.add("Delete")
            menuList.add("Forward")
            menuList.add("Reply")
            menuList.add("Copy")

            val message = mFireMessage.message
            // When message is null, neither the text nor the read-more view is set here.
            if (message != null) {

                viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).visibility =
                    View.VISIBLE


                // Long messages are cut to 500 characters until "read more" is tapped
                if (message.length > 500) {
                    // A 620-character message shows its first 500 characters, with read more
                    // visible.
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).text = message.subSequence(0, 500)
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).text = message
                    viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).visibility = View.GONE
                }

                // Tapping read more swaps in the full message and hides the link itself.
                viewHolder.itemView.findViewById<TextView>(R.id.mReadMore).setOnClickListener{

                    viewHolder.itemView.findViewById<TextView>(R.id.mMessageR).text = mFireMessage.message
                    it.visibility = View.GONE

                }
            }

        }
        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false leaves the long click unconsumed.
            false
        }
    }
}
