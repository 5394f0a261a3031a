/*
 * Runs the one-to-one or group chat screen. The launching intent carries either a friend's user id
 * or a group id, and from that the screen loads the profiles, then the room record, then the
 * room's messages into a ChatAdapter list, which database callbacks keep in step. Outgoing text,
 * replies, media, documents, contacts, locations and recorded audio all leave through sendMessage,
 * sendFile or a FireHelper call, and the first message in a chat that has no room yet creates the
 * room before listening starts. Shared fields such as mRoomId, the two block flags and the pending
 * reply and forward messages decide which controls show and how a message is sent. Listeners
 * opened while the screen lives are collected and stopped in onDestroy.
 */
package com.alnobex.activities.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.alnobex.R
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.activities.chat.galleryPicker.Gallery
import com.alnobex.activities.videoCall.openlive.ui.BaseActivity
import com.alnobex.activities.videoCall.openlive.ui.LiveRoomActivity
import com.alnobex.activities.voiceCall.ui.VoiceActivity
import com.alnobex.adapter.ChatAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.CallModel
import com.alnobex.models.ContactModel
import com.alnobex.models.FireGroup
import com.alnobex.models.FireMessage
import com.alnobex.models.FireMessageReply
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser
import com.alnobex.models.LocationModel
import com.alnobex.presenter.DownloadListener
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.utility.RandomNumberGenerator
import com.alnobex.utility.TimeAgo
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_single_chat.*
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import android.app.Activity
import android.animation.AnimatorSet
import android.animation.ObjectAnimator

class ChatActivity : BaseActivity() {
    /**
     * Used only by makeCall, to send the call notification; onCreate gives it a view whose
     * callbacks do nothing.
     */
    private val userPresenter = UserPresenter(this)

    private val TAG = ChatActivity::class.java.name
    lateinit var mContext: Context

    /**
     * Each request code is distinct so onActivityResult can tell which screen answered.
     * CropImage's code and Constants.REQUEST_CODE_REFRESH are checked beside these.
     */
    private var MultipleImageRequest = 100
    private var DocumnetRequest = 222
    private var ContactRequest = 333
    private var LOCATION_REQUEST_CODE = 500
    private var GROUP_DETAILS_REQUEST_CODE = 800
    private var FORWARD_REQUEST_CODE = 900

    /**
     * mSelfUserId is set first in onCreate. mFriendUserId is set only in one-to-one mode and
     * mGroupId only in group mode, so reading the other one throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSelfUserId: String
    private lateinit var mFriendUserId: String
    private lateinit var mGroupId: String

    private lateinit var mAdapter: ChatAdapter

    /**
     * getData sets this before any listener starts and copies it to mAdapter.mIsGroup; it picks
     * the branch in cantSendMessage, setOnline, sendMessage and makeCall.
     */
    var isGroup = false
    /**
     * Null until the room record is found or created. A send while it is null goes through
     * createNewChatNode, and typing updates are skipped. In group mode getData sets it to the
     * group id at once.
     */
    var mRoomId: String? = null

    /**
     * Filled in by the user listeners. makeCall and clearChat read them with ?. because a callback
     * may not have arrived yet.
     */
    private var mSelfUser: FireUser? = null
    private var mFriendUser: FireUser? = null

    /**
     * True from the first non-empty keystroke until onTypingTimeout runs, so the typing flag is
     * written once per burst of typing instead of on every key.
     */
    private var mTyping = false
    /**
     * mFriendfBlock is true when the friend's block map holds this user, and mSelfBlock when this
     * user's block map holds the friend; cantSendMessage reads both.
     */
    private var mFriendfBlock = false
    private var mSelfBlock = false

    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Created while the activity is built, so it posts onTypingTimeout to the main thread's
     * looper.
     */
    private val mTypingHandler = Handler()

    private var mReference: DatabaseReference? = null

    /**
     * Non-null only while the reply preview bar shows. isReplyMessage consumes it on the next
     * send; mRClose and the back button also clear it.
     */
    private var mReplyMessage: FireMessage? = null
    // The helpers whose user and group listeners stay attached while this screen is open, and the room's.
    private val mListeningHelpers = ArrayList<FireHelper>()
    /**
     * The single room message listener; setMessageListener stops the old one before it stores a
     * new one, so a room change never leaves two listeners feeding the list.
     */
    private var mRoomHelper: FireHelper? = null
    /**
     * Set by onForward and read when ForwardActivity returns on FORWARD_REQUEST_CODE.
     */
    private var mForwardMessage: FireMessage? = null
    /**
     * Non-null from openForPicker until ImagePickListener gets a result. While it is set,
     * onActivityResult forwards every result to it.
     */
    private var pickImageHelper: PickImageHelper? = null


    /**
     * Registers this activity with event() only once the camera, microphone and storage
     * permissions are granted. On refusal, WorkThreadInitedDeclined shows a dialog.
     */
    override fun workThreadInited() {
        this@ChatActivity.askPermission(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            event()?.addEventHandler(this@ChatActivity)

        }.onDeclined(WorkThreadInitedDeclined())
    }

    /**
     * Removal also waits for the same permission grant. If the request is declined the lambda
     * never runs, so the handler stays registered and DeInitDeclined shows its dialogs.
     */
    override fun deInitUIandEvent() {
        this@ChatActivity.askPermission(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            event()?.removeEventHandler(this@ChatActivity)

        }.onDeclined(DeInitDeclined())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_chat)
        mContext = this

        mSelfUserId = MyApplication.mAppInstance.firebaseUserId
        mReference = FirebaseDatabase.getInstance().reference
        // The adapter and layout manager are made before onClick and the listeners, because every
        // callback below writes into mAdapter.list and the recycler view.
        mAdapter = ChatAdapter(mContext)
        layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        // The tag must hold a Boolean before any click. onClick and onBackPressed read it with `as
        // Boolean`, which would throw on the null default.
        mAdd.tag = false
        onClick()
        recordLayout.setOnClickListener(RecordLayoutClickListener)
        userPresenter.setView(object : IUserView() { override fun enableLoadingBar(enable: Boolean) {} override fun onError(reason: String) {} override fun onTokenExpired() {} })
        chronometer.onChronometerTickListener =
            object : Chronometer.OnChronometerTickListener {
                override fun onChronometerTick(chronometer: Chronometer) {
                    // Seconds since the chronometer base, in integer division. For example, 45,300
                    // ms elapsed gives 45 s, and 45 * 100 / 60 gives a progress of 75.
                    val s = (SystemClock.elapsedRealtime() - chronometer.base).toInt() / 1000
                    Log.e("TAG22", "TICK : " + s)
                    val percent = s * 100 / 60 // 60 is max time
                    recordProgress.progress = percent
                    // At 60 s the recorder is stopped and its seconds captured. The record layout
                    // stays open, so the user can still send with OK or discard.
                    if (s == 60) {
                        stopAudioRecording()
                    }
                }
            }

        // The adapter calls these when a row's reply quote is tapped, or when a row is chosen for
        // reply or forward.
        mAdapter.mAdapterListener = object : ChatAdapter.AdapterListener {
            override fun onReplyClick(mFireMessage: FireMessage) {
                val fireMessageReply = mFireMessage.reply
                if (fireMessageReply != null) {
                    // A FireMessage carrying only the quoted message's id is looked up with
                    // indexOf. If the original is not in the loaded list, the index is -1 and
                    // nothing happens.
                    val message = FireMessage()
                    message.id = fireMessageReply.id
                    val index = mAdapter.list.indexOf(message)
                    if (index != -1) {
                        recyclerView.smoothScrollToPosition(index)
                        // Setting blink and then notifying the row lets the adapter highlight it
                        // once it has scrolled into view.
                        if (!mAdapter.list[index].blink) {
                            mAdapter.list[index].blink = true
                        }
                        mAdapter.notifyItemChanged(index)
                    }
                }
            }

            override fun onReply(mFireMessage: FireMessage) {
                // The attachment panel is closed and the keyboard forced open before the reply bar
                // replaces the attach button, so the reply bar and the attach button never show
                // together.
                hideAttchmentLayout()
                mMsgFiled.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(mMsgFiled, InputMethodManager.SHOW_FORCED)
                mReplyMessage = mFireMessage
                mReplyLay.visibility = View.VISIBLE
                mAdd.visibility = View.GONE
                when (mFireMessage.type) {
                    Constants.MESSAGE_TYPE_TEXT -> {
                        // Each branch names the sender the same way: "you" for this user,
                        // otherwise the first and last name from mAdapter.mUserList, which
                        // getUserDetails fills by user id.
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRText.text = mFireMessage.message
                        mRImage.visibility = View.GONE
                    }
                    Constants.MESSAGE_TYPE_IMAGE -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRImage.visibility = View.VISIBLE
                        mRText.text = getString(R.string.attach_image)
                        // Image and video replies show a 500-pixel centre-cropped thumbnail of
                        // fileUrl, falling back to the dummy drawable on error.
                        Glide.with(mAdapter.mContext)
                            .load(mFireMessage.fileUrl)
                            .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(500))
                            .into(mRImage)
                    }
                    Constants.MESSAGE_TYPE_VIDEO -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRText.text = getString(R.string.attach_video)
                        mRImage.visibility = View.VISIBLE
                        Glide.with(mAdapter.mContext)
                            .load(mFireMessage.fileUrl)
                            .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(500))
                            .into(mRImage)
                    }
                    Constants.MESSAGE_TYPE_DOCUMENT -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRText.text = getString(R.string.attach_document)
                        mRImage.visibility = View.GONE
                        val fileName = mFireMessage.fileName
                        if (fileName != null) {
                            // With a file name the label becomes, for example, the document label
                            // followed by "report.pdf"; without one only the label shows.
                            mRText.text = String.format("%s %s", getString(R.string.attach_document), fileName)
                        }
                    }
                    Constants.MESSAGE_TYPE_CONTACT -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRImage.visibility = View.GONE
                        mRText.text = getString(R.string.attach_contact)
                        val contact = mFireMessage.contact
                        if (contact != null) {
                            mRText.text = String.format("%s %s", getString(R.string.attach_contact), contact.name)
                        }
                    }
                    // Both location types show the fixed map drawable instead of a file, since a
                    // location message carries no fileUrl.
                    Constants.MESSAGE_TYPE_CURRENT_LOCATION -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRImage.visibility = View.VISIBLE
                        mRText.text = getString(R.string.attach_current_location)
                        Glide.with(mAdapter.mContext)
                            .load(R.drawable.ic_map_image)
                            .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(500))
                            .into(mRImage)
                    }
                    Constants.MESSAGE_TYPE_LIVE_LOCATION -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRImage.visibility = View.VISIBLE
                        mRText.text = getString(R.string.attach_live_location)
                        Glide.with(mAdapter.mContext)
                            .load(R.drawable.ic_map_image)
                            .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(500))
                            .into(mRImage)
                    }
                    // A reply to a reply quotes the reply's own text, not the message it answered.
                    Constants.MESSAGE_TYPE_REPLY -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRText.text = mFireMessage.message
                        mRImage.visibility = View.GONE
                    }
                    Constants.MESSAGE_TYPE_AUDIO -> {
                        if (mFireMessage.senderId.equals(mSelfUserId)) {
                            mRUsername.text = getString(R.string.you)
                        } else {
                            val user = mAdapter.mUserList[mFireMessage.senderId]
                            mRUsername.text = String.format("%s %s", user?.first_name, user?.last_name)
                        }
                        mRText.text = getString(R.string.attach_audio)
                        mRImage.visibility = View.GONE
                    }
                }
            }

            override fun onForward(mFireMessage: FireMessage) {
                // The message is held in a field because the forward target list arrives later, in
                // onActivityResult.
                mForwardMessage = mFireMessage
                startActivityForResult(
                    Intent(this@ChatActivity, ForwardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    FORWARD_REQUEST_CODE
                )

            }
        }

        getSelfDetails()
        getData()
    }

    private fun getData() {
        // Picks the mode from the intent extras. With neither extra the screen closes through
        // onBackPressed at once.
        if (intent.hasExtra(Constants.NOTIFI_FIREUSER_ID)) {
            isGroup = false
            mAdapter.mIsGroup = isGroup
            mFriendUserId = intent.getStringExtra(Constants.NOTIFI_FIREUSER_ID)
            getUserDetails(mFriendUserId)
            // In one-to-one mode the room id is still unknown here; getRecentChat fills mRoomId
            // when the chat record arrives.
            getRecentChat(mFriendUserId)
        } else if (intent.hasExtra(Constants.NOTIFI_FIREGROUP_ID)) {
            // Group chats hide both call buttons. mRoomId is the group id straight away, and
            // getRecentChat later overwrites it with the record's group_id.
            mCallVoice.visibility=View.GONE
            mCallVideo.visibility=View.GONE
            isGroup = true
            mAdapter.mIsGroup = isGroup
            mGroupId = intent.getStringExtra(Constants.NOTIFI_FIREGROUP_ID)
            mRoomId = mGroupId
            getGroupDetails()
            getRecentChat(mRoomId.toString())
        } else {
            onBackPressed()
        }
    }

    private fun getSelfDetails() {
        // The callback reads mFriendUserId, which getData sets right after this call in onCreate.
        // The helper stays in mListeningHelpers, so later changes to this user's block map re-run
        // the check.
        FireHelper(mContext, object : FireListener() {
            override fun getUser(mFireUser: FireUser?) {
                super.getUser(mFireUser)
                if (mFireUser != null) {
                    this@ChatActivity.mSelfUser = mFireUser
                    if (!isGroup) {
                        // This user has blocked the friend. cantSendMessage gives this case
                        // priority over the friend's block.
                        if (mFireUser.block.containsKey(mFriendUserId)) {
                            mSelfBlock = true
                            cantSendMessage(true)
                        } else {
                            mSelfBlock = false
                            cantSendMessage(false)
                        }
                    }
                }
            }
        }).also { mListeningHelpers.add(it) }.getUser(mSelfUserId)
    }

    private fun onClick() {
        mBack.setOnClickListener {
            onBackPressed()
        }

        mSend.setOnClickListener {
            // Whitespace-only text is ignored; otherwise the trimmed text is sent, so "  hi " goes
            // out as "hi".
            val chatMessage = mMsgFiled.text.toString()
            if (!TextUtils.isEmpty(chatMessage.trim()))  {
                val message = FireMessage()
                message.type = Constants.MESSAGE_TYPE_TEXT
                message.message = mMsgFiled.text.toString().trim()
                sendMessage(message)
            }
        }
        mLocation.setOnClickListener {
            hideAttchmentLayout()
            // The picker is opened with the live-share extra. Its LocationModel comes back on
            // LOCATION_REQUEST_CODE.
            startActivityForResult(
                Intent(mContext, LocationPickerActivity::class.java)
                    .putExtra(Constants.NOTIFI_SHARE_LIVE, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                LOCATION_REQUEST_CODE
            )
        }

        mCallVoice.setOnClickListener {
            // In a group the voice button opens CallUsersActivity with every user collected in
            // mAdapter.mUserList; in one-to-one it calls the friend directly.
            if(isGroup){

                val list = ArrayList<FireUser>(mAdapter.mUserList.values)
                startActivity(Intent(this@ChatActivity, CallUsersActivity::class.java)
                    .putParcelableArrayListExtra(Constants.NOTIFI_USER_LIST,list))
            }else{
                makeCall(false)
            }
        }
        mCallVideo.setOnClickListener {
            makeCall(true)
        }

        mAdd.setOnClickListener {
            // Pressing the button also clears the typed text, and the Boolean tag decides whether
            // the panel opens or closes.
            mMsgFiled.setText("")
            val tag = mAdd.tag as Boolean
            if (tag) {
                hideAttchmentLayout()
            } else {
                showAttachmentLayout()
            }
        }

        mProfileLay.setOnClickListener {
            // Group details are opened for a result, and an OK result finishes this screen. User
            // details are opened without one.
            if (isGroup) {
                startActivityForResult(
                    Intent(mContext, GroupDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, mGroupId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    GROUP_DETAILS_REQUEST_CODE
                )
            } else {
                startActivity(
                    Intent(mContext, UserDetailsActivity::class.java)
                        .putExtra(Constants.NOTIFI_ID, mFriendUserId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }

        mPhotos.setOnClickListener {
            hideAttchmentLayout()
            val intent = Intent(this, Gallery::class.java)
            // The gallery is asked for at most 5 items and returns their file paths under "result"
            // on MultipleImageRequest.
            intent.putExtra("title", "Select media")
            intent.putExtra("mode", 1)
            intent.putExtra("maxSelection", 5)
            startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), MultipleImageRequest)
        }

        mCamera.setOnClickListener {
            openForPicker(true)
        }

        mDocument.setOnClickListener {
            hideAttchmentLayout()
            // Only PDF and audio documents are offered. The catch covers devices with no app for
            // ACTION_GET_CONTENT, where startActivityForResult throws.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "audio/*"))
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                MyApplication.mAppInstance.isFirstTime = true
                startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), DocumnetRequest)
            } catch (ex: Exception) {
                toast("Please install a File Manager.")
            }
        }

        mContact.setOnClickListener {
            // Opens the phone-number picker; the row it returns is read on ContactRequest.
            val contactPickerIntent = Intent(
                Intent.ACTION_PICK
            )
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            MyApplication.mAppInstance.isFirstTime = true
            startActivityForResult(contactPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), ContactRequest)
            hideAttchmentLayout()
        }

        mMsgFiled.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any typing closes the attachment panel.
                if(mAttachmentLayout.visibility == View.VISIBLE) {
                    hideAttchmentLayout()
                }
                // The typing state is only sent once the room is known, because it is written
                // under mRoomId.
                if (mRoomId != null) {
                    if (!mTyping) {
                        if(!mMsgFiled.text.toString().equals("", true)) {
                            mTyping = true
                            FireHelper(mContext, null).setFirebaseTyping(mRoomId.toString(), true)
                        }
                    }
                    // Each change restarts the timer. With keystrokes at 0 s and 1 s, the typing
                    // flag clears TYPING_TIMER_LENGTH ms after the second one.
                    mTypingHandler.removeCallbacks(onTypingTimeout)
                    mTypingHandler.postDelayed(onTypingTimeout, Constants.TYPING_TIMER_LENGTH.toLong())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })

        mRClose.setOnClickListener {
            // Closing the reply bar drops the pending reply, so the next send goes out as a plain
            // message.
            mReplyMessage = null
            mReplyLay.visibility = View.GONE
            mAdd.visibility = View.VISIBLE
        }

        mMsgFiled.setOnClickListener {
            if(mAttachmentLayout.visibility == View.VISIBLE) {
                hideAttchmentLayout()
            }
        }

        mAudio.setOnClickListener {
            openAduioDialog()
        }

        mAudioStart.setOnClickListener {
            // Recording starts only after the long-press timeout, through mLongPressed. A stop tap
            // before then removes the runnable, so no recorder is ever made.
            it.visibility = View.GONE
            mLayButton.visibility = View.GONE
            mAudioStop.visibility = View.VISIBLE
            handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout().toLong())
            mAudioMessage.text = "click to stop recording"
        }
        mAudioStop.setOnClickListener {
            // The runnable is removed first so a recording that has not started yet cannot start
            // after the stop; the OK and cancel buttons then appear.
            handler.removeCallbacks(mLongPressed)
            chronometer.stop()
            mAudioStop.visibility = View.GONE
            mLayButton.visibility = View.VISIBLE
            stopAudioRecording()
        }

        mCancel.setOnClickListener {
            // Cancel and the close button both delete the file; OK sends it.
            cancelRecording(true)
            recordLayout.visibility = View.GONE
        }

        mOk.setOnClickListener {
            cancelRecording(false)
            recordLayout.visibility = View.GONE
        }
        mCloseRecording.setOnClickListener {
            recordLayout.visibility = View.GONE
            cancelRecording(true)
        }
    }

    /**
     * Resets the record panel to its idle state: progress 0, chronometer base at now and stopped,
     * and only the start button showing.
     */
    private fun openAduioDialog(){
        recordLayout.visibility = View.VISIBLE
        mAudioStart.visibility = View.VISIBLE
        mAttachmentLayout.visibility = View.GONE
        mLayButton.visibility = View.GONE
        mAudioStop.visibility = View.GONE
        recordProgress.progress = 0
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.stop()
        mAudioMessage.text = "click to record audio"
    }

    /**
     * The camera, storage and picker work only after all three permissions are granted; mCamera is
     * the caller that passes true.
     */
    private fun openForPicker(isForCamera:Boolean) {

        this@ChatActivity.askPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        ) {
            hideAttchmentLayout()
            if (isForCamera) {
                    pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
                    pickImageHelper?.pickImageFromCamera()
            } else {
                pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
                pickImageHelper?.pickImage(false)
            }
        }.onDeclined { e ->
            if (e.hasDenied()) {
                val dialog = CustomDialog(this, PermissionDeniedDialogListener(e))
                val message: String = getString(R.string.please_accept_our_permission)
                dialog.show("Example App", message)
            }
            if (e.hasForeverDenied()) {
                val dialog = CustomDialog(this, PermissionForeverDeniedDialogListener(e))
                val message: String = getString(R.string.please_accept_our_permission_from_app_setting)
                dialog.show(message)
            }
        }

    }

    /**
     * Receives the picked or captured path, clears pickImageHelper and hands the file to the
     * cropper. The cropped result returns on CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {
        override fun onImagePicked(imagePath: String?) {
            pickImageHelper = null
            if (imagePath != null) {

                CropImage.activity(Uri.fromFile(File(imagePath.toString())))
                    .start(this@ChatActivity)
            } else {
                toast("Try Again")
            }
        }

    }

    /**
     * The tag is reset in both branches so the next tap on mAdd opens the panel. Hiding a visible
     * panel is posted to the UI thread.
     */
    private fun hideAttchmentLayout() {
        if (mAttachmentLayout.visibility == View.GONE){
            mAdd.tag = false
        }else {
            runOnUiThread {
                mAttachmentLayout.visibility = View.GONE
                mAdd.tag = false
            }
        }
    }

    private fun showAttachmentLayout() {
        val height = mAttachmentLayout.height.toFloat()
        // The panel slides up from its own height to its place in 100 ms. For example, a panel 300
        // px tall starts 300 px lower.
        val animate = TranslateAnimation(0f, 0f, height, 0f)
        animate.duration = 100
        mAdd.tag = true
        mAttachmentLayout.visibility = View.VISIBLE
        mAttachmentLayout.startAnimation(animate)

        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Once the panel is in place the list jumps to the last message, so the panel does
                // not cover it.
                if (mAdapter.list.size > 0) {
                    recyclerView.scrollToPosition(mAdapter.list.size - 1)
                }
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pick helper sees every result before the result-code check, including cancelled
        // ones.
        if (pickImageHelper != null){
            pickImageHelper!!.onActivityResult(requestCode, resultCode, data)
        }
        // Only OK results are handled; a cancelled picker, crop or dialog screen changes nothing
        // here.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == LOCATION_REQUEST_CODE) {
                if (data == null) {
                    return
                }
                val mLocation = data.getParcelableExtra<LocationModel>(Constants.NOTIFI_MODEL)
                if (mLocation != null) {
                    val message = FireMessage()
                    // A location whose isRunning is null is a one-time current location; any other
                    // value makes a live location share.
                    message.type =
                        if (mLocation.isRunning == null) Constants.MESSAGE_TYPE_CURRENT_LOCATION else Constants.MESSAGE_TYPE_LIVE_LOCATION
                    message.location = mLocation
                    if (mLocation.isRunning == null) {
                        sendMessage(message)
                    } else {
                        // A live share needs an existing room, because its id and group flag are
                        // stored inside the location. Without a room it is not sent.
                        if (mRoomId != null) {
                            message.location?.isGroup = isGroup
                            message.location?.chatId = mRoomId.toString()
                            val msg = mLocation.message
                            if (msg != null) {
                                message.message = msg
                            }
                            FireHelper(mContext, object : LocationMessageListener(message, this@ChatActivity, mLocation) {
                                override fun onMessageId(mMessage: String) {
                                    super.onMessageId(mMessage)
                                    // The room's message listener shows the new row, as for every other message
                                    message.id = mMessage
                                    message.roomId = mRoomId

                                    // Ends the live location share at the end time chosen in the picker
                                    val roomId = mRoomId!!
                                    val group = isGroup
                                    val appContext = this@ChatActivity.applicationContext
                                    val runnable = Runnable {
                                        message.isRunning = false
                                        FireHelper(appContext, null).updateMessage(roomId, message, group)
                                    }
                                    // The runnable captures roomId, the group flag and the
                                    // application context at send time, so a later room change
                                    // does not redirect the update. For example, an endTime 15
                                    // minutes ahead gives a delay of 900,000 ms.
                                    handler.postDelayed(runnable, (mLocation.endTime ?: 0L) - System.currentTimeMillis())
                                }

                            }).sendMessage(mRoomId!!, message, isGroup)
                        }

                    }
                }
            } else if (requestCode == Constants.REQUEST_CODE_REFRESH) {
                // The list is emptied and redrawn.
                mAdapter.list.clear()
                mAdapter.notifyDataSetChanged()
                if (mRoomId != null) {

                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                // The cropped image goes out as a URI string, so isPath is false.
                val resultUri: Uri = result.uri
                sendFile(resultUri.toString(), false)

            } else if (requestCode == MultipleImageRequest) {
                try {
                    if (data != null) {
                        val list = data.getStringArrayListExtra("result")
                        // The gallery returns file paths under "result", and each one is sent
                        // separately.
                        if (list != null && list.size > 0) {
                            for (i in list.indices) {
                                sendFile(list[i], true)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "Error - " + e.message)
                }
            }
            else if (requestCode == DocumnetRequest) {
                if (data != null) {
                    // The picked document's URI is sent only after the user confirms the dialog.
                    val mDialog = object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            sendFile(data.dataString.toString(), false)
                        }

                    }
                    val dialog = CustomDialog(mContext, mDialog)
                    val message =
                        mContext.getString(R.string.send_attachment_conformation) + " " + mContext.getString(R.string.document) + "?"
                    dialog.show("Example App", message)
                }
            }
            else if (requestCode == ContactRequest) {
                if (data != null) {
                    val contactData = data.data
                    if (contactData != null) {
                        var name: String? = null
                        var number: String? = null
                        val projection = arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        )
                        // Only the display name and number columns are asked for, and only the
                        // first row is used. The cursor is closed whether or not a row was found.
                        val cursor = mContext.contentResolver.query(contactData, projection, null, null, null)
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val nameIndex =
                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                                val numberIndex =
                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                name = cursor.getString(nameIndex)
                                number = cursor.getString(numberIndex)
                                val mContact = ContactModel()
                                mContact.name = name
                                mContact.number = number
                                val message = FireMessage()
                                message.type = Constants.MESSAGE_TYPE_CONTACT
                                message.contact = mContact
                                // The contact message is built first; sendMessage runs only if the
                                // user confirms.
                                val mDialog =
                                    object : CustomDialog.DialogListener() {
                                        override fun okClick() {
                                            super.okClick()
                                            sendMessage(message)
                                        }
                                    }
                                val dialog = CustomDialog(mContext, mDialog)
                                val string =
                                    getString(R.string.send_attachment_conformation) + " " + getString(R.string.contact) + "?"
                                dialog.show("Example App", string)
                            }
                            cursor.close()
                        }
                    }
                }
            } else if (requestCode == GROUP_DETAILS_REQUEST_CODE) {
               // An OK result from group details closes the chat.
               finish()
            }else if (requestCode == FORWARD_REQUEST_CODE) {
                if (data != null) {
                    toast("sending message...")
                    val mList = data.getParcelableArrayListExtra<Parcelable>(Constants.NOTIFI_MODEL)
                    // The chosen targets and the message held by onForward are handed to
                    // FireHelper.sendForwardMessage.
                    Log.e(TAG, "Forward to people SIZE : " + mList.size)
                    FireHelper(mContext,null).sendForwardMessage(mList,mForwardMessage!!)
                }
            }
        }
    }

    private fun sendFile(mFileUrl: String, isPath: Boolean) {
        val fileUrl: Uri?
        fileUrl = if (isPath) {
            Uri.fromFile(File(mFileUrl))
        } else {
            Uri.parse(mFileUrl)
        }
        Log.e(TAG, "" + fileUrl.path.toString())
        // The type comes from the text after the last dot, dot included. "/a/b/clip.mp4" gives
        // ".mp4", which is tested against the video, image and audio lists in that order, and
        // anything else becomes a document.
        val i = mFileUrl.lastIndexOf(".")
        val type = mFileUrl.substring(i)
        val message = FireMessage()

        if (Constants.VIDEO_SUPPORTED_FILE.contains(type)) {
            message.type = Constants.MESSAGE_TYPE_VIDEO
        } else if (Constants.IMAGE_SUPPORTED_FILE.contains(type)) {
            message.type = Constants.MESSAGE_TYPE_IMAGE
        } else if (Constants.AUDIO_SUPPORTED_FILE.contains(type)) {
            message.type = Constants.MESSAGE_TYPE_AUDIO
            if (recorderTime != null) {
                Log.e(TAG, ""+recorderTime)
                // The stored time is built from the recorded seconds: 5 gives "00:05" and 42 gives
                // "00:42". A single digit gets a leading zero.
                message.recorded_time =  "00:" + (if (recorderTime != null && recorderTime!!.length == 1) "0" else "")
                message.recorded_time =  message.recorded_time+ recorderTime!!
            }
        } else {
            message.type = Constants.MESSAGE_TYPE_DOCUMENT
        }

        // The row is drawn locally before any upload. chatIsMine, isForUpload and isPath tell the
        // adapter how to show and upload it.
        message.fileUrl = mFileUrl
        message.chatIsMine = true
        message.isForUpload = true
        message.isPath = isPath
        message.roomId = mRoomId
        // The message id is reserved before the upload. If the room listener later reports the
        // same id, getRoomMessage replaces this row instead of adding a second one.
        val id = FireHelper(mContext, null).getRandomMessageId(mRoomId.toString(), message, isGroup)
        message.id = id
        mAdapter.list.add(message)
        // Video rows are added without calling uploadData here. For other types an upload error
        // only redraws the list.
        if(message.type != Constants.MESSAGE_TYPE_VIDEO) {
            mAdapter.uploadData(message, object : DownloadListener {
                override fun onError() {
                    mAdapter.notifyDataSetChanged()
                }

                override fun onDownloadComplete() {

                }

                override fun onDownloadProgress(bytesDownloaded: Long, totalBytes: Long) {

                }

            })
        }
        // Insert and scroll, so the new attachment is the last row shown.
        mAdapter.notifyItemInserted(mAdapter.list.size - 1)
        recyclerView.scrollToPosition(mAdapter.list.size - 1)
    }

    /**
     * Creates the destination's parent folders and file if missing, then copies the whole source
     * from position 0. Both channels are closed by use, even if the transfer throws.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {

        val parent: File = destFile.parentFile
        if (!parent.exists()) {
            parent.mkdirs()
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        FileInputStream(sourceFile).channel.use { inputChannel ->
            FileOutputStream(destFile).channel.use { outputChannel ->
                outputChannel.transferFrom(
                    inputChannel,
                    0,
                    inputChannel.size()
                )
            }
        }
    }

    /**
     * Serves both modes: the friend in one-to-one chats, and each member in groups. Every call
     * adds a listening helper, so the same user's later changes arrive here too.
     */
    private fun getUserDetails(mFriendUserId: String) {
        if (!isGroup) {
            enableLoadingBar(true)
        }
        FireHelper(this, object : FireListener() {
            override fun getUser(mFireUser: FireUser?) {
                // Each callback, including repeats, turns the loading bar off; it is only turned
                // on in one-to-one mode.
                enableLoadingBar(false)
                super.getUser(mFireUser)
                if (mFireUser != null) {
                    if (!isGroup) {
                        // The header name, picture and block and deleted state are only taken from
                        // the friend; group members only feed the user map.
                        this@ChatActivity.mFriendUser = mFireUser
                        mProfileName.text = String.format("${mFireUser.first_name} ${mFireUser.last_name}")

                        Glide.with(getApplicationContext()).load(mFireUser.profile_pic)
                            .apply(
                                RequestOptions().centerCrop().error(R.drawable.dummy).override(200)
                            )
                            .into(mProfileIcon)

                        // The friend has blocked this user.
                        if (mFireUser.block.containsKey(mSelfUserId)) {
                            mFriendfBlock = true
                            cantSendMessage(true)
                        } else {
                            mFriendfBlock = false
                            cantSendMessage(false)
                        }

                        // A null deleted flag counts as not deleted.
                        if (mFireUser.deleted!=null && mFireUser.deleted!!) {
                            userDeleted()
                        }
                    }

                    // Every user goes into the adapter's map under their id, and the list is fully
                    // redrawn so rows can show sender names. setOnline also runs for group
                    // members.
                    setOnline(mFireUser)
                    mAdapter.mUserList[mFireUser.id.toString()] = mFireUser
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }
        }).also { mListeningHelpers.add(it) }.getUser(mFriendUserId)
    }

    private fun userDeleted(){
        // The message bar is swapped for the deleted-user notice, every input control is disabled
        // and the call buttons are hidden, so nothing more can be sent to this user.
        mAdapter.isAccess = false
        mMessageLay.visibility = View.GONE
        mCantSendMessage.visibility = View.VISIBLE
        mOnline.visibility = View.VISIBLE
        mCantSendMessage.text = getString(R.string.user_is_deleted)
        mCloseRecording.isEnabled = false
        mOk.isEnabled = false
        mCancel.isEnabled = false
        mAudioStop.isEnabled = false
        mAudio.isEnabled = false
        mAudioStart.isEnabled = false
        mMsgFiled.isEnabled = false
        mRClose.isEnabled = false
        mDocument.isEnabled = false
        mCamera.isEnabled = false
        mPhotos.isEnabled = false
        mProfileLay.isEnabled = false
        mAdd.isEnabled = false
        mContact.isEnabled = false
        mLocation.isEnabled = false
        mSend.isEnabled = false

        mCallVideo.visibility = View.GONE
        mCallVoice.visibility = View.GONE
    }

    private fun getGroupDetails() {
        // The group callback also fills mAdapter.mFireGroup, which makeCall reads for group calls.
        enableLoadingBar(true)
        FireHelper(this, object : FireListener() {
            override fun getGroup(mFireGroup: FireGroup?) {
                super.getGroup(mFireGroup)
                mAdapter.mFireGroup = mFireGroup
                enableLoadingBar(false)
                if (mFireGroup != null) {
                    mProfileName.text = mFireGroup.group_name
                    Glide.with(getApplicationContext()).load(mFireGroup.group_image)
                        .apply(
                            RequestOptions().centerCrop().error(R.drawable.dummy_group)
                                .override(200)
                        )
                        .into(mProfileIcon)
                    // Each delivery of the group calls getUserDetails for every member, which
                    // starts another user listener per member.
                    for (item in mFireGroup.members) {
                        val user_id = item.value.user_id
                        getUserDetails(user_id!!)
                        // The rule for this user's own membership: status 0 blocks sending, and
                        // any other status, or a missing status, allows it.
                        if (item.key.equals(mSelfUserId)) {
                            val status: Int? = item.value.status
                            cantSendMessage(status == 0)
                        }
                    }
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }
        }).also { mListeningHelpers.add(it) }.getGroup(mGroupId)
    }

    /**
     * In group mode the argument decides. In one-to-one mode the argument is not read and the two
     * flags decide, with this user's own block first; with both set, the self-block text shows.
     */
    private fun cantSendMessage(mValue: Boolean) {
        if (isGroup) {
            if (mValue) {
                blockedCase()
            } else {
                noBlockedCase()
            }
        } else {
            if (mSelfBlock) {
                mCantSendMessage.text = getString(R.string.selfblock_no_longer_participant)
                blockedCase()
            } else if (mFriendfBlock) {
                mCantSendMessage.text = getString(R.string.userblock_no_longer_participant)
                blockedCase()
            } else if (!mSelfBlock && !mFriendfBlock) {
                noBlockedCase()
            }
        }
    }

    private fun blockedCase() {
        // isAccess false tells the adapter the user may not act on messages. The message bar and
        // both call buttons are hidden.
        mAdapter.isAccess = false
        mMessageLay.visibility = View.GONE
        mCantSendMessage.visibility = View.VISIBLE
        mCallVoice.visibility = View.GONE
        mCallVideo.visibility = View.GONE
    }

    private fun noBlockedCase() {
        // Call buttons come back only in one-to-one chats, since group chats hide them in getData.
        mAdapter.isAccess = true
        mMessageLay.visibility = View.VISIBLE
        mCantSendMessage.visibility = View.GONE
        if (!isGroup) {
            mCallVoice.visibility = View.VISIBLE
            mCallVideo.visibility = View.VISIBLE
        }
    }

    private fun getRecentChat(mRoom: String) {
        // Finds the room record for the friend or group. Its chat_id or group_id becomes mRoomId
        // before the message listener starts, because setMessageListener copies mRoomId into
        // Constants.CHAT_ROOM_ID.
        enableLoadingBar(true)
        FireHelper(this, object : FireListener() {
            override fun getRecentChat(mRecentChat: FireRecentChat?) {
                super.getRecentChat(mRecentChat)

                if (mRecentChat != null) {
                    if (isGroup) {

                        mRoomId = mRecentChat.group_id
                        setMessageListener(mRecentChat)
                    } else {
                        mRoomId = mRecentChat.chat_id
                        setMessageListener(mRecentChat)
                    }
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }
        }).getRecentChat(mRoom)
    }

    /**
     * Every non-file message ends here. Without a room, the first message creates one through
     * createNewChatNode; otherwise it is written straight to mRoomId.
     */
    fun sendMessage(mFireMessage: FireMessage) {
        if (!isGroup) {
            mFireMessage.receiverId = mFriendUserId
        }
        mMsgFiled.setText("")
        hideAttchmentLayout()
        // A pending reply turns this message into a reply message before it is written.
        val mMessage = isReplyMessage(mFireMessage)
        if (mRoomId == null) {
            createNewChatNode(mMessage)
        } else {
            FireHelper(this, null).sendMessage(mRoomId!!, mMessage, isGroup)
        }
    }
    /**
     * Sends like sendMessage, but through FireHelper.sendMessageWithMessageID and without any
     * pending reply being attached.
     */
    fun sendMessageWithMessageID(mFireMessage: FireMessage) {
        mMsgFiled.setText("")
        hideAttchmentLayout()
        if (!isGroup) {
            mFireMessage.receiverId = mFriendUserId
        }
            if (mRoomId == null) {
                createNewChatNode(mFireMessage)
            } else {
                FireHelper(this, null).sendMessageWithMessageID(mRoomId!!, mFireMessage, isGroup)
            }
        }

    /**
     * Copies the held message into a FireMessageReply, marks the outgoing message as
     * MESSAGE_TYPE_REPLY and closes the reply bar. For example, a text replying to an image goes
     * out as a reply that carries the image's fileUrl.
     */
    private fun isReplyMessage(mFireMessage: FireMessage): FireMessage {
        if (mReplyMessage != null) {

            val reply = FireMessageReply()
            reply.id = mReplyMessage?.id
            reply.message = mReplyMessage?.message
            reply.senderId = mReplyMessage?.senderId
            reply.roomId = mReplyMessage?.roomId
            reply.time = mReplyMessage?.time
            reply.type = mReplyMessage?.type
            reply.fileUrl = mReplyMessage?.fileUrl
            reply.fileName = mReplyMessage?.fileName
            reply.location = mReplyMessage?.location
            reply.contact = mReplyMessage?.contact
            reply.chatIsMine = mReplyMessage?.chatIsMine
            reply.deleteForEveryone = mReplyMessage?.deleteForEveryone
            mFireMessage.reply = reply
            mFireMessage.type = Constants.MESSAGE_TYPE_REPLY
            mReplyMessage = null
            mReplyLay.visibility = View.GONE
            mAdd.visibility = View.VISIBLE
        }
        return mFireMessage
    }

    /**
     * Used only for one-to-one chats, since it creates the node from mFriendUserId. The returned
     * record's chat_id becomes mRoomId, so later sends go straight to the room.
     */
    private fun createNewChatNode(mMessage: FireMessage) {
        enableLoadingBar(true)
        FireHelper(this, object : FireListener() {
            override fun getRecentChat(mRecentChat: FireRecentChat?) {
                super.getRecentChat(mRecentChat)
                enableLoadingBar(false)
                if (mRecentChat != null) {
                    mRoomId = mRecentChat.chat_id
                    setMessageListener(mRecentChat)
                    hideKeyboard(this@ChatActivity)
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                enableLoadingBar(false)
                toast(mMessage)
            }
        }).createNewChatNode(mFriendUserId, mMessage)
    }



    private fun setMessageListener(mRecentChat: FireRecentChat) {
        // The open room id is published in Constants.CHAT_ROOM_ID, and onDestroy sets it back to
        // null.
        Constants.CHAT_ROOM_ID = mRoomId
        mAdapter.list.clear()
        mAdapter.notifyDataSetChanged()
        // The previous room listener is stopped and the list emptied, so messages from an old room
        // never mix with the new one.
        mRoomHelper?.stopListening()
        FireHelper(this, object : FireListener() {
            override fun getRoomMessage(mMessage: FireMessage) {
                super.getRoomMessage(mMessage)
                // indexOf is used as in onReplyClick, where a FireMessage carrying only an id is
                // looked up. A message not in the list is appended; a known one replaces its row.
                if (mAdapter.list.indexOf(mMessage) == -1) {
                    mMessage.roomId = mRoomId
                    mAdapter.list.add(mMessage)
                    mAdapter.notifyItemInserted(mAdapter.list.size - 1)
                    // After the first message a plain scroll is enough; the very first row gets a
                    // full redraw instead.
                    if (mAdapter.list.size > 1) {
                        recyclerView.scrollToPosition(mAdapter.list.size - 1)
                    } else {
                        mAdapter.notifyDataSetChanged()
                    }
                } else {
                    mAdapter.list[mAdapter.list.indexOf(mMessage)] = mMessage
                    mAdapter.notifyItemChanged(mAdapter.list.indexOf(mMessage))
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun getUpdatedMessage(mMessage: FireMessage) {
                super.getUpdatedMessage(mMessage)
                // Edits to messages that are not loaded are ignored.
                val index = mAdapter.list.indexOf(mMessage)
                if (index != -1) {
                    mAdapter.list[index] = mMessage
                    mAdapter.notifyItemChanged(index)
                }
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
                toast(mMessage)
            }
        }).also { mRoomHelper = it }.getRoomMessage(mRecentChat, isGroup)
    }

    override fun onExtraCallback(type:Int, vararg data: Any?) {

    }

    private val onTypingTimeout = Runnable {
        // Runs TYPING_TIMER_LENGTH ms after the last keystroke. The flag check makes a second run
        // do nothing until typing starts again.
        if (!mTyping) return@Runnable

        mTyping = false
        FireHelper(mContext, null).setFirebaseTyping(mRoomId.toString(), false)
    }

    override fun onDestroy() {
        // Teardown order: hide the keyboard, clear the published room id, stop every user, group
        // and room listener, then stop and release the adapter's player.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mMsgFiled.windowToken, 0)
        Constants.CHAT_ROOM_ID = null
        mListeningHelpers.forEach { it.stopListening() }
        mRoomHelper?.stopListening()
        // The adapter's player is stopped if it is playing, then released.
        if (mAdapter.mp.isPlaying) {
            mAdapter.mp.stop()
        }
        mAdapter.mp.release()
        super.onDestroy()
    }


    private fun makeCall(isVideo:Boolean) {
        // Nothing happens without a network except a toast.
        if (!MyApplication.mAppInstance.isNetworkAvailable()) {
            toast(getString(R.string.check_internet_connection))
            return
        }

        val mRandomUtils = RandomNumberGenerator()
        // Each call gets a freshly generated room id, which goes into the CallModel sent to the
        // other side.
        val roomId = mRandomUtils.randomUUID(16, 0, '&')

        val mCallModel = CallModel()
        mCallModel.friendId = mFriendUserId
        mCallModel.callerName = mSelfUser?.first_name.toString()

        // A missing profile picture is sent as an empty string.
        if (mSelfUser?.profile_pic == null) {
            mCallModel.callerImage = ""
        } else {
            mCallModel.callerImage = mSelfUser?.profile_pic
        }

        mCallModel.isIncoming = false
        mCallModel.countryISO = mSelfUser?.country_iso
        mCallModel.roomId = roomId
        mCallModel.isGroup = isGroup
        mCallModel.status = "1"
        mCallModel.time = System.currentTimeMillis().toString()

        mFriendUser?.let {
            // The friend's device value is copied only when known; in group calls mFriendUser is
            // null and it is skipped.
            if (it.device != null) {
                mCallModel.device = it.device
            }
        }

        isVideo.let {
            if(isVideo){
                mCallModel.callType = "video"
            }else{
                mCallModel.callType = "voice"
            }
        }
        // Group calls carry the group inside a FireRecentChat and add "1" to users. One-to-one
        // calls carry the friend and their fcm_token.
        if (isGroup) {
            Log.e(TAG,""+mAdapter.mFireGroup?.group_name)
            val mRecentChat = FireRecentChat()
            mRecentChat.mGroup = mAdapter.mFireGroup
            mCallModel.mRecentChat = mRecentChat
            mCallModel.users.add("1")
            // The notification is sent before the call screen opens. Video calls open
            // LiveRoomActivity and voice calls open VoiceActivity, each with the CallModel as a
            // Parcelable.
            userPresenter.sendNotification(mCallModel)

            if (isVideo) {
                val intent = Intent(mContext, LiveRoomActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Constants.NOTIFI_MODEL, mCallModel as Parcelable)
                startActivity(intent)
            } else {
                val intent = Intent(mContext, VoiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Constants.NOTIFI_MODEL, mCallModel as Parcelable)
                startActivity(intent)
            }
        } else {
            val mRecentChat = FireRecentChat()
            mRecentChat.mUser = mFriendUser
            mCallModel.mRecentChat = mRecentChat
            mCallModel.users.add(
                mFriendUser?.fcm_token.toString()
            )

            userPresenter.sendNotification(mCallModel)
            if (isVideo) {
                val intent = Intent(mContext, LiveRoomActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Constants.NOTIFI_MODEL, mCallModel as Parcelable)
                startActivity(intent)
            } else {
                val intent = Intent(mContext, VoiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Constants.NOTIFI_MODEL, mCallModel as Parcelable)
                startActivity(intent)
            }
        }
    }

    private fun setOnline(mFireUser: FireUser) {
        // Status is only shown while the message bar is visible, so blocked and deleted chats keep
        // their notice instead.
        if (mMessageLay.visibility == View.VISIBLE) {
            // typing null means the user is not typing. Online or last-seen text is shown only in
            // one-to-one chats, and group members leave mOnline hidden.
            if (mFireUser.typing == null) {
                mOnline.visibility = View.GONE
                if (mFireUser.online != null) {
                    val mOnlineMode = mFireUser.online      // True-Online, False-Offline
                    if (!isGroup) {
                        mOnline.visibility = View.VISIBLE
                        if (mOnlineMode == true) {
                            mOnline.text = getString(R.string.online)
                        } else {
                            if (mFireUser.last_seen != null) {
                                // last_seen is read as a millisecond time, and TimeAgo turns it
                                // into the text after the last-seen label.
                                val timeAgo = TimeAgo.getTimeAgo(mFireUser.last_seen!!.toLong())
                                if (timeAgo != null) {
                                    mOnline.text = String.format("%s : %s", getString(R.string.last_seen), timeAgo)
                                }
                            }
                        }
                        // Each status update fades mOnline from 0.3 to full opacity over one
                        // second.
                        val anim = ObjectAnimator.ofFloat(mOnline, "alpha", 0.3f, 1f)
                        anim.duration = 1000
                        val animatorSet = AnimatorSet()
                        animatorSet.play(anim)
                        animatorSet.start()
                    }
                }
            } else if (mFireUser.typing == mRoomId) {
                if (mFireUser.id != mSelfUserId) {
                    mOnline.visibility = View.VISIBLE
                    mOnline.text = String.format("%s %s", mFireUser.first_name, getString(R.string.is_typing))
                }

            }
        }
    }


    /**
     * A main-thread handler shared by the delayed recording start and the timed end of live
     * location shares.
     */
    private val handler: Handler = Handler()

    private val mLongPressed = Runnable {
        // Starts the actual recording once the long-press timeout has passed. The chronometer base
        // is set after the recorder starts, so the tick count and the 60 s limit start from now.
        recordProgress.progress = 0
        val recordLayout: RelativeLayout = findViewById<RelativeLayout>(R.id.recordLayout)
        recordLayout.visibility = View.VISIBLE
        isViewVisible = true
        startAudioRecording()
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
    }
    private var initialX = 0f
    private var deleteBound = 0f
    private var isViewVisible = false
    /**
     * audioFileName is set on each start and used by the send or delete; recorderTime is set when
     * the recorder stops and read by sendFile.
     */
    private var audioFileName: String? = null
    private var recorder: MediaRecorder? = null
    private var recorderTime: String? = null
    /**
     * Back closes the innermost open thing first: the attachment panel, then the reply bar, then
     * the record panel (discarding the file), and only then leaves the screen.
     */
    override fun onBackPressed() {
        val tag = mAdd.tag as Boolean
        if (tag) {
            hideAttchmentLayout()
            mAdd.tag = false
        } else {
            if (mReplyLay.visibility == View.VISIBLE) {
                mReplyMessage = null
                mReplyLay.visibility = View.GONE
                mAdd.visibility = View.VISIBLE
                mMsgFiled.setText("")
            } else {
                if (recordLayout.visibility == View.VISIBLE) {
                    recordLayout.visibility = View.GONE
                    cancelRecording(true)
                } else {
                    hideKeyboard(this)
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Does nothing, but setting a listener makes recordLayout clickable, so taps on it are not
     * passed to the views behind it.
     */
    private var RecordLayoutClickListener =
        View.OnClickListener {


        }

    private fun cancelRecording(delete: Boolean) {
        // Removing mLongPressed stops a recording that has not started yet. stopAudioRecording
        // does nothing when no recorder exists.
        chronometer.stop()
        handler.removeCallbacks(mLongPressed)

        stopAudioRecording()

        isViewVisible = false

        if (delete) {
            Log.e("TAG22", "Perform Delete!!")
            // When no recording was made, audioFileName is null; the exception from !! is caught
            // and nothing is deleted.
            try {
                val file = File(audioFileName!!)
                if (file.exists()) file.delete()
            } catch (e: Exception) {
            }
        } else {
            Log.e("TAG22", "Send Audio!!")
            if (audioFileName != null) {
                // The file goes through sendFile as a local path, where its extension picks the
                // message type.
                sendFile(audioFileName.toString(), true)
            }
        }
    }

    private fun startAudioRecording() {
        // MediaRecorder is configured in the order it requires: source, format, encoder, output
        // file, then prepare and start. A failure in prepare or start is only printed, and the
        // recorder is kept.
        recorder = MediaRecorder()
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        audioFileName = getAudioFilename()
        recorder?.setOutputFile(audioFileName)
        recorder?.setOnErrorListener(object : MediaRecorder.OnErrorListener {
            // A recorder error shows a toast and stops both the chronometer and the recorder.
            override fun onError(mr: MediaRecorder, what: Int, extra: Int) {
                Toast.makeText(this@ChatActivity, "Audio is too short.", Toast.LENGTH_SHORT)
                    .show()
                chronometer.stop()
                stopAudioRecording()
            }
        })

        try {
            recorder?.prepare()
            recorder?.start()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun stopAudioRecording() {
        // The recorded seconds are captured by the stop that ends the recording (the recorder is
        // still held), including the automatic stop at 60 seconds, so sendFile later sees them.
        chronometer.stop()
        if (null != recorder) {
            // Seconds are captured before the recorder is released, for example "7" after 7,900
            // ms.
            recorderTime = ""+(SystemClock.elapsedRealtime() - chronometer.base).toInt() / 1000
            try {
                recorder?.stop()
                recorder?.reset()
                recorder?.release()
                Log.e("TAG22", "Recording Stopped!!")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("TAG22", "ERROR : " + e.message)
            } finally {
                // The recorder is nulled even if stop throws, so a second stop call does nothing.
                recorder = null
            }
        }
    }

    private fun getAudioFilename(): String {
        // Creates Constants.audioFileLocation if missing and names each file by the current
        // milliseconds. The ".mp3" suffix is what sendFile tests against
        // Constants.AUDIO_SUPPORTED_FILE to choose the audio type.
        val file = File(Constants.audioFileLocation)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath + "/" + System.currentTimeMillis() + ".mp3"
    }

    /**
     * Asks FireHelper to clear the room. On success it shows a toast and re-runs getData, which
     * loads the user or group and the room again.
     */
    private fun clearChat() {
        FireHelper(mContext, object : FireListener() {
            override fun onMessageId(mMessage: String) {
                super.onMessageId(mMessage)
                toast(getString(R.string.clear_chat_successfully))
                getData()
            }

            override fun onCancelled(mMessage: String) {
                super.onCancelled(mMessage)
            }
        }).sendChatClearMessage(mRoomId.toString(), isGroup, mFriendUser?.id.toString())
    }

    /**
     * Shows at most one dialog: the ask-again dialog for a plain denial, otherwise the settings
     * dialog for a permanent one.
     */
    private inner class WorkThreadInitedDeclined : (PermissionResult) -> Unit {
        override fun invoke(result: PermissionResult) {
            val message: String
            if (result.hasDenied()) {
                message = getString(R.string.please_accept_our_permission)
                val dialog = CustomDialog(this@ChatActivity, PermissionDeniedDialogListener(result))
                dialog.show("Example App", message)
            } else if (result.hasForeverDenied()) {
                message = getString(R.string.please_accept_our_permission_from_app_setting)
                val dialog =
                    CustomDialog(this@ChatActivity, PermissionForeverDeniedDialogListener(result))
                dialog.show(message)
            }
        }



    }

    /**
     * Unlike WorkThreadInitedDeclined, both dialogs can appear when the result has plain and
     * permanent denials.
     */
    private inner class DeInitDeclined : (PermissionResult) -> Unit {
        override fun invoke(result: PermissionResult) {
            if (result.hasDenied()) {
                val message = getString(R.string.please_accept_our_permission)
                val dialog = CustomDialog(this@ChatActivity, PermissionDeniedDialogListener(result))
                dialog.show("Example App", message)
            }
            if (result.hasForeverDenied()) {
                val message: String = getString(R.string.please_accept_our_permission_from_app_setting)
                val dialog = CustomDialog(this@ChatActivity, PermissionForeverDeniedDialogListener(result))
                dialog.show(message)
            }
        }


    }

    /**
     * The dialog's OK repeats the same permission request.
     */
    private class PermissionDeniedDialogListener(private val result: PermissionResult) :
        CustomDialog.DialogListener() {
        override fun okClick() {
            super.okClick()
            result.askAgain()
        }
    }

    /**
     * The dialog's OK opens the app's system settings so permanently denied permissions can be
     * granted there.
     */
    private class PermissionForeverDeniedDialogListener(private val result: PermissionResult) :
        CustomDialog.DialogListener() {
        override fun okClick() {
            super.okClick()
            result.goToSettings()
        }
    }

    /**
     * Left empty because the views and listeners are set up in onCreate.
     */
    override fun initUIandEvent() {
    }

}
