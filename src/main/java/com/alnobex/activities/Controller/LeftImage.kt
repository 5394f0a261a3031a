/*
 * Binds one received image message to its chat row: it marks the message seen, loads the sender's
 * avatar and the image with Glide, and shows either the image or the deleted-for-everyone notice.
 * It also builds the long-press menu and sets the download, tap and long-press listeners, which
 * call back into the ChatAdapter. Each call to show appends to menuList, which is never cleared,
 * so one instance serves one bind.
 */
package com.alnobex.activities.Controller

import android.media.MediaScannerConnection
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class LeftImage(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderImageLeft,
    var position: Int
) {
    /**
     * Both long-press listeners read this list when they fire, so they see every entry added
     * during show.
     */
    val menuList = ArrayList<String>()
    /**
     * Local path of the message's file. It is read by the existence check and by the media scan
     * after a download.
     */
    var mFilePath = ""
    fun show(){
        // This must run before the rest of show, because the download icon check and the later
        // scanFile depend on the path.
        mFilePath = mAdapter.getFilePath(mFireMessage)
        // The blink flag only triggers an alpha animation on the row's root view.
        if (mFireMessage.blink){
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView,mFireMessage)
        }
        // mark message as seen
        if (!mFireMessage.seen.containsKey(MyApplication.mAppInstance.firebaseUserId)) {
            FireHelper(mAdapter.mContext,null).setMessageSeen(mFireMessage)
        }
        // get user data from list
        val fireUser = mAdapter.mUserList[mFireMessage.senderId]
        if (fireUser != null) {
            val profilePic = fireUser.profile_pic
            // A null or empty profile_pic falls back to the dummy drawable rather than a failed
            // load.
            if (profilePic != null && profilePic.isNotEmpty()) {
                Glide.with(mAdapter.mContext)
                    .load(profilePic)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .error(R.drawable.dummy)
                            .override(200)
                    )
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            } else {
                Glide.with(mAdapter.mContext)
                    .load(R.drawable.dummy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            }
            // The username is set visible only for group chats. Only the deleted branch below
            // hides it.
            if (mAdapter.mIsGroup){
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mUsername).text = java.lang.String.format("%s %s",fireUser.first_name,fireUser.last_name)
            }
        }
        // set message time
        val timeStamp = mFireMessage.time
        // With a null time the date text is not updated.
        if (timeStamp!=null){
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(timeStamp)
        }
        // Delete For Me is always offered. Forward and Reply are added only when deleteForEveryone
        // is null or false.
        menuList.add("Delete For Me")
        if (mFireMessage.deleteForEveryone==null || mFireMessage.deleteForEveryone==false){
            menuList.add("Forward")
            menuList.add("Reply")
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mImageLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
            val imageUri = mFireMessage.fileUrl
            // With a null fileUrl no image is loaded and no tap handler is set.
            if (imageUri!=null){
                Glide.with(mAdapter.mContext)
                    .load(imageUri)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .error(R.drawable.ic_car_dummy)
                            .override(500)
                    )
                    .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
                viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnClickListener { v ->
                    // show image
                    mAdapter.showImage(mFireMessage.fileUrl.toString())
                }
            }
            // file is exist or not
            val file = File(mFilePath)
            // The download icon is shown only when no local copy exists at mFilePath.
            if (file.exists()){
                viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.GONE
            }else{
                viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.VISIBLE
            }
        }else{
            // A message deleted for everyone hides the name and image and shows the notice. The
            // download icon's visibility is not set in this branch.
            viewHolder.itemView.findViewById<TextView>(R.id.mUsername).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mImageLay).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
        }
        // file download
        viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // The progress bar is shown and the icon hidden before the check. If the id is
                // already in mDownloadMessage, no new download starts and the bar stays visible.
                viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.mDownload).visibility = View.GONE
                // file download
                if (!mAdapter.mDownloadMessage.contains(mFireMessage.id.toString())){
                    mAdapter.downloadData(mFireMessage,object:DownloadListener{
                        override fun onDownloadProgress(
                            bytesDownloaded: Long,
                            totalBytes: Long
                        ) {
                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.VISIBLE
                        }

                        override fun onDownloadComplete() {
                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                            // Hides the progress bar, asks the adapter to rebind this position,
                            // then registers the file with the media store as a JPEG.
                            mAdapter.notifyItemChanged(position)
                            MediaScannerConnection.scanFile(mAdapter.mContext, arrayOf(mFilePath), arrayOf("image/jpeg"), null)
                        }

                        // On error only the progress bar is hidden. The download icon stays gone
                        // until the row is bound again.
                        override fun onError() {
                            viewHolder.itemView.findViewById<ProgressBar>(R.id.mDownloadProgress).visibility = View.GONE
                        }

                    })
                }
            }

        })
        // delete feature
        viewHolder.itemView.setOnLongClickListener(object :View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                // show message option
                mAdapter.showMessageOption(menuList,mFireMessage,position)
                // Returning false leaves the row's long press unconsumed.
                return false
            }
        })
        viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnLongClickListener(object :View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                // show message option
                mAdapter.showMessageOption(menuList,mFireMessage,position)
                // The image returns true, consuming the long press, so its tap handler does not
                // also fire.
                return true
            }
        })

    }
}
