package com.alnobex.activities.videoCall.openlive.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alnobex.R
import io.agora.rtc.RtcEngine

/**
 * Owns the RTC engine the call screens use. Joining and leaving are posted to this thread's
 * looper, so they may be called from any thread; the engine reports to [MyEngineEventHandler].
 */
class WorkerThread(private val mContext: Context) : Thread("WorkerThread") {

    private val TAG = WorkerThread::class.java.simpleName

    private var mWorkerHandler: Handler? = null

    @Volatile
    private var mReady = false

    private var mRtcEngine: RtcEngine? = null
    private val mEngineConfig = EngineConfig()
    private val mEngineEventHandler = MyEngineEventHandler()

    override fun run() {
        Looper.prepare()
        mWorkerHandler = Handler(Looper.myLooper()!!)
        try {
            mRtcEngine = RtcEngine.create(
                mContext,
                mContext.getString(R.string.private_app_id),
                mEngineEventHandler.mRtcEventHandler
            )
        } catch (e: Exception) {
            // Without an engine rtcEngine() is null and join/leave do nothing.
            Log.e(TAG, Log.getStackTraceString(e))
        }
        mReady = true
        Looper.loop()
    }

    /** Blocks the caller until run() has set up the looper and the engine. */
    fun waitForReady() {
        while (!mReady) {
            try {
                sleep(20)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    fun joinChannel(channel: String, uid: Int) {
        // The config is updated at once so the caller reads back the channel it asked for.
        mEngineConfig.mChannel = channel
        mEngineConfig.mUid = uid
        mWorkerHandler?.post { mRtcEngine?.joinChannel(null, channel, "", uid) }
    }

    /** The engine is in one channel at a time, so it leaves whichever it is in. */
    fun leaveChannel(channel: String?) {
        mEngineConfig.mChannel = null
        mWorkerHandler?.post { mRtcEngine?.leaveChannel() }
    }

    /** Leaves any channel and ends the looper, so run() returns and join() can wait for it. */
    fun exit() {
        mReady = false
        mWorkerHandler?.post {
            mRtcEngine?.leaveChannel()
            Looper.myLooper()?.quit()
        }
    }

    fun eventHandler(): MyEngineEventHandler {
        return mEngineEventHandler
    }

    fun engineConfig(): EngineConfig {
        return mEngineConfig
    }

    fun rtcEngine(): RtcEngine? {
        return mRtcEngine
    }
}
