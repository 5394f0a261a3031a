/*
 * Fills one chat row that holds a shared contact card. It sets the profile picture, time and read
 * tick, plus either the contact's name with add-contact and call buttons or a deleted-for-everyone
 * notice in their place. show() reads the FireMessage and writes into the ViewHolder's views,
 * building menuList along the way. The long-click handler then hands that list to the adapter's
 * showMessageOption. The adapter supplies the context, preferences, blink animation and the
 * group's active member count.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.FireMessage
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds one message, its row and the row's adapter position; show() must run before the long-click
 * menu has any entries.
 */
class RightContact
(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderContactRight, var position: Int) {

    // Menu labels appended by show(): one for a deleted message, three otherwise. The long-click
    // handler passes this list to the adapter.
    val menuList: ArrayList<String> = ArrayList()

    //Set Data
    fun show() {
        //Blink Animation
        if (mFireMessage.blink == true)
            // A null blink counts as false, so the animation runs only on an explicit true.
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)

        //Profile
        val url = mAdapter.mPreferenceManager.profiePicture
        // A null or empty URL skips the Glide load and leaves the icon as it is; a failed load
        // shows the dummy drawable.
        if (url != null && url.isNotEmpty()) {
            Glide.with(mAdapter.mContext)
                    .load(url)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
        }

        //Time
        val time = mFireMessage.time
        // A null time leaves the date text unchanged.
        time?.let { mTime ->
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(mTime)
        }

        //Tick
        if (!mFireMessage.isGroup) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            // In a direct chat the tick turns blue once seen has more than one entry: two entries
            // give blue, one gives gray.
            if (mFireMessage.seen.size > 1) viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue)) else viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            // In a group the tick turns blue only when seen reaches groupActiveMembers: with 4
            // active members, 3 entries stay gray and 4 turn blue.
            if (mFireMessage.seen.size >= mAdapter.groupActiveMembers) viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue)) else viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
        }

        //Messages
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone == true) {
            //Delete Option
            menuList.add("Delete For Me")
            // A message deleted for everyone hides the contact card and tick, shows the notice,
            // and offers only the delete-for-me option.
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mContactLay).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {

            //Delete Option
            menuList.add("Delete")
            menuList.add("Forward")
            menuList.add("Reply")
            // All three visibilities are set in both branches, so each bind leaves the card, tick
            // and notice in a known state.
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mContactLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            val contact = mFireMessage.contact
            contact?.let {
                //Name
                val name = contact.name
                // A null name shows as empty text.
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mContactName).text = name ?: ""

                //Number
                val number = contact.number
                // Both click listeners are attached only when a number exists. Without one, the
                // buttons' listeners are cleared.
                if (number != null) {
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mAddContact).setOnClickListener {
                        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                        intent.type = ContactsContract.Contacts.CONTENT_TYPE
                        // The click handlers reread mFireMessage.contact when clicked rather than
                        // using the captured name and number.
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, mFireMessage.contact!!.name)
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mFireMessage.contact!!.number)
                        // This extra asks the contacts app to close after the save and return
                        // here.
                        if (Build.VERSION.SDK_INT > 14) intent.putExtra("finishActivityOnSaveCompleted", true)
                        ContextCompat.startActivity(mAdapter.mContext, intent, null)
                    }

                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mCall).setOnClickListener {
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${mFireMessage.contact!!.number}"))
                        ContextCompat.startActivity(mAdapter.mContext, intent, null)
                    }
                } else {
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mAddContact).setOnClickListener(null)
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mCall).setOnClickListener(null)
                }
            }

        }

        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false leaves the long click unconsumed after the menu is requested.
            false
        }

    }

}
