/*
 * Binds one received live-location chat message into a left-side ChatAdapter row, using the
 * adapter's context, user map and group flag. show() marks the message seen for the current user
 * and fills in the sender's avatar, name, time and text. It then shows either the
 * deleted-for-everyone notice or the map preview with its live status. It also collects the menu
 * options that both long-press listeners pass to the adapter's showMessageOption together with the
 * message and its position.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alnobex.R
import com.alnobex.activities.profile.MapActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.models.FireMessage
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LeftLocationLive(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderLocationLiveLeft, var position: Int) {
    /**
     * Options handed to showMessageOption: "Delete For Me" is added first in show(), and "Reply"
     * is added only when the message is not deleted for everyone.
     */
    val menuList = ArrayList<String>()

    fun show() {
        //Highlight blinking message.
        if (mFireMessage.blink) {
            // Blinking messages get the adapter's alpha animation on the row's root view.
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView,mFireMessage)
        }

        //Update seen for single user.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            // The seen map is keyed by the current Firebase user id, so setMessageSeen is called
            // only while this user's id is absent from it.
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)
        }


        //Update profile icon of sender(left).
        val user = mAdapter.mUserList[mFireMessage.senderId]
        // If the sender is not in the adapter's user map, the avatar and name views are not set by
        // this block.
        if (user != null) {
            val image = user.profile_pic
            // A null or empty picture loads the dummy drawable instead.
            if (image != null && image.isNotEmpty()) {
                Glide.with(mAdapter.mContext).load(image).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))
            } else {
                Glide.with(mAdapter.mContext).load(R.drawable.dummy).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))
            }
            // The sender's name is shown only in group chats; in other chats this code does not
            // change its visibility.
            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = String.format("%s %s", user.first_name, user.last_name)
            }
        }

        //Update time of message.
        val chatTime = mFireMessage.time
        if (chatTime != null) {
            val milliseconds = chatTime
            // The raw millisecond timestamp is formatted by TimeAgo.getChatTime.
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(milliseconds)
        }

        //Update Text message.
        if (mFireMessage.message != null) {
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text = mFireMessage.message
        } else viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.GONE

        menuList.add("Delete For Me")

        // A null deleteForEveryone counts as not deleted; a deleted message hides the name, map,
        // text and live label and shows only the notice.
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility = View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            //Map listener.
            viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnClickListener {
                // The whole message is passed to MapActivity as a Parcelable under
                // Constants.NOTIFI_MODEL.
                mAdapter.mContext.startActivity(Intent(mAdapter.mContext, MapActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(Constants.NOTIFI_MODEL, mFireMessage as Parcelable))
            }

            //Live location view.
            mFireMessage.location?.isRunning?.let {
                viewHolder.itemView.findViewById<View>(R.id.mLiveMarker).visibility = if (it) View.VISIBLE else View.GONE
                // The marker and the shadow are opposites: a running share shows the marker and
                // hides the shadow.
                viewHolder.itemView.findViewById<ImageView>(R.id.mShadow).visibility = if (it) View.GONE else View.VISIBLE

                val user = mAdapter.mUserList[mFireMessage.senderId]
                if (user != null) {
                    // Here profile_pic is loaded even when null or empty, with the dummy drawable
                    // as the error image.
                    Glide.with(mAdapter.mContext).load(user.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
                }
                if (mFireMessage.location?.endTime != null) {
                    val mEndTime = mFireMessage.location?.endTime!!
                    // The share counts as live only while it is running and the end time has not
                    // passed. For example, with an end time of 18:30, a check at 18:00 gives "Live
                    // Location Until 06:30 PM", while a check at 18:31 gives "Live Location
                    // Ended".
                    if (mFireMessage.location?.isRunning!! && System.currentTimeMillis() <= mEndTime) {
                        val time = getDate(mEndTime)
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).text = "Live Location Until $time"
                    } else {
                        viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).text = "Live Location Ended"
                    }
                }
            }
            if (mFireMessage.location != null) {
                // The static map URL is built by replacing the LATITUDE and LONGITUDE placeholders
                // in Constants.STATIC_MAP with the coordinates' string forms.
                val staticMap = Constants.STATIC_MAP.replace(Constants.LATITUDE, mFireMessage.location?.latitude.toString()).replace(Constants.LONGITUDE, (mFireMessage.location?.longitude.toString()))
                Glide.with(mAdapter.mContext).load(staticMap).apply(RequestOptions().centerCrop().error(R.drawable.ic_map_image)).into(viewHolder.itemView.findViewById<ImageView>(R.id.mMapView))
            }
        }

        //onLongClickListener.
        viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning true consumes the long click so no click follows it.
            true
        }
        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false leaves the row's long press unconsumed, unlike the map's listener
            // above.
            false
        }
    }

    private fun getDate(milliSeconds: Long): String {
        // Create a DateFormatter use to display date in specified format.
        val formatter = SimpleDateFormat("hh:mm a", Locale.getDefault())
        return formatter.format(Date(milliSeconds)).toString()
    }
}
