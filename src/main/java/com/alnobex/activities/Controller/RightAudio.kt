/*
 * Binds one outgoing audio message to its chat row. The row shows either a waiting state with a
 * spinner while the message uploads, or a sent state with read ticks, and then either the normal
 * audio view or a deleted-for-everyone placeholder. The adapter holds the shared state:
 * collections of message ids already uploading or downloading, file path lookup, group member
 * count and the media player. Upload and download callbacks update the row by asking the adapter
 * to rebind it, which runs show again. show builds menuList, which the long-press handler later
 * passes to the adapter's option menu.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alnobex.R
import com.alnobex.activities.chat.VideoActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.Constants
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

class RightAudio(var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderAudioRight, var position: Int) {

    /**
     * Entries are appended on each call to show and never cleared here.
     */
    val menuList = ArrayList<String>()
    /**
     * Set by show from the adapter; empty until then.
     */
    var mFilePath: String = ""

    fun show() {

        if (mFireMessage.isForUpload) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_wait))

            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mAudioTitle).visibility= View.GONE
            // A rebind of the same row re-enters this branch, so the id check keeps it from
            // starting a second upload.
            if (!mAdapter.mUploadMessage.contains(mFireMessage.id.toString())) {
                mAdapter.uploadData(mFireMessage, object : DownloadListener {
                    override fun onDownloadComplete() {

                    }

                    // The upload callback only reacts to failure, by showing Retry in place of the
                    // spinner.
                    override fun onError() {
                        viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.VISIBLE
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
                    }

                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {

                    }
                })
            }
            // Retry rebinds the row, and the message is still marked for upload. show then takes
            // this branch again and starts an upload only if the adapter no longer lists the id.
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.GONE
                    mAdapter.notifyItemChanged(viewHolder.adapterPosition)
                }

            })
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.GONE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).visibility = View.VISIBLE
            // The !! on seen throws if seen is null. For one-to-one chats the tick is blue once
            // seen holds more than one entry: a size of 2 gives blue, 1 gives gray. For groups it
            // is blue once seen reaches groupActiveMembers: with 3 active members, a size of 3
            // gives blue and 2 gives gray.
            if (!mFireMessage.isGroup) {
                if (mFireMessage.seen!!.size > 1)
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                else
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))

            } else {
                if (mFireMessage.seen!!.size >= mAdapter.groupActiveMembers)
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                else
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
            }

        }



        // Computed in both branches because the download check below tests whether this file
        // exists.
        mFilePath = mAdapter.getFilePath(mFireMessage)

        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }


        // The picture comes from the adapter's preferences, not from the message. When it is null
        // or empty, the icon view is left untouched.
        val lProfiePicture = mAdapter.mPreferenceManager.profiePicture
        if (lProfiePicture != null && lProfiePicture.isNotEmpty())
            Glide.with(mAdapter.mContext).load(lProfiePicture)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))



        val time = mFireMessage.time
        if (time != null) {
            // The time must print as a whole number, such as 1700000000000. Otherwise toLong
            // throws NumberFormatException.
            val stamp = time.toString().toLong()

            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(stamp)
        }
        // A null flag counts as not deleted, so only an explicit true shows the placeholder.
        if (mFireMessage.deleteForEveryone == null || !mFireMessage.deleteForEveryone!!) {
            menuList.add("Delete")
            menuList.add("Forward")
            menuList.add("Reply")

            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE

            // A download starts only when the file is missing locally, the adapter is not already
            // downloading this id, and the message is not an outgoing upload.
            if (!File(mFilePath).exists() && !mAdapter.mDownloadMessage.contains(mFireMessage.id.toString()) && !mFireMessage.isForUpload) {

                mAdapter.downloadData(mFireMessage, object : DownloadListener {
                    override fun onDownloadComplete() {
                        mFilePath = mAdapter.getFilePath(mFireMessage)
                        // Rebinds using the position captured at construction, not the holder's
                        // current adapterPosition.
                        mAdapter.notifyItemChanged(position)
                    }

                    override fun onError() {
                        Toast.makeText(mAdapter.mContext, mAdapter.mContext.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }

                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {

                    }

                })
            }

            if (mFireMessage.fileUrl != null) {
                if (!mFireMessage.isForUpload) {
                    // The duration label appears only for sent messages with recorded_time. For
                    // example, 12 becomes "12 sec".
                    val mSize = mFireMessage.recorded_time
                    if (mSize != null) {
                        viewHolder.itemView.findViewById<TextView>(R.id.mAudioTitle).visibility = View.VISIBLE

                        viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).visibility = View.VISIBLE
                        viewHolder.itemView.findViewById<TextView>(R.id.mAudioTime).text = String.format("%s sec", mSize)
                    }
                }
                viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Passes the remote fileUrl, not the local mFilePath, to VideoActivity.
                        mAdapter.mContext.startActivity(Intent(mAdapter.mContext, VideoActivity::class.java).putExtra(Constants.NOTIFI_URL, mFireMessage.fileUrl))
                    }

                })
            }
        } else {
            // A message deleted for everyone offers only this entry, and its tick becomes
            // INVISIBLE so it still takes layout space.
            menuList.add("Delete For Me")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE

        }
        viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                mAdapter.showMessageOption(menuList, mFireMessage, position)
                // Returning false leaves the long press unconsumed.
                return false
            }

        })

    }

    /**
     * Writes to the adapter's shared player and playingAudioPath, so it affects whichever row last
     * used them. prepare runs synchronously, and any failure is only printed.
     */
    private fun playAudio(mPath: String) {
        Log.e("RightAudio", mPath)
        // Skips paths that are empty or the literal text "null".
        if (mPath != "null" && mPath != "") {
            try {
                mAdapter.playingAudioPath = mPath
                mAdapter.mp.setDataSource(mPath)
                mAdapter.mp.prepare()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            // Reads the whole audio file into memory
            Handler().post(Runnable {
                // The buffer is sized from the file length cast to Int, and one read call fills as
                // much of it as that call returns.
                val b = ByteArray(File(mPath).length().toInt())
                try {
                    val fileInputStream = BufferedInputStream(FileInputStream(mPath))
                    fileInputStream.read(b, 0, b.size)
                    fileInputStream.close()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            })
        }
        // Registered even when the path was skipped. It restores the play icon on this row when
        // playback finishes.
        mAdapter.mp.setOnCompletionListener {
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setImageResource(R.drawable.ic_play)

        }

    }
}
