/*
 * Binds one current-location chat message to its view holder. show() loads the profile picture
 * kept in the adapter's preference manager and sets the time label and the read tick. It then
 * shows either a deleted notice or a static map preview with the address. Finally it attaches
 * long-press handlers that pass the collected menu options, the message and its position back to
 * the adapter.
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
import com.alnobex.utility.Constants
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * Holds everything one bind needs; nothing is drawn until show() is called.
 */
class RightLocationCurrent(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderLocationCurrentRight,
    var position: Int
)
 {
    /**
     * Filled by show() and then handed to both long-press listeners. Both listeners hold this same
     * list object, so they offer identical options.
     */
    val menuList= arrayListOf<String>()
     fun show()
    {
        if(mFireMessage.blink)
        {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView,mFireMessage)
        }
        // When the stored picture is null or empty, no load is made and the profile image view is
        // left as it is.
        val picture=mAdapter.mPreferenceManager.profiePicture
        if(picture!=null && picture.isNotEmpty())
        {
            Glide.with(mAdapter.mContext)
                .load(picture)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .error(R.drawable.dummy)
                        .override(200)
                )
                .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
        }
        // When time is null the date label keeps whatever text it already had.
        if(mFireMessage.time!=null)
        {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text =
                TimeAgo.getChatTime(mFireMessage.time!!)
        }
        // In a one-to-one chat the tick turns blue once seen holds more than one entry: a size of
        // 2 gives blue, a size of 1 gives gray.
        if(!mFireMessage.isGroup)
        {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility=View.VISIBLE
            if (mFireMessage.seen.size > 1) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(
                    R.drawable.ic_double_tick_blue)
                )
            }
            else
            {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(
                    R.drawable.ic_double_tick_gray)
                )
            }
        }
        else
        {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility=View.VISIBLE
            // In a group the tick turns blue only when the seen count reaches groupActiveMembers.
            // For example, 3 seen out of 4 active members stays gray, and 4 of 4 turns blue.
            if (mFireMessage.seen.size >= mAdapter.groupActiveMembers) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(
                    R.drawable.ic_double_tick_blue)
                )
            }
            else
            {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(
                    R.drawable.ic_double_tick_gray)
                )
            }
        }
        // A message deleted for everyone offers only the "Delete For Me" option. Its map, address
        // and tick are hidden, and the deleted notice is shown instead.
        if(mFireMessage.deleteForEveryone==true)
        {
            menuList.add("Delete For Me")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility=View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).visibility=View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility=View.INVISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility=View.VISIBLE
        }
        else
        {
            menuList.add("Delete")
            menuList.add("Forward")
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mMapLayout).visibility=View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).visibility=View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility=View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility=View.GONE
            // Without a location, no map is loaded, the address is not set and no tap handler is
            // attached to the map.
            if(mFireMessage.location!=null)
            {
                // Fill the static map template with the shared coordinates
                val builder = StringBuilder(Constants.STATIC_MAP)
                // The latitude and longitude placeholders in the template are swapped for the
                // numbers' toString forms.
                var url = builder.toString()
                    .replace(Constants.LATITUDE, mFireMessage.location?.latitude.toString())
                url = url.replace(Constants.LONGITUDE, mFireMessage.location?.longitude.toString())
                Glide.with(mAdapter.mContext)
                    .load(url)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .error(R.drawable.ic_map_image)
                    )
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.mMapView))
                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mAddress).text=mFireMessage.location?.address
                viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnClickListener {
                    // Locale.ENGLISH keeps a dot as the decimal separator. %f prints six decimals,
                    // so 12.5 becomes "12.500000" in the geo URI.
                    val uri = String.format(
                        Locale.ENGLISH,
                        "geo:%f,%f",
                        mFireMessage.location?.latitude,
                        mFireMessage.location?.longitude
                    )
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mAdapter.mContext.startActivity(intent)
                }
            }
        }
        // This long-press handler is attached in every case, including deleted messages where the
        // map view is hidden.
        viewHolder.itemView.findViewById<ImageView>(R.id.mMapView).setOnLongClickListener {
            mAdapter.showMessageOption(menuList,mFireMessage,position)
            // Returning true consumes the long click.
            true
        }
        // Returning false leaves the long click unconsumed, so the view's own long-press handling
        // may still run after the options are shown.
        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList,mFireMessage,position)
            false
        }

    }
}
