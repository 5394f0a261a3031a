package com.alnobex.activities.videoCall.openlive.model

import io.agora.rtc.IRtcEngineEventHandler

/**
 * RTC events as the call screens receive them from [MyEngineEventHandler]. onExtraCallback carries
 * the events that have no method of their own: a type code and its values.
 */
interface AGEventHandler {

    fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int)

    fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)

    fun onUserOffline(uid: Int, reason: Int)

    fun onUserJoined(uid: Int, elapsed: Int)

    fun onLastmileQuality(quality: Int)

    fun onLastmileProbeResult(result: IRtcEngineEventHandler.LastmileProbeResult?)

    fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?)

    fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?)

    fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int)

    fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats?)

    fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?)

    fun onExtraCallback(type: Int, vararg data: Any?)
}
