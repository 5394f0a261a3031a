/*
 * Binds one outgoing video chat message to its row view, using one of two states. While the
 * message is uploading, the row shows a wait tick and a progress bar. It asks the adapter to
 * upload the message unless the message id is already in the adapter's upload set, and an upload
 * error reveals a retry button. Once sent, the row picks a blue or gray double tick from the seen
 * count, builds the long-press menu, and wires the play button to open the video screen. Both
 * states then apply the blink animation, the user's profile picture and the chat time.
 */
package com.alnobex.activities.Controller

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.chat.VideoActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.Constants
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import de.hdodenhof.circleimageview.CircleImageView

class RightVideo(
    var mAdapter: ChatAdapter,
    var mFireMessage: FireMessage,
    var viewHolder: ChatAdapter.ViewHolderVideoRight,
    var position:Int
) {
    /**
     * Holds the labels passed to showMessageOption on long press. Only show adds to this list, and
     * nothing here clears it.
     */
    val menuList: ArrayList<String> = ArrayList()
    fun show(){
        if (mFireMessage.isForUpload){
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_wait))
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).visibility = View.GONE
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
            // While the message is uploading, its row offers no long-press menu.
            viewHolder.itemView.setOnLongClickListener(null)
            // If the id is already in mUploadMessage, uploadData is not called again on this bind.
            if (!mAdapter.mUploadMessage.contains(mFireMessage.id.toString())){
                viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.GONE
                mAdapter.uploadData(mFireMessage, object : DownloadListener{
                    // The progress and completion callbacks do nothing here, so the row changes
                    // only on error.
                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                    }

                    override fun onDownloadComplete() {
                    }

                    // Swaps the spinner for the retry button so the user can restart the upload.
                    override fun onError() {
                        viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.VISIBLE
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
                    }

                })
            }
            // Loads a 200-pixel centre-cropped preview when fileUrl is set. It falls back to
            // ic_car_dummy if loading fails.
            mFireMessage.fileUrl?.let {
                Glide.with(mAdapter.mContext).load(it)
                    .apply(RequestOptions().centerCrop().error(R.drawable.ic_car_dummy).override(200)).into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
            }
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry)
                .setOnClickListener {
                    viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.GONE
                    // Rebinding the row runs show again, which calls uploadData again unless the
                    // id is in mUploadMessage.
                    mAdapter.notifyItemChanged(viewHolder.adapterPosition)
                }
        }else{
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).visibility = View.GONE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).visibility = View.VISIBLE
            if (!mFireMessage.isGroup){
                // In a one-to-one chat, more than one seen entry turns the tick blue: a size of 2
                // gives blue and a size of 1 gives gray.
                if (mFireMessage.seen.size > 1){
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                }else{
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }
            }else{
                // In a group, the tick turns blue only once the seen count reaches
                // groupActiveMembers: with 5 active members, 4 seen gives gray and 5 gives blue.
                if (mFireMessage.seen.size >= mAdapter.groupActiveMembers){
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                }else{
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }
            }
            // Messages deleted for everyone only show a placeholder and can only be removed locally
            if (mFireMessage.deleteForEveryone!=null && mFireMessage.deleteForEveryone!!){
                // These labels are plain strings, and showMessageOption receives them exactly as
                // written.
                menuList.add("Delete For Me")
                viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.GONE
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.INVISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.VISIBLE
            }else{
                menuList.add("Delete")
                menuList.add("Forward")
                menuList.add("Reply")
                viewHolder.itemView.findViewById<RelativeLayout>(R.id.mVideoLay).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).visibility = View.GONE
                // Without a fileUrl, the play button stays visible, but this code gives it no
                // click listener.
                if (mFireMessage.fileUrl!=null){
                    mFireMessage.fileUrl?.let {
                        Glide.with(mAdapter.mContext).load(it)
                            .apply(RequestOptions().centerCrop().error(R.drawable.ic_car_dummy).override(200)).into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
                    }
                    viewHolder.itemView.findViewById<ImageView>(R.id.mPlay).setOnClickListener {
                        // Passes the video URL to VideoActivity under Constants.NOTIFI_URL.
                        mAdapter.mContext.startActivity(
                            Intent(
                                mAdapter.mContext,
                                VideoActivity::class.java
                            ).putExtra(Constants.NOTIFI_URL, mFireMessage.fileUrl)
                        )
                    }
                }
            }
            // Returning false reports the long click as not consumed.
            viewHolder.itemView.setOnLongClickListener {
                mAdapter.showMessageOption(menuList, mFireMessage, position)
                false
            }

        }
        // Messages flagged with blink get the adapter's alpha animation on the row's root view.
        if (mFireMessage.blink){
            mAdapter.setAlphaAnimation(viewHolder.itemView.rootView, mFireMessage)
        }
        val profile = mAdapter.mPreferenceManager.profiePicture
        // A null or empty profile picture skips the load, leaving mProfileIcon as it was.
        if (profile!=null && profile.isNotEmpty()){
            Glide.with(mAdapter.mContext).load(profile)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200)).into(viewHolder.itemView.findViewById<CircleImageView>(
                    R.id.mProfileIcon))
        }
        // When time is null, mDate keeps its previous text; otherwise the time is read as a Long
        // and formatted by TimeAgo.getChatTime.
        if (mFireMessage.time!=null){
            val date = mFireMessage.time!!.toLong()
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).text = TimeAgo.getChatTime(date)
        }
    }
}
