/*
 * Binds one incoming current-location chat message to its view holder. It marks the message seen,
 * loads the sender's avatar (and name in group chats) and shows the time. It then draws either a
 * static map with the address or the deleted-for-everyone placeholder. show() also fills menuList,
 * which both long-press listeners pass to the adapter's showMessageOption together with the
 * message and its position.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.models.FireMessage
import com.alnobex.models.LocationModel
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class LeftLocationCurrent(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderLocationCurrentLeft,
    var position: Int
) {
    /**
     * Long-press options: "Delete For Me" is always added, and "Forward" and "Reply" are added
     * only when the message is not deleted for everyone. show() appends to this list without
     * clearing it first.
     */
    val menuList = java.util.ArrayList<String>()
    fun show() {
        // A blinking message gets the adapter's alpha animation on the row's root view.
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }
        // The seen write happens only while the current user's id is absent from the seen map, so
        // later binds of the same message do not write again.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)
        }

        // The sender is looked up by senderId in the adapter's user map. If it is not found, the
        // avatar and name views are left as they already were.
        val fireUser =
            mAdapter.mUserList[mFireMessage?.senderId]
        if (fireUser != null) {
            val profilePic = fireUser.profile_pic
            // With no picture, the dummy drawable is loaded instead.
            if (profilePic != null && profilePic.length > 0) {
                // Decodes the picture at 200 px and falls back to the dummy drawable if loading
                // fails.
                Glide.with(mAdapter.mContext).load(profilePic).apply(
                    RequestOptions().centerCrop().error(R.drawable.dummy)
                        .override(200)
                ).into(
                    viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL)
                )
            } else {
                Glide.with(mAdapter.mContext)
                    .load(R.drawable.dummy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconL))
            }
            // The name row is made visible only in group chats; otherwise its visibility is not
            // touched here.
            if (mAdapter.mIsGroup) {
                (viewHolder.itemView.findViewById(R.id.mUsername) as TextView).visibility = View.VISIBLE
                run {
                    (viewHolder.itemView.findViewById(
                        R.id.mUsername
                    ) as TextView).text = String.format(
                        "%s %s", fireUser.first_name,
                        fireUser.last_name
                    )
                }
            }
        }

        val timeStamp = mFireMessage.time
        // With a null time the date text keeps whatever it already showed.
        if (timeStamp != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(timeStamp)
        }

        menuList.add("Delete For Me")
        val deleteForEveryone = mFireMessage.deleteForEveryone
        // A null flag counts as not deleted.
        if (deleteForEveryone == null || !deleteForEveryone) {
            menuList.add("Forward")
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility =
                View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
            val location: LocationModel? = mFireMessage.location
            if (location != null) {
                // The URL comes from swapping the LATITUDE and LONGITUDE markers in STATIC_MAP for
                // the coordinates' toString. For example, 12.5 and 77.25 are inserted as "12.5"
                // and "77.25".
                val url = Constants.STATIC_MAP.replace(
                    Constants.LATITUDE,
                    mFireMessage.location?.latitude.toString()
                ).replace(Constants.LONGITUDE, mFireMessage.location?.longitude.toString())
                Glide.with(mAdapter.mContext).load(url).apply(
                    RequestOptions().centerCrop().error(R.drawable.ic_map_image)
                ).into(viewHolder.itemView.findViewById<ImageView>(R.id.mMapView))
                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).text = location.address
                viewHolder.itemView.findViewById<ImageView>(R.id.mMapView)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives
                            // six decimals. For example, 12.5 and 77.25 become
                            // "geo:12.500000,77.250000" whatever the device locale is.
                            val uri: String = java.lang.String.format(
                                Locale.ENGLISH,
                                "geo:%f,%f",
                                mFireMessage.location?.latitude,
                                mFireMessage.location?.longitude
                            )
                            val intent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                            // FLAG_ACTIVITY_CLEAR_TOP clears activities above the target if it is
                            // already in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            mAdapter.mContext.startActivity(intent)
                        }
                    })
            }
        } else {
            // Message deleted for everyone: hide the map and show the placeholder text
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility =
                View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        }
        // This is attached even for deleted messages, though the map layout is hidden then.
        viewHolder.itemView.findViewById<ImageView>(R.id.mMapView)
            .setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    mAdapter.showMessageOption(menuList, mFireMessage, position)
                    // Returning true consumes the long press, so the map's click listener
                    // does not open the map on release.
                    return true
                }
            })

        viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                mAdapter.showMessageOption(menuList, mFireMessage, position)
                // Unlike the map's listener, this returns false and so does not consume the row's
                // long press.
                return false
            }
        })

    }
}
