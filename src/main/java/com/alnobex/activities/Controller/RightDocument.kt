/*
 * Binds one document message to its chat row. While the message is marked for upload, it shows a
 * waiting tick and a progress bar and starts the upload through the adapter. Otherwise it sets the
 * read ticks, the delete-for-everyone state, the file name and the date, and wires the name and
 * the download icon to fetch or open the file. DownloadListener callbacks update the row's views
 * and ask the adapter to rebind it. mFilePath is assigned only near the end of show(), after the
 * listeners are attached, so each listener reads it when clicked rather than when attached.
 */
package com.alnobex.activities.Controller

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

/**
 * Holds what is needed for one bind of a row; nothing is drawn until show() is called.
 */
class RightDocument(
    var mAdapter: ChatAdapter, var mFireMessage: FireMessage, var viewHolder: ChatAdapter.ViewHolderDocumentRight, var position: Int
) {

    /**
     * Options passed to the adapter's message menu on long press; show() fills it according to the
     * message's delete state.
     */
    val menuList = ArrayList<String>()
    val userPresenter = UserPresenter(mAdapter.mContext)
    /**
     * Local path of the message's file, taken from mAdapter.getFilePath in show(); the open and
     * download checks read it at click time.
     */
    var mFilePath = ""
    fun show() {
        // During upload the long press and the name click are removed, so a pending document
        // cannot be opened or offered in the menu.
        if (mFireMessage.isForUpload) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_wait))
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
            viewHolder.itemView.setOnLongClickListener(null)
            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).setOnClickListener(null)

            // The upload is skipped when the message id is already in the adapter's
            // mUploadMessage, so rebinding this row while it waits does not call uploadData a
            // second time.
            if (!mAdapter.mUploadMessage.contains(mFireMessage.id.toString())) {
                mAdapter.uploadData(mFireMessage, object : DownloadListener {
                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                    }

                    override fun onDownloadComplete() {

                    }

                    // A failed upload swaps the progress bar for the retry label.
                    override fun onError() {
                        viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.VISIBLE
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
                    }


                })
            }

            // Retry hides itself and rebinds the row; the new show() call reaches the upload check
            // again and calls uploadData unless the id is still listed in mUploadMessage.
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setOnClickListener {
                viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility= View.GONE

                mAdapter.notifyItemChanged(viewHolder.adapterPosition)
            }

        } else {

            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility= View.GONE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE

            // In a one-to-one chat the tick turns blue once seen holds more than one entry: a size
            // of 2 gives blue and a size of 1 gives gray.
            if (!mFireMessage.isGroup) {

                if (mFireMessage.seen.size > 1) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))

                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }
            } else {
                // In a group the tick turns blue only when every active member has seen it: with
                // groupActiveMembers 4, a seen size of 3 gives gray and 4 gives blue.
                if (mFireMessage.seen.size >= mAdapter.groupActiveMembers) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))

                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }
            }

            // A null deleteForEveryone counts as not deleted. A deleted message offers only
            // "Delete For Me", and its tick is made INVISIBLE rather than GONE, so it still takes
            // up space in the layout.
            if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
                menuList.add("Delete For Me")
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).visibility = View.GONE
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
            } else {
                menuList.add("Delete")
                menuList.add("Forward")
                menuList.add("Reply")
                viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
                mFireMessage.fileName?.let { viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).text = it }
                mFireMessage.time?.let { viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getTimeAgo(it) }


                // The name is clickable only when the message has a fileUrl. A click opens the
                // file if it exists on disk; otherwise it starts a download, unless one is already
                // listed in mDownloadMessage or the message is still marked for upload.
                if (mFireMessage.fileUrl != null) {
                    viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (File(mFilePath).exists()) {
                                mAdapter.openFile(File(mFilePath))
                            } else {
                                if (!mAdapter.mDownloadMessage.contains(mFireMessage.id.toString()) && !mFireMessage.isForUpload) {
                                    mAdapter.downloadData(mFireMessage, object : DownloadListener {
                                        override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                                        }

                                        // After the download finishes, the row is rebound and the
                                        // name's click listener runs again, which now finds the
                                        // file and opens it.
                                        override fun onDownloadComplete() {
                                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                                            mAdapter.notifyItemChanged(position)
                                            viewHolder.itemView.findViewById<TextViewRobotoRegular>(R.id.mDocumentName).callOnClick()
                                        }

                                        override fun onError() {
                                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                                        }
                                    })
                                }
                            }
                        }
                    })
                }
            }


            // Unlike tapping the name, the download icon hides itself, shows the progress bar at
            // once and only rebinds on completion; it never opens the file.
            viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    if (!File(mFilePath).exists()) {
                        if (!mAdapter.mDownloadMessage.contains(mFireMessage.id.toString()) && !mFireMessage.isForUpload) {
                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                            viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.GONE
                            mAdapter.downloadData(mFireMessage, object : DownloadListener {
                                override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                                    viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                                }

                                override fun onDownloadComplete() {
                                    viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                                    mAdapter.notifyItemChanged(position)
                                }

                                override fun onError() {
                                    viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE

                                }
                            })
                        }
                    }
                }
            })

            // Returning false leaves the long press unconsumed, so other handlers for the event
            // may still run.
            viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    mAdapter.showMessageOption(menuList, mFireMessage, position)

                    return false
                }
            })


        }


        // Messages flagged with blink get the adapter's alpha animation on the row's root view.
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }

        // This runs after the click listeners are attached, so they see this path only because
        // they read mFilePath when tapped.
        mFilePath = mAdapter.getFilePath(mFireMessage)


        // The avatar is loaded only for a non-null, non-empty URL. It is center-cropped, resized
        // to 200 px, and falls back to the dummy drawable on error.
        val url = mAdapter.mPreferenceManager.profiePicture
        if (url != null) {
            if (url.isNotEmpty()) {
                Glide.with(mAdapter.mContext)
                    .load(url)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            }
        }

        // This runs after the getTimeAgo text set in the non-deleted branch, so the date field
        // ends up showing getChatTime whenever time is present.
        mFireMessage.time?.let { viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(it) }


    }
}
