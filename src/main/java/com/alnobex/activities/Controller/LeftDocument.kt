/*
 * Binds a received document message to its chat row. It marks the message seen for the current
 * user, shows its time, the sender's avatar and, in groups, the sender's name. A message deleted
 * for everyone gets a placeholder; otherwise the file name is shown and made clickable. A click
 * opens the local copy, or downloads the file and replays the click. A long press shows the
 * options gathered in menuList while show runs.
 */
package com.alnobex.activities.Controller

import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class LeftDocument(
        var mAdapter: ChatAdapter,
        var mFireMessage: FireMessage,
        var viewHolder: ChatAdapter.ViewHolderDocumentLeft,
        var position: Int) {

    /**
     * Built once per binder from the adapter's context and used only for downloads in the click
     * handler.
     */
    val userPresenter: UserPresenter = UserPresenter(mAdapter.mContext)

    /**
     * Read when the name is clicked, not when it is bound, so updating it after a download lets
     * the replayed click find the file.
     */
    var mFilePath: String = ""
    /**
     * Filled by show and handed to the long-press menu.
     */
    val menuList = arrayListOf<String>()
    fun show() {
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }

        // Only written when the current user's id is not yet a key in the seen map, so rows
        // already seen cause no further write.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId))
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)

        mFireMessage.time?.let {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(it)
        }

        mFilePath = mAdapter.getFilePath(mFireMessage)

        val fromUser = mAdapter.mUserList[mFireMessage.senderId]
        fromUser?.let {
            val mProfileUrl = it.profile_pic
            // A null or empty picture URL falls back to the dummy drawable; a failed load shows
            // the same drawable through error().
            if (mProfileUrl != null && mProfileUrl.isNotEmpty()) {

                Glide.with(mAdapter.mContext).load(mProfileUrl)
                        .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                        .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            } else {
                Glide.with(mAdapter.mContext)
                    .load(R.drawable.dummy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            }
            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = String.format("%s %s", fromUser.first_name, fromUser.last_name)
            }
        }

        // "Delete For Me" is always offered; "Forward" and "Reply" are added only when the message
        // is not deleted for everyone.
        menuList.add("Delete For Me")

        // A null flag counts as not deleted.
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            menuList.add("Forward")
            menuList.add("Reply")

            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = if (mAdapter.mIsGroup) View.VISIBLE else View.GONE
            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            mFireMessage.fileName?.let { viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).text = it }
            // Clearing first means a row with no fileUrl keeps no click handler from an earlier
            // message bound to the same view.
            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).setOnClickListener(null)
            mFireMessage.fileUrl?.let {
                // Opens the local copy if present, otherwise downloads it and retries the click
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).setOnClickListener {
                    if (File(mFilePath).exists()) {
                        mAdapter.openFile(File(mFilePath))
                    } else userPresenter.downloadFile(mFireMessage, object : DownloadListener {
                        override fun onDownloadComplete() {
                            // Recomputes the path and replays the click, so the handler runs
                            // again, now finds the file and opens it.
                            mFilePath = mAdapter.getFilePath(mFireMessage)
                            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).callOnClick()
                        }

                        override fun onError() {
                            Toast.makeText(mAdapter.mContext,
                                    mAdapter.mContext.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                        }

                        // Progress is ignored; the row shows nothing until the download completes
                        // or fails.
                        override fun onDownloadProgress(downloaded: Long, total: Long) {}
                    })
                }
            }
        }

        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false reports the long click as not consumed.
            false
        }
    }
}
