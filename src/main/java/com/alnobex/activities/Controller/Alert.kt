/*
 * Fills in the text of one alert row in the chat list from the alert stored on a message. show()
 * compares the alert text with string resources to pick a layout. Group creation and any unmatched
 * alert read "<sender> <message>". Member removal and addition read "<from> <message> <to>" when
 * both users are in the adapter's mUserList. A clear-chat alert hides the text. When a needed user
 * is not cached, FireHelper.getUserSingle fetches the sender, and the listener sets the text once
 * the result arrives.
 */
package com.alnobex.activities.Controller

import android.view.View
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.models.FireMessage
import com.alnobex.models.FireUser
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener

/**
 * Holds the adapter, used for its context and user cache, the message to render, and the view
 * holder whose mMessage view receives the text.
 */
class Alert(var mAdapter: ChatAdapter,
            var mFireMessage: FireMessage,
            var viewHolder: ChatAdapter.ViewHolderAlert,
            var position: Int) {

    /**
     * Does nothing when the message has no alert. Otherwise it makes the text visible first, so a
     * recycled row hidden by an earlier clear-chat alert shows again.
     */
    fun show() {
        val fireAlert = mFireMessage.alert
        if (fireAlert != null) {
            val alert = fireAlert.message
            viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.VISIBLE

            // The match is exact string equality with the resource text, so an alert whose text
            // differs in any way falls through to the last else branch.
            if (alert.toString() == mAdapter.mContext.getString(R.string.group_alert_create_group)) {
                if (mAdapter.mUserList[fireAlert.from] == null) {
                    //call single value event listener method
                    FireHelper(mAdapter.mContext, object : FireListener() {
                        override
                        fun getUser(mFireUser: FireUser?) {
                            super.getUser(mFireUser)
                            if (mFireUser != null) {
                                // With first_name "Ana" and alert message "M", this sets "Ana M";
                                // it reads the message from mFireMessage again at callback time.
                                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mFireUser.first_name, mFireMessage.alert?.message))

                            }
                        }
                    }).getUserSingle(fireAlert.from.toString())
                } else {
                    // Sender is cached, so the text is set at once. %s prints a null argument as
                    // the word null.
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mAdapter.mUserList[fireAlert.from]?.first_name, mFireMessage.alert?.message))
                }
            } else if (alert.toString() == mAdapter.mContext.getString(R.string.group_alert_remove_member)) {
                // The lookup runs when either from or to is uncached. Its text then names
                // only the sender, as "<from> <message>".
                if (mAdapter.mUserList[fireAlert.from] == null || mAdapter.mUserList[fireAlert.to] == null) {
                    //call single value event listener method
                    FireHelper(mAdapter.mContext, object : FireListener() {
                        override
                        fun getUser(mFireUser: FireUser?) {
                            super.getUser(mFireUser)
                            if (mFireUser != null) {
                                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mFireUser.first_name, mFireMessage.alert?.message))

                            }
                        }
                    }).getUserSingle(fireAlert.from.toString())
                } else {
                    // Both users are cached, so both are named: from "Ana", message "M", to "Ben"
                    // gives "Ana M Ben".
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s %s", mAdapter.mUserList[fireAlert.from]?.first_name, mFireMessage.alert?.message, mAdapter.mUserList[fireAlert.to]?.first_name))

                }
            } else if (alert.toString() == mAdapter.mContext.getString(R.string.group_alert_member_added)) {
                // Same rule as member removal: the lookup runs when either user is uncached,
                // and it names only the sender.
                if (mAdapter.mUserList[fireAlert.from] == null || mAdapter.mUserList[fireAlert.to] == null) {
                    //call single value event listener method
                    FireHelper(mAdapter.mContext, object : FireListener() {
                        override
                        fun getUser(mFireUser: FireUser?) {
                            super.getUser(mFireUser)
                            if (mFireUser != null) {
                                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mFireUser.first_name, mFireMessage.alert?.message))

                            }
                        }
                    }).getUserSingle(fireAlert.from.toString())

                } else {
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s %s", mAdapter.mUserList[fireAlert.from]?.first_name, mFireMessage.alert?.message, mAdapter.mUserList[fireAlert.to]?.first_name))

                }
            } else if (alert.toString() == mAdapter.mContext.getString(R.string.clear_chat)) {
                // Clear-chat alerts show no text at all; the view is hidden rather than emptied.
                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).visibility = View.GONE
            } else {
                // Any other alert text follows the group-creation rule, naming only the sender,
                // cached or fetched.
                if (mAdapter.mUserList[fireAlert.from] == null) {
                    //call single value event listener method
                    FireHelper(mAdapter.mContext, object : FireListener() {
                        override
                        fun getUser(mFireUser: FireUser?) {
                            super.getUser(mFireUser)
                            if (mFireUser != null) {
                                viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mFireUser.first_name, mFireMessage.alert?.message))
                            }
                        }
                    }).getUserSingle(fireAlert.from.toString())
                } else {
                    viewHolder.itemView.findViewById<TextViewRobotoLight>(R.id.mMessage).setText(String.format("%s %s", mAdapter.mUserList[fireAlert.from]?.first_name, mFireMessage.alert?.message))
                }
            }
        }
    }
}
