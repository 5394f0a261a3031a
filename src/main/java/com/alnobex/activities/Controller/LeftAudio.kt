/*
 * Binds one received audio chat message to its row view in ChatAdapter. show() looks up the local
 * file path, marks the message seen, fills in the time, avatar and sender name, and builds the
 * long-press menu. If the file is not on disk yet, it asks the adapter to download it; on success
 * it rebinds the row at position. The play button opens VideoActivity with the remote file URL.
 * playAudio works on the adapter's shared MediaPlayer mp.
 */
package com.alnobex.activities.Controller

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alnobex.R
import com.alnobex.activities.chat.VideoActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * position is the adapter index passed to notifyItemChanged and showMessageOption.
 */
public class LeftAudio  constructor(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderAudioLeft,var position :Int) {
    /**
     * Each show() call appends to this list: "Delete For Me" first, then "Forward" and "Reply"
     * when the message is not deleted for everyone.
     */
    val menuList = ArrayList<String>()
    var mFilePath: String = ""

    @SuppressLint("SetTextI18n")
    fun show(){
        // Set here and set again after a download completes, because getFilePath is read after the
        // file arrives.
        mFilePath = mAdapter.getFilePath(mFireMessage)
        if (mFireMessage.blink) mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)

        // seen is keyed by user id, so the seen write happens only when the current user's id is
        // not there yet.
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext, null).setMessageSeen(mFireMessage)
        }

        if (mFireMessage.time != null) {
            // time is forced non-null here, converted to a Long and formatted by
            // TimeAgo.getChatTime.
            val date = mFireMessage.time!!.toLong()
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(date)
        }

        // When the sender is not in mUserList, the avatar and name views are left unchanged.
        val mFireUser = mAdapter.mUserList[mFireMessage.senderId]
        if (mFireUser != null) {
            if (mFireUser.profile_pic != null && mFireUser.profile_pic!!.isNotEmpty()) {
                // Center-cropped and sized to 200 px, with the dummy drawable shown if the load
                // fails.
                Glide.with(mAdapter.mContext).load(mFireUser.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            } else {
                Glide.with(mAdapter.mContext).load(R.drawable.dummy).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            }

            if (mAdapter.mIsGroup) {
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = String.format("%s %s", mFireUser.first_name, mFireUser.last_name)
            }
        }
        menuList.add("Delete For Me")
        // Comparing with true makes a null deleteForEveryone count as not deleted.
        if (mFireMessage.deleteForEveryone == true) {
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        } else {
            menuList.add("Forward")
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            // Skips a download when the file exists or the message id is already in
            // mDownloadMessage; isForUpload messages are never downloaded here.
            if (!File(mFilePath).exists() && !mAdapter.mDownloadMessage.contains(mFireMessage.id.toString())) {
                if (!mFireMessage.isForUpload) {
                    mAdapter.downloadData(mFireMessage, object :DownloadListener{
                        override fun onDownloadComplete() {
                            mFilePath=mAdapter.getFilePath(mFireMessage)
                            // Rebinding the row runs show() again, which then finds the file on
                            // disk.
                            mAdapter.notifyItemChanged(position)                        }

                        override fun onError() {
                            Toast.makeText(mAdapter.mContext,mAdapter.mContext.getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()                        }

                        override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                        }
                    })

                }
            }

            if (mFireMessage.fileUrl != null) {
                // For example, recorded_time "12" is shown as "12 sec".
                if (mFireMessage.recorded_time != null) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mAudioTitle).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).text = String.format("%s sec", mFireMessage.recorded_time)
                }
                if (File(mFilePath).exists()) {
                }
                // Passes the remote fileUrl under Constants.NOTIFI_URL, not mFilePath.
                viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mAdapter.mContext.startActivity(Intent(mAdapter.mContext,VideoActivity::class.java)
                            .putExtra(Constants.NOTIFI_URL, mFireMessage.fileUrl))
                    }

                })
            }
        }

        viewHolder.itemView.setOnLongClickListener(object :View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                mAdapter.showMessageOption(menuList, mFireMessage,position)

                // Returning false leaves the long click unconsumed.
                return false
            }

        })

    }
    private fun playAudio(mPath: String) {
        // Runs only when the path is neither the literal text "null" nor empty. Otherwise it only
        // sets the completion listener.
        if (mPath != "null" && !mPath.equals("")) {
            try {
                mAdapter.mp.setDataSource(mPath)
                // prepare() blocks until the source is ready. A failure is only printed, and the
                // duration is still read below.
                mAdapter.mp.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val duration = mAdapter.mp.duration
            // Integer division drops the remainder: 12500 ms becomes 12 sec.
            val timeInSeconds = duration / 1000
            viewHolder.itemView.findViewById<TextView>(R.id.mAudioTitle).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).text = String.format("%s sec", timeInSeconds.toString())

            val handler = Handler()
            // The Handler is bound to the calling thread's looper, so this file read runs later on
            // that same thread. The array size comes from the file length cast to Int.
            handler.post {
                val file = File(mPath)
                val bytes = ByteArray(file.length().toInt())

                try {
                    val buf = BufferedInputStream(FileInputStream(mPath))
                    buf.read(bytes, 0, bytes.size)
                    buf.close()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Resets the play icon when the shared player finishes. This replaces any listener set
        // earlier for another row.
        mAdapter.mp.setOnCompletionListener {
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setImageResource(R.drawable.ic_play)
        }
    }
}
