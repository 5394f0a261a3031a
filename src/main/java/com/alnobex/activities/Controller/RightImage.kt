/*
 * Binds one outgoing image message to its right-side chat row, reading state from the FireMessage
 * and from the ChatAdapter (context, upload id set, group member count, preferences) and writing
 * visibility, drawables and listeners into the holder's item view. When isForUpload is set, the
 * row shows a wait tick and progress, starts an upload through the adapter, and offers a retry
 * that asks the adapter to rebind the row. Otherwise it shows read ticks, a long-press menu and a
 * tap that opens the image. Both paths then apply blink, the profile picture and the time.
 */
package com.alnobex.activities.Controller

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alnobex.R
import com.alnobex.adapter.ChatAdapter
import com.alnobex.models.FireMessage
import com.alnobex.presenter.DownloadListener
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import de.hdodenhof.circleimageview.CircleImageView

class RightImage {
    var viewHolder: ChatAdapter.ViewHolderImageRight
    var position: Int
    /**
     * Labels handed to showMessageOption on long press; show() only appends to this list, so a
     * second show() on the same instance repeats every entry.
     */
    val menuList = ArrayList<String>()
    var mAdapter: ChatAdapter
    var mFireMessage: FireMessage


    constructor(mAdapter: ChatAdapter, mFireMessage: FireMessage, viewHolder: ChatAdapter.ViewHolderImageRight, position: Int) {
        this.mAdapter = mAdapter
        this.mFireMessage = mFireMessage
        this.viewHolder = viewHolder
        this.position = position

    }

    fun show() {
        Log.e("MESSAGE ID : ","In Controller : "+mFireMessage.isForUpload)
        // Pending rows clear all click and long-click listeners, so a reused holder cannot keep
        // handlers set for a message bound to it earlier.
        if (mFireMessage.isForUpload) {
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_wait))
            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).setVisibility(View.VISIBLE)
            viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setVisibility(View.VISIBLE)
            viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setVisibility(View.VISIBLE)
            viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).setVisibility(View.GONE)
            viewHolder.itemView.setOnLongClickListener(null)
            viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnLongClickListener(null)
            viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnClickListener(null)

            //StartUploading File here
            if(!mAdapter.mUploadMessage.contains(mFireMessage.id.toString())) {

                mAdapter.uploadData(mFireMessage, object : DownloadListener {
                    override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {
                    }

                    override fun onDownloadComplete() {
                    }

                    // On failure only the retry and progress views change; the tick keeps ic_wait,
                    // and the views touched are those of the holder captured at bind time.
                    override fun onError() {
                        viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setVisibility(View.VISIBLE)
                        viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).setVisibility(View.GONE)
                    }
                })
            }

            // When fileUrl is null nothing is loaded, and the image view keeps whatever it last
            // showed.
            var imageUrl = mFireMessage.fileUrl
            if (imageUrl != null) {
                Glide.with(mAdapter.mContext)
                        .load(imageUrl)
                        .apply(RequestOptions().centerCrop()
                            .error(R.drawable.ic_car_dummy)
                                .override(500))
                        .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
            }
            // Retry hides itself and asks the adapter to rebind the row; the position is read at
            // click time, so it follows any move since binding.
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setVisibility(View.GONE)
                    mAdapter.notifyItemChanged(viewHolder.getAdapterPosition())


                }
            })

        } else {

            viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).setVisibility(View.GONE)
            viewHolder.itemView.findViewById<TextView>(R.id.mRetry).setVisibility(View.GONE)


            // In one-to-one chats the tick turns blue once seen has more than one entry (size 2
            // gives blue, size 1 gray). In groups it needs seen.size >= groupActiveMembers: with 5
            // active members, 4 gives gray and 5 gives blue.
            if (!mFireMessage.isGroup) {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setVisibility(View.VISIBLE)

                if (mFireMessage.seen.size > 1) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }


            } else {
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setVisibility(View.VISIBLE)

                if (mFireMessage.seen.size >= mAdapter.groupActiveMembers) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_blue))
                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setImageDrawable(mAdapter.mContext.getDrawable(R.drawable.ic_double_tick_gray))
                }
            }


            // A null deleteForEveryone counts as false. A deleted message hides the image and
            // tick, shows the placeholder text, and its menu offers only "Delete For Me".
            if (mFireMessage.deleteForEveryone != null && mFireMessage.deleteForEveryone!!) {
                menuList.add("Delete For Me")
                viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setVisibility(View.GONE)
                viewHolder.itemView.findViewById<ProgressBar>(R.id.mProgress).setVisibility(View.GONE)
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setVisibility(View.INVISIBLE)
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).setVisibility(View.VISIBLE)
            } else {

                menuList.add("Delete")
                menuList.add("Forward")
                menuList.add("Reply")
                viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setVisibility(View.VISIBLE)
                viewHolder.itemView.findViewById<ImageView>(R.id.mTick).setVisibility(View.VISIBLE)
                viewHolder.itemView.findViewById<TextView>(R.id.mDeleteForEveryOne).setVisibility(View.GONE)

                var imageUrl = mFireMessage.fileUrl
                if (imageUrl != null) {
                    Glide.with(mAdapter.mContext)
                            .load(imageUrl)
                            .apply(RequestOptions().centerCrop()
                                    .error(R.drawable.ic_car_dummy)
                                    .override(500))
                            .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage))
                    // The open-image click is set only when fileUrl is non-null; with a null URL
                    // no click listener is set here.
                    viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnClickListener(object :View.OnClickListener{
                        override fun onClick(p0: View?) {
                            mAdapter.showImage(mFireMessage.fileUrl.toString())
                        }
                    })
                }
            }


            // The row returns false, leaving the long press unconsumed so other handling of the
            // touch can still run. The image returns true and consumes it.
            viewHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(p0: View?): Boolean {
                    mAdapter.showMessageOption(menuList, mFireMessage, position)
                    return false
                }
            })

            viewHolder.itemView.findViewById<RoundedImageView>(R.id.mImage).setOnLongClickListener(object :View.OnLongClickListener{
                override fun onLongClick(p0: View?): Boolean {
                    mAdapter.showMessageOption(menuList, mFireMessage, position)
                    return true
                }

            })
        }


        // Runs for pending and sent rows alike; the adapter animates the item's root view.
        if (mFireMessage.blink) {
            mAdapter.setAlphaAnimation(viewHolder.itemView.getRootView(), mFireMessage)
        }


        // The user's own picture from preferences is loaded into every right-side row. A null or
        // empty value skips loading, so the view keeps its previous image.
        val profiePicture = mAdapter.mPreferenceManager.profiePicture
        if ((profiePicture != null) && (!profiePicture.isEmpty())) {
            Glide.with(mAdapter.mContext).load(profiePicture)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
        }

        // time is nullable; when set, it is converted with toLong and formatted by
        // TimeAgo.getChatTime.
        if (mFireMessage.time != null) {
            viewHolder.itemView.findViewById<TextView>(R.id.mDate).setText(TimeAgo.getChatTime(mFireMessage.time!!.toLong()))
        }

    }
}
