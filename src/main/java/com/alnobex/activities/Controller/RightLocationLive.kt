/*
 * Binds one outgoing live-location chat message into a right-side view holder owned by a
 * ChatAdapter. An instance is built per message with the adapter, message, holder and position,
 * and show() then sets the profile image, time, caption, read tick, deleted state and map preview.
 * While binding, show() fills menuList with this message's options, and both long-click listeners
 * hand that list to the adapter's showMessageOption. The adapter supplies the context,
 * preferences, group member count and blink animation.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alnobex.R
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.profile.MapActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.models.FireMessage
import com.alnobex.utility.Constants
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RightLocationLive(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderLocationLiveRight, var position: Int) {


    /**
     * show() only appends to this list and never clears it, so a second call on the same instance
     * adds every entry again.
     */
    val menuList = ArrayList<String>()

    fun show() {

        // A message flagged to blink gets the adapter's alpha animation on the holder's root view.
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }


        val image = mAdapter.mPreferenceManager.profiePicture
        // When the stored picture is null or empty no load runs, so the icon keeps whatever image
        // it already showed.
        if (image != null && image.isNotEmpty()) {
            Glide.with(mAdapter.mContext).load(image).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
        }

        mFireMessage.time?.let {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(it)
        }
        if (mFireMessage.message != null) {
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).text = mFireMessage.message
        } else {
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.GONE
        }

        // isGroup is force-unwrapped, so a message without it throws here. In a direct chat the
        // tick turns blue once seen holds more than one entry: a size of 2 gives blue, a size of 1
        // gives gray.
        if (!mFireMessage.isGroup!!) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            if (mFireMessage.seen.size > 1) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
            }
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            // In a group the tick turns blue only when the seen count reaches the adapter's active
            // member count: with 4 active members, 3 seen stays gray and 4 seen turns blue.
            if (mFireMessage.seen!!.size >= mAdapter.groupActiveMembers) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
            }
        }

        // A message deleted for everyone offers only "Delete For Me", hides the map and live
        // label, and sets the tick INVISIBLE so it keeps its layout space while the deleted notice
        // shows.
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            menuList.add("Delete For Me")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility = View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE


            // When location is null no menu entries are added and the map image is not reloaded,
            // so the long-click menu gets an empty list.
            mFireMessage.location?.apply {

                menuList.add("Delete")
                menuList.add("Reply")


                // Fill the coordinates into the static map URL template
                val map = Constants.STATIC_MAP.replace(Constants.LATITUDE, mFireMessage.location?.latitude.toString(), false)
                        .replace(Constants.LONGITUDE, mFireMessage.location?.longitude.toString(), false)

                Glide.with(mAdapter.mContext).load(map).apply(RequestOptions().centerCrop().error(R.drawable.ic_map_image)).into(viewHolder.itemView.findViewById<ImageView>(R.id.mMapView))

                // Only a message with isRunning true hides the shadow. One with isRunning set shows
                // the profile icon and makes a map tap open MapActivity, which also shows an ended
                // share. The adapter context must be a ChatActivity for that cast.
                if (isRunning != null) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mShadow).visibility = if (isRunning == true) View.GONE else View.VISIBLE
                    val image = mAdapter.mPreferenceManager.profiePicture
                    if (image != null) {
                        Glide.with(mAdapter.mContext).load(image).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
                    }



                    viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnClickListener {
                        (mAdapter.mContext as ChatActivity).startActivityForResult(Intent(mAdapter.mContext, MapActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra(Constants.NOTIFI_MODEL, mFireMessage), Constants.REQUEST_CODE_REFRESH)
                    }

                } else {
                    // Clearing the listener stops the map view from keeping a click handler set
                    // earlier on this holder.
                    viewHolder.itemView.findViewById<ImageView>(R.id.mShadow).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnClickListener(null)
                }

                // With endTime set, the label reads "Until" plus the time only while isRunning is
                // true and the current time is at or before endTime; otherwise it reads "Ended".
                // isRunning is force-unwrapped here, so endTime without isRunning throws. With no
                // endTime the label text is left unchanged.
                endTime?.let {
                    if (isRunning!!)
                        if (System.currentTimeMillis() <= endTime!!) {
                            val time = getDate(it)
                            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).text = "Live Location Until $time"
                            // Leaving the let block early skips the "Ended" text below.
                            return@let
                        }

                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mLive).text = "Live Location Ended"


                }
            }

        }

        viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning true consumes the long click.
            return@setOnLongClickListener true
        }

        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false leaves the long click on the whole item unconsumed, unlike the map
            // view's listener.
            return@setOnLongClickListener false
        }

    }

    private fun getDate(time: Long): String {
        // Formats the timestamp as 12-hour time with an AM/PM marker in the default locale, so a
        // time of 14:05 local shows as "02:05 PM" in an English locale.
        return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time)).toString()
    }
}
