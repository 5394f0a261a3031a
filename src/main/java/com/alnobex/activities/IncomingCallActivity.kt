/*
 * Shows a full-screen ringing screen for an incoming call described by the CallModel in the
 * launching intent, waking the device, disabling the keyguard and playing the default ringtone.
 * initUIandEvent reads the model, stores its room ID in Constants.callingRoomID, fills the caller
 * views and joins a chat channel named after the room so a drop to one member can be seen. The
 * call leaves this screen by answering (hand-off to LiveRoomActivity or VoiceActivity), declining,
 * a 60-second timeout, a matching "end" event on EventBus, or the member count reaching one. The
 * overridden finish() stops the ringtone and timer and clears callingRoomID, while onDestroy
 * releases the wake lock and re-enables the keyguard.
 */
package com.alnobex.activities

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Parcelable
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.alnobex.R
import com.alnobex.activities.videoCall.openlive.ui.BaseActivity
import com.alnobex.activities.videoCall.openlive.ui.LiveRoomActivity
import com.alnobex.activities.videoCall.rtm.ChatManager
import com.alnobex.activities.voiceCall.ui.VoiceActivity
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.CallModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jwang123.flagkit.FlagKit

import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IncomingCallActivity : BaseActivity() {
    /**
     * Assigned only in initUIandEvent when the intent has NOTIFI_MODEL; the listeners, click
     * handlers and onMessageEvent all read it and rely on that having happened.
     */
    lateinit var mCallModel: CallModel
    /**
     * Created and started in onCreate; stopped in onPause, finish and onDestroy, so the ring ends
     * as soon as the screen leaves the foreground.
     */
    private lateinit var mRingtone: Ringtone
    var mChatManager: ChatManager? = null
    private var mRingTimer: CountDownTimer? = null
    /**
     * Kept as fields so onDestroy can undo the wake lock and keyguard lock taken in onCreate.
     */
    private var mWakeLock: PowerManager.WakeLock? = null
    private var mKeyguardLock: KeyguardManager.KeyguardLock? = null
    /**
     * Paired with deInitUIandEvent, which removes the same handler.
     */
    override fun workThreadInited() {
        event()?.addEventHandler(this)
    }
    val TAG = IncomingCallActivity::class.java.name
      /**
       * Without the NOTIFI_MODEL extra no UI, channel or timer is set up and the screen backs out;
       * otherwise the UI is filled before the channel join and the timer start.
       */
      override fun initUIandEvent() {
        mChatManager = MyApplication.mAppInstance.getChatManager()
        if (intent.hasExtra(Constants.NOTIFI_MODEL))
        {
            mCallModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
            Constants.callingRoomID = mCallModel.roomId
            Log.e(TAG,"IncomingCallActivity OnCrate  "+mCallModel.callType)
            Log.e(TAG,"IncomingCallActivity OnCrate  "+mCallModel.callerImage)
            Log.e(TAG,"IncomingCallActivity ROOMID  "+mCallModel.roomId)


            setUI()
            // The channel name is the room ID as a string. Only onMemberCountUpdated acts; the
            // other callbacks only log.
            mChatManager?.createAndJoinChannel(mCallModel.roomId.toString(), object : RtmChannelListener {
                override fun onMemberCountUpdated(i: Int) {
                    Log.e(TAG, "onMemberCountUpdated   :   " + i)

                    // A count of 1 means only one member remains in the room channel. For example,
                    // a drop from 2 to 1 disables the answer button and shows "Call Disconnected",
                    // and 2000 ms later the channel is left and onCallDisconnect closes the
                    // screen.
                    if (i == 1) {
                        // runOnUiThread keeps the view changes on the main thread whatever thread
                        // delivers the callback.
                        runOnUiThread {
                            findViewById<ImageView>(R.id.mReceiveCall).isEnabled = false
                            findViewById<TextViewRobotoLight>(R.id.mCalling).setText("Call Disconnected")
                            // The delay keeps the disconnect label on screen for two seconds
                            // before closing.
                            Handler().postDelayed(
                                {
                                    mChatManager?.leaveChannel(mCallModel.roomId.toString())
                                    onCallDisconnect()
                                }, 2000
                            )
                        }
                    }
                }

                override fun onAttributesUpdated(list: List<RtmChannelAttribute>?) {
                    Log.e(TAG, "onAttributesUpdated   :   " + list?.size)
                }

                override fun onMessageReceived(rtmMessage: RtmMessage?, rtmChannelMember: RtmChannelMember?) {
                    Log.e(TAG, "onMessageReceived   :   " + rtmMessage + "   " + rtmChannelMember)
                }

                override fun onMemberJoined(rtmChannelMember: RtmChannelMember?) {
                    Log.e(TAG, "onMemberJoined   :   " + rtmChannelMember)
                }

                override fun onMemberLeft(rtmChannelMember: RtmChannelMember?) {
                    Log.e(TAG, "onMemberLeft   :   " + rtmChannelMember)
                }
            })

            // Closes the screen after 60000 ms if it is still open. onTick does nothing, so the
            // 1000 ms interval has no effect. finish() also stops the ringtone and this timer.
            mRingTimer = object : CountDownTimer(60000, 1000){
                override fun onTick(millisUntilFinished: Long) {

                }
                override fun onFinish() {
                    mChatManager?.leaveChannel(mCallModel.roomId.toString())
                    finish()
                }
            }.start()
        }
        else
        {
            onBackPressed()
        }
    }

    override fun deInitUIandEvent() {
        event()?.removeEventHandler(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call)
        // addFlags ORs these three flags into the window, so the screen shows over the lock
        // screen, turns the display on and stays on while ringing.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on. acquire() has no
        // timeout, so the lock stays held until onDestroy; an exception here is swallowed and the
        // screen still opens.
        val levels= PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
        var wakeLock = powerManager.newWakeLock(levels, "CHAT:")
        mWakeLock = wakeLock
        try {
            wakeLock.acquire()
        }
        catch (e : Exception){}
        val manager = applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val kl: KeyguardManager.KeyguardLock = manager.newKeyguardLock("TAG")
        mKeyguardLock = kl
        // Stays disabled for the life of this screen; onDestroy re-enables it.
        kl.disableKeyguard()
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        mRingtone = RingtoneManager.getRingtone(this, ringtoneUri)
        mRingtone.play()
    }
    /**
     * Each optional field fills its view only when non-null, so missing data leaves the layout
     * defaults in place.
     */
    private fun setUI(){
        if (mCallModel.callerName!=null){
            findViewById<TextViewRobotoRegular>(R.id.mUsername).setText(mCallModel.callerName)
        }
        if (mCallModel.callerImage!=null){
            Glide.with(this)
                .load(mCallModel.callerImage)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(800))
                .into(findViewById<ImageView>(R.id.mProfileIcon))
        }
        if (mCallModel.countryISO!=null){
            // The ISO code is lowercased before the flag lookup. Any lookup exception is swallowed
            // and the flag view keeps its previous image.
            try {
                findViewById<ImageView>(R.id.mFlagIcon).setImageDrawable(FlagKit.drawableWithFlag(this, mCallModel.countryISO.toString().toLowerCase()))

            }
            catch (e : Exception){

            }
        } else {
        // With no country in the model, the fixed code "IN" is looked up instead.
        try {
            findViewById<ImageView>(R.id.mFlagIcon).setImageDrawable(
                FlagKit.drawableWithFlag(
                    this,
                    "IN"
                )
            )
        }
        catch (e :Exception){

        }
        }
        if (mCallModel.callType!=null){
            findViewById<ImageView>(R.id.mCallIcon).setBackgroundResource(
                when(mCallModel.callType){
                    "video" ->{
                        R.drawable.ic_video_orange
                    }
                    "voice"->
                    {
                        R.drawable.ic_voice_orange
                    }
                    else -> {
                        R.drawable.ic_voice_orange
                    }
                })
        }

        // Only "video" and "voice" start a call screen, each passing the whole model on. Any other
        // callType makes a tap do nothing, and the screen keeps ringing until another exit path
        // closes it.
        findViewById<ImageView>(R.id.mReceiveCall).setOnClickListener(
            View.OnClickListener {
                if (mCallModel.callType.equals("video")) {
                    val intent = Intent(
                        this@IncomingCallActivity,
                        LiveRoomActivity::class.java
                    )
                    intent.putExtra(
                        Constants.NOTIFI_MODEL,
                        mCallModel as Parcelable
                    )
                    startActivity(intent)
                    finish()
                } else if (mCallModel.callType.equals("voice")) {
                    // The room ID is stored as the channel name in vSettings() before
                    // VoiceActivity starts.
                    vSettings().mChannelName = mCallModel.roomId
                    val intent = Intent(
                        this@IncomingCallActivity,
                        VoiceActivity::class.java
                    )
                    intent.putExtra(
                        Constants.NOTIFI_MODEL,
                        mCallModel as Parcelable
                    )
                    startActivity(intent)
                    finish()
                }
            }
        )
        // Declining leaves the room channel first, then closes through the overridden finish().
        findViewById<ImageView>(R.id.mEndCall).setOnClickListener(
            View.OnClickListener {
                mChatManager?.leaveChannel(mCallModel.roomId.toString())
                finish()
            }
        )

    }
    /**
     * Asks for up to 10 running tasks. With exactly two reported, TabBarActivity is started before
     * this screen closes; any other count only closes it.
     */
    fun onCallDisconnect(){
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager?
        val taskList = activityManager!!.getRunningTasks(10)
        if (taskList.size == 2) {
            startActivity(Intent(this, TabBarActivity::class.java))
            finish()
        } else {
            finish()
        }
    }
    /**
     * The ringtone is stopped here too, for teardown that does not pass through finish(). The wake
     * lock is released only if held, since acquire() may have failed.
     */
    override fun onDestroy() {
        mRingtone.stop()
        mWakeLock?.let { if (it.isHeld) it.release() }
        mKeyguardLock?.reenableKeyguard()
        super.onDestroy()
    }

    /**
     * Every exit in this class calls this, so stopping the ring and cancelling the timer here
     * covers all of them.
     */
    override fun finish() {
        mRingtone.stop()
        mRingTimer?.cancel()
        // The ringing call is over; an answered one sets it again in its call screen.
        Constants.callingRoomID = null
        super.finish()

    }
    override fun onStart() {
        super.onStart()
        // Registration follows onStart and onStop, so "end" events are delivered only while the
        // screen is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessageEvent(event: CallModel) {
        // An event acts only when its room matches this call and its status is "end"; events for
        // other rooms or statuses are ignored.
        if (event.roomId.equals(mCallModel.roomId) && event.status.equals("end")){
            mChatManager?.leaveChannel(mCallModel.roomId.toString())
            finish()
        }
    }

    /**
     * Waits 400 ms on a background thread, then toggles the calling label's visibility once on the
     * thread that created the handler.
     */
    private fun blink() {
        try {
            val handler = Handler()
            Thread(Runnable {
                try {
                    Thread.sleep(400)
                } catch (e: Exception) {
                }
                handler.post(object : Runnable {
                    override fun run() {

                        if (findViewById<TextViewRobotoLight>(R.id.mCalling).visibility == View.VISIBLE) {
                            findViewById<TextViewRobotoLight>(R.id.mCalling).visibility = View.INVISIBLE
                        } else {
                            findViewById<TextViewRobotoLight>(R.id.mCalling).visibility = View.VISIBLE
                        }
                    }
                })
            }).start()
        }
        catch (e : Exception){

        }
    }
    override fun onPause() {
        // Stops the ring when the screen loses focus, even if the call is still pending.
        mRingtone.stop()
        super.onPause()

    }
    override fun onExtraCallback(type: Int, vararg data: Any?) {}

}
