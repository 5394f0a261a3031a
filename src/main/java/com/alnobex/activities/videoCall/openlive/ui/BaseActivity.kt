package com.alnobex.activities.videoCall.openlive.ui

import android.os.Bundle
import android.util.DisplayMetrics
import com.alnobex.activities.videoCall.openlive.model.AGEventHandler
import com.alnobex.activities.videoCall.openlive.model.EngineConfig
import com.alnobex.activities.videoCall.openlive.model.MyEngineEventHandler
import com.alnobex.activities.videoCall.openlive.model.WorkerThread
import com.alnobex.activities.voiceCall.model.CurrentUserSettings
import com.alnobex.utility.MyApplication
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine

/**
 * Base of the screens that use the RTC worker. It makes sure the worker runs, then calls
 * workThreadInited and initUIandEvent once the subclass has set its content view, and
 * deInitUIandEvent when the screen is destroyed. The RTC events have empty bodies here; a screen
 * overrides the ones it needs.
 */
abstract class BaseActivity : com.alnobex.activities.BaseActivity(), AGEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.mAppInstance.initWorkerThread()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        workThreadInited()
        initUIandEvent()
    }

    override fun onDestroy() {
        deInitUIandEvent()
        super.onDestroy()
    }

    protected abstract fun workThreadInited()

    protected abstract fun initUIandEvent()

    protected abstract fun deInitUIandEvent()

    fun worker(): WorkerThread {
        return MyApplication.mAppInstance.getWorkerThread()!!
    }

    fun event(): MyEngineEventHandler? {
        return MyApplication.mAppInstance.getWorkerThread()?.eventHandler()
    }

    fun config(): EngineConfig {
        return worker().engineConfig()
    }

    fun rtcEngine(): RtcEngine? {
        return worker().rtcEngine()
    }

    fun vSettings(): CurrentUserSettings {
        return MyApplication.mAppInstance.getMAudioSettings()
    }

    /** Height of the on-screen navigation keys: the display's full height less the usable one. */
    fun virtualKeyHeight(): Int {
        val display = windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        val usableMetrics = DisplayMetrics()
        display.getMetrics(usableMetrics)
        return realMetrics.heightPixels - usableMetrics.heightPixels
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
    }

    override fun onUserOffline(uid: Int, reason: Int) {
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
    }

    override fun onLastmileQuality(quality: Int) {
    }

    override fun onLastmileProbeResult(result: IRtcEngineEventHandler.LastmileProbeResult?) {
    }

    override fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?) {
    }

    override fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
    }

    override fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) {
    }

    override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {
    }

    override fun onExtraCallback(type: Int, vararg data: Any?) {
    }
}
