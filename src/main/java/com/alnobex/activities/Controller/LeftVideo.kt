/*
 * Binds one incoming video chat message to its row view in the chat list. It marks the message
 * seen, shows the time, the sender's avatar and, in group chats, the sender's name, then shows
 * either a deleted placeholder or a thumbnail with play and download controls. show() reads shared
 * ChatAdapter state: the user map, the group flag and the ids of downloads in progress. Playback
 * uses the local file path computed at the start of show() and falls back to the remote URL. A
 * finished download rescans the file and asks the adapter to rebind the row.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.media.MediaScannerConnection
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alnobex.R
import com.alnobex.activities.chat.VideoActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.models.FireUser
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class LeftVideo(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderVideoLeft, var position: Int) {

    /**
     * Options handed to showMessageOption on long press. "Delete For Me" is added first, and
     * "Forward" and "Reply" follow only when the message was not deleted for everyone.
     */
    val menuList: ArrayList<String> = ArrayList<String>()
     /**
      * Local path of the message's video as given by the adapter. The play click, the download
      * icon check and the media scan all use it.
      */
     var mFilePath:String=""

    fun show() {
        mFilePath = mAdapter.getFilePath(mFireMessage).toString()

        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }

        // The seen write is sent only when the current user's id is missing from the seen map, so
        // rebinding an already seen row sends nothing.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)
        }
        if (mFireMessage.time != null) {
            val mAskDate: Long = mFireMessage.time!!
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(mAskDate)
        }
        val mUser: FireUser? = mAdapter.mUserList[mFireMessage.senderId]
        if (mUser != null) {
            // An empty or null picture URL falls back to the dummy drawable. A URL that fails to
            // load shows the same drawable through error().
            if (mUser?.profile_pic != null && mUser?.profile_pic?.length!! > 0) {
                Glide.with(mAdapter.mContext)
                    .load(mUser?.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            } else {
                Glide.with(mAdapter.mContext)
                    .load(R.drawable.dummy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            }
            // The sender's name is set only in group chats.
            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = java.lang.String.format("%s %s", mUser?.first_name, mUser.last_name)

            }

        }

        menuList.add("Delete For Me")

        // Messages deleted for everyone only show the placeholder text
        if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
            // A message deleted for everyone hides the sender name even in a group, along with the
            // whole video layout.
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            menuList.add("Forward")
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            if (mFireMessage.fileUrl != null) {
                Glide.with(mAdapter.mContext)
                    .load(mFireMessage.fileUrl)
                    .apply(RequestOptions().centerCrop().error(R.drawable.ic_car_dummy).override(200))
                    .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
                // File existence is checked at click time, not bind time, so a download that
                // finishes after binding is played from disk.
                viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setOnClickListener {

                    // Play the downloaded file if present, otherwise stream from the URL
                    if (File(mFilePath).exists()) {
                        mAdapter.mContext.startActivity(Intent(mAdapter.mContext, VideoActivity::class.java).putExtra(Constants.NOTIFI_PATH, mFilePath))
                    } else {
                        mAdapter.mContext.startActivity(Intent(mAdapter.mContext, VideoActivity::class.java).putExtra(Constants.NOTIFI_URL, mFireMessage.fileUrl))
                    }

                }
            }
            // The download icon shows only when no local copy exists.
            if (File(mFilePath).exists()) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.GONE
            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.VISIBLE
            }
        }

        viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).setOnClickListener {
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE

            viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.GONE
            // When the message id is already in mDownloadMessage, no second download starts, but
            // the icon is still hidden and the progress bar shown.
            if (!mAdapter.mDownloadMessage.contains(mFireMessage.id.toString())) {
                mAdapter.downloadData(mFireMessage, object : DownloadListener {
                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                    }

                    override fun onDownloadComplete() {
                        // The scan registers the saved file with a video MIME type so other media
                        // apps can find it.
                        MediaScannerConnection.scanFile(mAdapter.mContext, arrayOf(mFilePath), arrayOf("video/*"), null)
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                        // The rebind runs show() again, and with the file now on disk the download
                        // icon stays hidden.
                        mAdapter.notifyItemChanged(position)
                    }

                    override fun onError() {
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                    }

                })
            }
        }
        viewHolder.itemView.setOnLongClickListener {
            mAdapter.showMessageOption(menuList, mFireMessage, position)
            // Returning false reports the long press as not consumed.
            return@setOnLongClickListener false
        }

    }

}
