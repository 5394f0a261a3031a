package com.alnobex.openlive.activities.rtc

import io.agora.rtc.IRtcEngineEventHandler

/**
 * A listener for the application engine's events, registered through MyApplication.
 */
interface EventHandler {

    fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)

    fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?)

    fun onUserJoined(uid: Int, elapsed: Int)

    fun onUserOffline(uid: Int, reason: Int)
}
