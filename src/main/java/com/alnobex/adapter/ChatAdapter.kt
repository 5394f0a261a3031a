/*
 * A RecyclerView adapter that renders a chat's messages and offers the actions a user can take on
 * them. Each message's chatItemType picks a layout and an empty holder class in
 * onCreateViewHolder. onBindViewHolder then matches on that holder class and hands the adapter,
 * message, holder and position to a per-type class from the Controller package, which draws the
 * row. The adapter also keeps state shared across rows: the message list, the group, the sets of
 * message IDs being uploaded or downloaded, and one MediaPlayer. Its helpers cover option and
 * delete dialogs, a blink animation, upload and download, a full-screen image viewer and opening
 * local files.
 */
package com.alnobex.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.activities.Controller.Alert
import com.alnobex.activities.Controller.LeftAudio
import com.alnobex.activities.Controller.LeftContact
import com.alnobex.activities.Controller.LeftDocument
import com.alnobex.activities.Controller.LeftImage
import com.alnobex.activities.Controller.LeftLocationCurrent
import com.alnobex.activities.Controller.LeftLocationLive
import com.alnobex.activities.Controller.LeftReply
import com.alnobex.activities.Controller.LeftText
import com.alnobex.activities.Controller.LeftVideo
import com.alnobex.activities.Controller.RightAudio
import com.alnobex.activities.Controller.RightContact
import com.alnobex.activities.Controller.RightDocument
import com.alnobex.activities.Controller.RightImage
import com.alnobex.activities.Controller.RightLocationCurrent
import com.alnobex.activities.Controller.RightLocationLive
import com.alnobex.activities.Controller.RightReply
import com.alnobex.activities.Controller.RightText
import com.alnobex.activities.Controller.RightVideo
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.models.FireGroup
import com.alnobex.models.FireMessage
import com.alnobex.models.FireUser
import com.alnobex.presenter.DownloadListener
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PrefManager
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import java.io.File

class ChatAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var TAG = ChatAdapter::class.java.name
    /**
     * Backing data; adapter positions index straight into it. The delete-for-me paths remove from
     * it and then call notifyDataSetChanged, so every row is rebound.
     */
    var list = ArrayList<FireMessage>()
    /**
     * Must be assigned before the user picks Reply or Forward in showMessageOption, otherwise
     * reading it throws UninitializedPropertyAccessException.
     */
    lateinit var mAdapterListener: AdapterListener
    /**
     * Only read by groupActiveMembers; while it is null that count is 0.
     */
    var mFireGroup: FireGroup? = null
    var mIsGroup = false
    var mUserList = HashMap<String, FireUser>()
    /**
     * IDs, as strings, of messages whose upload is in flight. uploadData adds an ID and removes it
     * on error or once the remote URL arrives.
     */
    var mUploadMessage = HashSet<String>()
    /**
     * IDs, as strings, of messages whose download is in flight; maintained by downloadData.
     */
    var mDownloadMessage = HashSet<String>()
    /**
     * When false, showMessageOption returns without showing any dialog.
     */
    var isAccess = true
    var mPreferenceManager: PrefManager = MyApplication.mAppInstance.prefManager

    // Media Player
    val mp = MediaPlayer()
    var playingAudioPath = ""

    /**
     * The returned value is matched against the Constants.CHAT_TYPE_* values in
     * onCreateViewHolder, so the message's chatItemType alone decides the row's layout.
     */
    override fun getItemViewType(position: Int): Int {
        return list[position].chatItemType
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Callbacks to the host screen. In this adapter onReply and onForward are invoked from the
     * option dialog.
     */
    interface AdapterListener {
        fun onReply(mFireMessage: FireMessage)

        fun onForward(mFireMessage: FireMessage)

        fun onReplyClick(mFireMessage: FireMessage)
    }

    /**
     * Maps each view type to its own layout and holder class. Every layout is inflated with a null
     * parent.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(viewGroup.context)

        if (viewType == Constants.CHAT_TYPE_TEXT_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_text_left, null)
            viewHolder = ViewHolderTextLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_TEXT_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_text_right, null)
            viewHolder = ViewHolderTextRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_IMAGE_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_image_left, null)
            viewHolder = ViewHolderImageLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_IMAGE_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_image_right, null)
            viewHolder = ViewHolderImageRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_AUDIO_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_audio_left, null)
            viewHolder = ViewHolderAudioLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_AUDIO_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_audio_right, null)
            viewHolder = ViewHolderAudioRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_VIDEO_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_video_left, null)
            viewHolder = ViewHolderVideoLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_VIDEO_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_video_right, null)
            viewHolder = ViewHolderVideoRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_DOCUMENT_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_documnet_left, null)
            viewHolder = ViewHolderDocumentLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_DOCUMENT_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_document_right, null)
            viewHolder = ViewHolderDocumentRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_CONTACT_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_contact_left, null)
            viewHolder = ViewHolderContactLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_CONTACT_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_contact_right, null)
            viewHolder = ViewHolderContactRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_LOCATION_CURRENT_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_location_current_left, null)
            viewHolder = ViewHolderLocationCurrentLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_LOCATION_CURRENT_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_location_current_right, null)
            viewHolder = ViewHolderLocationCurrentRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_LOCATION_LIVE_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_location_live_left, null)
            viewHolder = ViewHolderLocationLiveLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_LOCATION_LIVE_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_location_live_right, null)
            viewHolder = ViewHolderLocationLiveRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_REPLY_LEFT) {
            val v1 = inflater.inflate(R.layout.chat_item_reply_left, null)
            viewHolder = ViewHolderReplyLeft(v1)
        } else if (viewType == Constants.CHAT_TYPE_REPLY_RIGHT) {
            val v1 = inflater.inflate(R.layout.chat_item_reply_right, null)
            viewHolder = ViewHolderReplyRight(v1)
        } else if (viewType == Constants.CHAT_TYPE_ALERT) {
            val v1 = inflater.inflate(R.layout.chat_item_alert, null)
            viewHolder = ViewHolderAlert(v1)
        } else {
            val v1 = inflater.inflate(R.layout.chat_item_alert, null)
            viewHolder = ViewHolderAlert(v1)
        }
        return viewHolder
    }

    /**
     * A new controller object is built on every bind, and show() is called on it with the current
     * position. Every holder class is a separate inner class and none extends another, so the
     * order of the is-checks does not change which branch runs.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val mFireMessage = list[position]

        if (viewHolder is ViewHolderTextRight) {
            val mProcessRight = RightText(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderTextLeft) {
            val mProcessLeft = LeftText(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderImageLeft) {
            val mProcessLeft = LeftImage(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderImageRight) {
            val mProcessRight = RightImage(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderAudioLeft) {
            val mProcessLeft = LeftAudio(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderAudioRight) {
            val mProcessRight = RightAudio(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderVideoLeft) {
            val mProcessLeft = LeftVideo(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderVideoRight) {
            val mProcessRight = RightVideo(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderDocumentLeft) {
            val mProcessLeft = LeftDocument(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderDocumentRight) {
            val mProcessRight = RightDocument(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderContactLeft) {
            val mProcessLeft = LeftContact(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderContactRight) {
            val mProcessRight = RightContact(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderLocationCurrentRight) {
            val mProcessLeft = RightLocationCurrent(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderLocationCurrentLeft) {
            val mProcessLeft = LeftLocationCurrent(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderLocationLiveRight) {
            val mProcessLeft = RightLocationLive(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderLocationLiveLeft) {
            val mProcessLeft = LeftLocationLive(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderReplyLeft) {
            val mProcessLeft = LeftReply(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()

        } else if (viewHolder is ViewHolderReplyRight) {
            val mProcessRight = RightReply(this, mFireMessage, viewHolder, position)
            mProcessRight.show()

        } else if (viewHolder is ViewHolderAlert) {
            val mProcessLeft = Alert(this, mFireMessage, viewHolder, position)
            mProcessLeft.show()
        }
    }

    /**
     * Builds the local path for a message's file as Constants.fileLocation / "Send" or "Receive" /
     * id + extension. The extension runs from the last "." in fileUrl to the end, dot included.
     * Example: chatIsMine true, id 42, fileUrl ending "clip.mp4" gives fileLocation/Send/42.mp4.
     * chatIsMine and fileUrl must be non-null, because the !! operators throw otherwise.
     */
    fun getFilePath(mFireMessage: FireMessage): String {
        val status = if (mFireMessage.chatIsMine!!) "Send" else "Receive"
        val folder = Constants.fileLocation + File.separator + status

        // The last "." is searched across the whole fileUrl string, not only the final path
        // segment.
        if (mFireMessage.fileUrl!!.contains(".")) {
            val extension = mFireMessage.fileUrl!!.substring(mFireMessage.fileUrl!!.lastIndexOf("."))
            return folder + File.separator + mFireMessage.id + extension
        }

        // When fileUrl has no "." at all, the result is an empty string, and callers need to
        // handle that case.
        return ""
    }

    /**
     * The holder classes carry no fields or logic. Only their class identity matters, because
     * onBindViewHolder picks the controller by it.
     */
    inner class ViewHolderTextRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderTextLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderImageLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderImageRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderAudioLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderAudioRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderVideoLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderVideoRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderDocumentLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderDocumentRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderContactLeft(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderContactRight(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderAlert(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Recomputed on every read by walking the group's members map. Only a status exactly equal to
     * 1 counts. A null group, a null members map or a null status adds nothing. Example: statuses
     * 1, 0, null and 1 give 2.
     */
    val groupActiveMembers: Int get() {
        var activeCount = 0

        if (mFireGroup != null) {
            if (mFireGroup!!.members != null) {
                for ((_, value) in mFireGroup!!.members!!.entries) {
                    if (value.status != null) {
                        if (value.status == 1) {
                            activeCount = activeCount + 1
                        }
                    }
                }
            }
        }

        return activeCount
    }

    /**
     * Shows the caller's option labels in a list dialog and acts on the one tapped. Actions are
     * chosen by exact string comparison, so callers must pass labels spelled exactly "Copy",
     * "Delete", "Delete For Me", "Reply" or "Forward". Any other label closes the dialog and does
     * nothing.
     */
    fun showMessageOption(mListOptions: ArrayList<String>, mFireMessage: FireMessage, position: Int) {
        if (isAccess) {
            val chatOption = mListOptions.toTypedArray<CharSequence>()
            val builder = AlertDialog.Builder(mContext)
            builder.setItems(chatOption) { _, item ->
                if (chatOption[item] == "Copy") {
                    val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("label", mFireMessage.message)
                    clipboard.setPrimaryClip(clip)

                    Toast.makeText(mContext, mContext.getText(R.string.message_copied), Toast.LENGTH_SHORT).show()
                }
                // "Delete" does not delete by itself; it opens a second dialog, deleteOptions,
                // where the scope is chosen.
                if (chatOption[item] == "Delete") {
                    deleteOptions(mFireMessage, position)
                }
                if (chatOption[item] == "Delete For Me") {
                    // The message is removed locally right after the delete call is made, without
                    // waiting on any result from FireHelper.
                    FireHelper(mContext, null).deleteMessageForMe(mFireMessage)
                    list.remove(mFireMessage)
                    notifyDataSetChanged()
                }
                if (chatOption[item] == "Reply") {
                    mAdapterListener.onReply(mFireMessage)
                }
                if (chatOption[item] == "Forward") {
                    mAdapterListener.onForward(mFireMessage)
                }
            }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Second-step delete dialog with three fixed labels. "Cancel" matches no branch, so tapping it
     * only closes the dialog.
     */
    fun deleteOptions(mFireMessage: FireMessage, position: Int) {
        // This local list shadows the adapter's list field, which is why the adapter's list is
        // reached through this@ChatAdapter below.
        val list = ArrayList<String>()
        list.add("Delete For Me")
        list.add("Delete For Everyone")
        list.add("Cancel")

        val chatOption = list.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Delete message?")
        builder.setItems(chatOption) { _, item ->
            if (chatOption[item] == "Delete For Me") {
                FireHelper(mContext, null).deleteMessageForMe(mFireMessage)
                this@ChatAdapter.list.remove(mFireMessage)
                notifyDataSetChanged()
            }
            // Unlike "Delete For Me", this branch leaves the adapter's list and the visible rows
            // unchanged.
            if (chatOption[item] == "Delete For Everyone") {
                FireHelper(mContext, null).deleteMessageForEveryOne(mFireMessage)
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Highlights a row: it paints the blink colour behind the view, fades to 20% alpha over 1000
     * ms, then back to full over another 1000 ms, 2 seconds in all.
     */
    fun setAlphaAnimation(v: View, mFireMessage: FireMessage) {
        v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.blink_color))

        val mAlpha1 = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.2f).apply {
            duration = 1000
        }

        val mAlpha2 = ObjectAnimator.ofFloat(v, "alpha", 0.2f, 1f).apply {
            duration = 1000
        }

        val animSet = AnimatorSet()
        // after() makes the fade-in start only when the fade-out ends, so the two steps run in
        // sequence rather than together.
        animSet.play(mAlpha2).after(mAlpha1)

        animSet.addListener(object : AnimatorListenerAdapter() {
            // When the set ends, the background goes back to transparent and the message's blink
            // flag is cleared. This runs on whatever view was passed in, even if RecyclerView has
            // rebound that view to another row in the meantime.
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                v.setBackgroundColor(Color.TRANSPARENT)
                mFireMessage.blink = false
            }
        })

        animSet.start()
    }

    /**
     * The message ID stays in mDownloadMessage while the download runs. On error the ID is
     * removed, and the caller's listener is told. Progress updates are dropped.
     */
    fun downloadData(mFireMessage: FireMessage, mListener: DownloadListener) {
        mDownloadMessage.add(mFireMessage.id.toString())

        // A new UserPresenter is created for each download. Its listener is wrapped so that the ID
        // is removed from the in-flight set before the caller is told.
        UserPresenter(mContext).downloadFile(mFireMessage, object : DownloadListener {
            override fun onError() {
                mDownloadMessage.remove(mFireMessage.id.toString())
                mListener.onError()
            }

            // The ID is dropped before the caller's callback runs, so a rebind from inside that
            // callback no longer sees the message as downloading.
            override fun onDownloadComplete() {
                mDownloadMessage.remove(mFireMessage.id.toString())
                mListener.onDownloadComplete()
            }

            override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {

            }
        })
    }

    /**
     * Uploads the local file named by fileUrl, passing the message's isPath flag, and sends the
     * message once a remote URL comes back. mFireListener is only notified on error. On success no
     * callback is made; the message is sent through sendMessage instead.
     */
    fun uploadData(mFireMessage: FireMessage, mFireListener: DownloadListener?) {
        mUploadMessage.add(mFireMessage.id.toString())

        val presenter = UserPresenter(mContext)
        presenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                mUploadMessage.remove(mFireMessage.id.toString())
                mFireListener?.onError()
            }

            // Token expiry and loading-bar changes are ignored, so after an expiry the ID stays in
            // mUploadMessage unless onError also fires.
            override fun onTokenExpired() {}

            override fun enableLoadingBar(enable: Boolean) {}

            // fileUrl is overwritten with the remote URL before sending. From here on the message
            // points at the uploaded copy rather than the local path.
            override fun onUploadUrl(url: String, fileName: String?) {
                super.onUploadUrl(url, fileName)
                mFireMessage.type = mFireMessage.type
                mFireMessage.fileUrl = url
                mFireMessage.fileName = fileName
                // The ID is removed before sending, so the row no longer counts as uploading once
                // the message goes out.
                mUploadMessage.remove(mFireMessage.id.toString())
                sendMessage(mFireMessage)
            }
        })
        presenter.uploadImage(mFireMessage.fileUrl.toString(), mFireMessage.isPath)
    }

    /**
     * Sends only when the context is a ChatActivity. The smart cast works because mContext is a
     * val. In any other context the uploaded message is never sent, even though its upload mark
     * has already been cleared.
     */
    private fun sendMessage(mFireMessage: FireMessage) {
        if (mContext is ChatActivity) {
            mContext.sendMessageWithMessageID(mFireMessage)
        }
    }

    /**
     * Opens a full-screen viewer for a single image. The loader loads mUrl and ignores its String
     * argument; the two are always equal, since the list holds only mUrl.
     */
    fun showImage(mUrl: String) {
        StfalconImageViewer.Builder(mContext, listOf(mUrl), object : ImageLoader<String> {
            override fun loadImage(view: ImageView, s: String) {
                Glide.with(mContext).load(mUrl).into(view)
            }
        }).show()
    }

    /**
     * Opens a local file in another app through an ACTION_VIEW intent. The file is wrapped in a
     * content URI from FileProvider under the authority packageName + ".provider". A provider with
     * that authority and a path covering the file must be declared, or getUriForFile throws before
     * the try block is reached.
     */
    fun openFile(url: File) {
        val photoURI: Uri = FileProvider.getUriForFile(mContext, mContext.packageName + ".provider", url)
        val intent = Intent(Intent.ACTION_VIEW)

        when {
            url.toString().contains(".doc") -> {
                intent.setDataAndType(photoURI, "application/msword")
            }
            url.toString().contains(".docx") -> {
                intent.setDataAndType(photoURI, "application/msword")
            }
            url.toString().contains(".pdf") -> {
                intent.setDataAndType(photoURI, "application/pdf")
            }
            url.toString().contains(".ppt") -> {
                intent.setDataAndType(photoURI, "application/vnd.ms-powerpoint")
            }
            url.toString().contains(".pptx") -> {
                intent.setDataAndType(photoURI, "application/vnd.ms-powerpoint")
            }
            url.toString().contains(".xls") -> {
                intent.setDataAndType(photoURI, "application/vnd.ms-excel")
            }
            url.toString().contains(".xlsx") -> {
                intent.setDataAndType(photoURI, "application/vnd.ms-excel")
            }
            url.toString().contains(".zip") -> {
                intent.setDataAndType(photoURI, "application/zip")
            }
            url.toString().contains(".rar") -> {
                intent.setDataAndType(photoURI, "application/x-rar-compressed")
            }
            url.toString().contains(".rtf") -> {
                intent.setDataAndType(photoURI, "application/rtf")
            }
            url.toString().contains(".wav") -> {
                intent.setDataAndType(photoURI, "audio/x-wav")
            }
            url.toString().contains(".mp3") -> {
                intent.setDataAndType(photoURI, "audio/mpeg")
            }
            url.toString().contains(".gif") -> {
                intent.setDataAndType(photoURI, "image/gif")
            }
            url.toString().contains(".jpg") -> {
                intent.setDataAndType(photoURI, "image/jpeg")
            }
            url.toString().contains(".jpeg") -> {
                intent.setDataAndType(photoURI, "image/jpeg")
            }
            url.toString().contains(".png") -> {
                intent.setDataAndType(photoURI, "image/png")
            }
            url.toString().contains(".txt") -> {
                intent.setDataAndType(photoURI, "text/plain")
            }
            url.toString().contains(".3gp") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            url.toString().contains(".mpg") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            url.toString().contains(".mpeg") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            url.toString().contains(".mpe") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            url.toString().contains(".mp4") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            url.toString().contains(".avi") -> {
                intent.setDataAndType(photoURI, "video/*")
            }
            else -> {
                //if you want you can also define the intent type for any other file
                intent.setDataAndType(photoURI, "*/*")
            }
        }

        // startActivity throws when no installed app handles the intent. The exception is caught
        // and shown to the user as a toast instead of crashing.
        try {
            mContext.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(mContext, "No App For View this File", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Location and reply holders follow the same pattern as the ones above: empty classes told
     * apart only by type in onBindViewHolder.
     */
    inner class ViewHolderLocationCurrentRight(viewRight: View) : RecyclerView.ViewHolder(viewRight)

    inner class ViewHolderLocationCurrentLeft(viewLeft: View) : RecyclerView.ViewHolder(viewLeft)

    inner class ViewHolderLocationLiveRight(viewRight: View) : RecyclerView.ViewHolder(viewRight)

    inner class ViewHolderLocationLiveLeft(viewLeft: View) : RecyclerView.ViewHolder(viewLeft)

    inner class ViewHolderReplyRight(viewRight: View) : RecyclerView.ViewHolder(viewRight)

    inner class ViewHolderReplyLeft(viewLeft: View) : RecyclerView.ViewHolder(viewLeft)
}
