/*
 * Fills one chat row with an incoming contact-card message. show() runs the binding steps in
 * order: an optional blink animation, marking the message seen, the sender's avatar (plus name in
 * group chats) and the time. It then either shows the deleted-for-everyone notice or the contact
 * card with its add-contact and call buttons. The long-press menu options are collected in
 * menuList along the way, and the last step hands them to the adapter.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.FireMessage
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

class LeftContact(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderContactLeft, var position: Int) {

    /**
     * Option labels handed to the adapter's message menu on long press. "Delete For Me" is always
     * added; "Forward" and "Reply" are added only when the message is not deleted for everyone.
     */
    val menuList = ArrayList<String>()

    fun show() {

        if (mFireMessage.blink)
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)

        // Mark the message as seen by the current user
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)
        }

        // The sender is looked up by id in the adapter's user map; if no entry exists, the avatar
        // and name views are left untouched.
        val user = mAdapter.mUserList[mFireMessage.senderId]
        if (user != null) {
            if (user.profile_pic != null && user.profile_pic!!.isNotEmpty())
                Glide.with(mAdapter.mContext).load(user.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            else
                Glide.with(mAdapter.mContext).load(R.drawable.dummy).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))

            // The sender's name is shown only in group chats, formatted as first and last name
            // separated by a space.
            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = String.format("%s %s", user.first_name, user.last_name)
            }

        }

        val time = mFireMessage.time
        if (time != null) {
            val longValue = time
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(longValue)
        }

        menuList.add("Delete For Me")

        // A null deleteForEveryone counts as not deleted, so the contact card is shown.
        if(mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mContactLay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            menuList.add("Forward")
            menuList.add("Reply")

            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mContactLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            if (mFireMessage.contact != null) {
                // A null contact name is shown as an empty string rather than the text "null".
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mContactName).text = mFireMessage.contact!!.name ?: ""

                if (mFireMessage.contact!!.number != null) {


                    // The name and number are passed as insert extras, so the contacts editor
                    // opens with them already filled in.
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mAddContact).setOnClickListener {
                        val intent = Intent(Intent.ACTION_INSERT)
                        intent.type = ContactsContract.Contacts.CONTENT_TYPE
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, mFireMessage.contact!!.name)
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mFireMessage.contact!!.number)
                        if (Build.VERSION.SDK.toInt() > 14) {
                            intent.putExtra("finishActivityOnSaveCompleted", true)
                        }
                        ContextCompat.startActivity(mAdapter.mContext, intent, null)
                    }

                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mCall).setOnClickListener {
                        // A number such as 555 becomes the URI tel:555, and ACTION_DIAL opens the
                        // dialer with it without placing the call.
                        val uri = Uri.parse("tel:" + mFireMessage.contact!!.number)
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        ContextCompat.startActivity(mAdapter.mContext, intent, null)
                    }

                } else {
                    // Clearing both listeners means a reused row does not keep handlers that point
                    // to an earlier message's number.
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mAddContact).setOnClickListener(null)
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mCall).setOnClickListener(null)
                }
            }
        }


        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false leaves the long click unconsumed, so the view's other click handling
            // can still run.
            false
        }

    }


}
