package com.alnobex.activities.videoCall.openlive.ui

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.videoCall.rtm.ChatManager
import com.alnobex.models.CallModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmMessage

/**
 * Video call screen. It joins the RTC channel named by the call's room id; outgoing calls also
 * join an RTM channel of the same name for ringback, busy and hang-up signals and keep a call log
 * (call type "2").
 */
class LiveRoomActivity : BaseActivity() {

    private val TAG = LiveRoomActivity::class.java.name

    private var mCallModel = CallModel()
    private var mChannelName: String? = null

    private var mCallLogId = ""
    private var isCallStart = false
    private var isConnected = false
    private var mCallLogPresenter: UserPresenter? = null

    private var mChatManager: ChatManager? = null
    @Volatile
    private var mCallReceivedUsers = 0

    private var mOutGoingRingtone: MediaPlayer? = null
    private var mCallTimer: CountDownTimer? = null

    private lateinit var mCalling: TextView
    private val mHandler = Handler(Looper.getMainLooper())
    private var mSeconds = 0
    // The renderer views handed to the engine, and the uids of the other sides they show.
    private val mVideoViews = ArrayList<View>()
    private val mRemoteUids = ArrayList<Int>()

    // Shows the call's length as mm:ss, once a second.
    private val mDurationTicker = object : Runnable {
        override fun run() {
            mSeconds++
            mCalling.text = String.format("%02d:%02d", mSeconds / 60, mSeconds % 60)
            mHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_live_room)
        mCalling = findViewById(R.id.mCalling)
    }

    override fun workThreadInited() {
        event()?.addEventHandler(this)
    }

    override fun initUIandEvent() {
        event()?.addEventHandler(this)

        Constants.isVideoCall = true
        mChatManager = MyApplication.mAppInstance.getChatManager()

        // The ringback loops and starts only when the callee joins the RTM channel.
        mOutGoingRingtone = MediaPlayer.create(this, R.raw.out_ring)
        mOutGoingRingtone?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mOutGoingRingtone?.isLooping = true

        startTimer()
        val callModel = intent.getParcelableExtra<CallModel>(Constants.NOTIFI_MODEL)
        if (callModel == null) {
            // Without a call model there is nothing to join, so the screen closes.
            onBackPressed()
            return
        }
        mCallModel = callModel
        val channelName = callModel.roomId.toString()
        mChannelName = channelName
        Constants.callingRoomID = channelName

        rtcEngine()?.enableVideo()
        // Video calls play through the loudspeaker.
        rtcEngine()?.setEnableSpeakerphone(true)
        worker().joinChannel(channelName, config().mUid)
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        val params = findViewById<View>(R.id.bottom_container).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = virtualKeyHeight() + 16
        setUI()

        if (!callModel.isIncoming) {
            setCallLogInit()
            setRtm()
        }
    }

    /**
     * Outgoing calls show the chat's user or group, incoming calls the caller from the
     * notification.
     */
    private fun setUI() {
        val mUserName = findViewById<TextView>(R.id.mUserName)
        val mUserImage = findViewById<ImageView>(R.id.mUserImage)

        val name: String?
        val image: String?
        if (!mCallModel.isIncoming) {
            if (!mCallModel.isGroup) {
                name = mCallModel.mRecentChat?.mUser?.first_name
                image = mCallModel.mRecentChat?.mUser?.profile_pic
            } else {
                name = mCallModel.mRecentChat?.mGroup?.group_name
                image = mCallModel.mRecentChat?.mGroup?.group_image
            }
        } else {
            name = mCallModel.callerName
            image = mCallModel.callerImage
        }
        if (name != null) {
            mUserName.text = name
        }
        if (image != null) {
            Glide.with(this)
                .load(image)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(800))
                .into(mUserImage)
        }
    }

    private fun setCallLogInit() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {
            override fun onSuccess(message: String) {
                mCallLogId = message
            }

            override fun enableLoadingBar(enable: Boolean) {
            }

            override fun onError(reason: String) {
            }

            override fun onTokenExpired() {
            }
        })
        mCallLogPresenter = presenter
        presenter.initCall(
            MyApplication.mAppInstance.firebaseUserId,
            mCallModel.friendId.toString(), mCallModel.roomId.toString(), mCallModel.roomId.toString(), "2"
        )
    }

    // Only an outgoing call whose log entry was created is started and ended in the log.
    private fun setCallLogStart() {
        if (mCallLogId.isNotEmpty()) {
            isCallStart = true
            mCallLogPresenter?.startCall(mCallLogId)
        }
    }

    private fun setCallLogEnd() {
        if (isCallStart && mCallLogId.isNotEmpty()) {
            isCallStart = false
            mCallLogPresenter?.endCall(mCallLogId)
        }
    }

    private fun setRtm() {
        mChatManager?.createAndJoinChannel(mChannelName.toString(), object : RtmChannelListener {
            override fun onMemberCountUpdated(i: Int) {
                Log.e(TAG, "onMemberCountUpdated   :   $i")
                runOnUiThread {
                    // Back to 1 after the callee joined: the callee declined or hung up.
                    if (i == 1 && mCallReceivedUsers > 0) {
                        finish()
                    }
                }
            }

            override fun onAttributesUpdated(list: List<RtmChannelAttribute>?) {
            }

            override fun onMessageReceived(rtmMessage: RtmMessage?, rtmChannelMember: RtmChannelMember?) {
                if (rtmMessage?.text.equals(getString(R.string.user_busy), true)) {
                    runOnUiThread {
                        mCalling.text = getString(R.string.user_busy)
                        // The busy text stays 2 s before the channel is left and the screen closes.
                        mHandler.postDelayed({
                            mChatManager?.leaveChannel(mCallModel.roomId.toString())
                            finish()
                        }, 2000)
                    }
                }
            }

            override fun onMemberJoined(rtmChannelMember: RtmChannelMember?) {
                Log.e(TAG, "onMemberJoined   :   $rtmChannelMember")
                mCallReceivedUsers += 1
                runOnUiThread {
                    // Only the caller hears ringback, until the callee is in the call.
                    if (!isConnected) {
                        mOutGoingRingtone?.start()
                    }
                }
            }

            override fun onMemberLeft(rtmChannelMember: RtmChannelMember?) {
            }
        })
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        runOnUiThread {
            if (!isFinishing) {
                rtcEngine()?.setupLocalVideo(VideoCanvas(addVideoView(R.id.mLocalVideo), VideoCanvas.RENDER_MODE_HIDDEN, uid))
            }
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        runOnUiThread {
            if (isFinishing) {
                return@runOnUiThread
            }
            isConnected = true
            setCallLogStart()
            // Connecting stops the ringback and the no-answer timeout; the duration clock starts.
            mOutGoingRingtone?.stop()
            mCallTimer?.cancel()
            mRemoteUids.add(uid)
            rtcEngine()?.setupRemoteVideo(VideoCanvas(addVideoView(R.id.mRemoteVideo), VideoCanvas.RENDER_MODE_HIDDEN, uid))
            mHandler.removeCallbacks(mDurationTicker)
            mHandler.postDelayed(mDurationTicker, 1000)
        }
    }

    /** A renderer view at the back of the given video area, which is shown. */
    private fun addVideoView(areaId: Int): View {
        val area = findViewById<FrameLayout>(areaId)
        val view = RtcEngine.CreateRendererView(this)
        area.addView(view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        area.visibility = View.VISIBLE
        mVideoViews.add(view)
        return view
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        runOnUiThread {
            setCallLogEnd()
            finish()
        }
    }

    fun onEndCallClicked(view: View) {
        setCallLogEnd()
        finish()
    }

    // Closes the screen after 60 s unless the other side joins first.
    private fun startTimer() {
        mCallTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                finish()
            }
        }.start()
    }

    override fun deInitUIandEvent() {
        event()?.removeEventHandler(this)
        // However the screen closes, a started call is ended in the log.
        setCallLogEnd()

        mCallTimer?.cancel()
        mHandler.removeCallbacksAndMessages(null)
        mOutGoingRingtone?.release()
        mOutGoingRingtone = null

        // The engine lets go of the renderer views before leaving.
        rtcEngine()?.setupLocalVideo(VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        mRemoteUids.forEach { rtcEngine()?.setupRemoteVideo(VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, it)) }
        mVideoViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        mVideoViews.clear()

        worker().leaveChannel(config().mChannel)
        mChannelName?.let { mChatManager?.leaveChannel(it) }
    }

    override fun onDestroy() {
        Constants.callingRoomID = null
        Constants.isVideoCall = false
        super.onDestroy()
    }
}
