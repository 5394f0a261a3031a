package com.alnobex.activities.videoCall.openlive.model

import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Receives the worker engine's callbacks and passes each one on to every registered screen.
 * Registering a screen twice keeps one entry, so it is called once per event.
 */
class MyEngineEventHandler {

    private val mHandlers = CopyOnWriteArraySet<AGEventHandler>()

    fun addEventHandler(handler: AGEventHandler) {
        mHandlers.add(handler)
    }

    fun removeEventHandler(handler: AGEventHandler) {
        mHandlers.remove(handler)
    }

    val mRtcEventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            for (handler in mHandlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed)
            }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            for (handler in mHandlers) {
                handler.onUserJoined(uid, elapsed)
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            val reasonText = if (reason == USER_OFFLINE_QUIT) "quit" else "dropped"
            for (handler in mHandlers) {
                handler.onUserOffline(uid, reason)
                handler.onExtraCallback(EVENT_TYPE_ON_USER_LEFT, uid, reasonText)
            }
        }

        override fun onAudioRouteChanged(routing: Int) {
            for (handler in mHandlers) {
                handler.onExtraCallback(EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED, routing)
            }
        }
    }

    companion object {
        private const val USER_OFFLINE_QUIT = 0

        /** Values: the peer's uid (Int) and how it left, "quit" or "dropped" (String). */
        const val EVENT_TYPE_ON_USER_LEFT = 9

        /** Value: the audio route now in use (Int); 3 is the loudspeaker. */
        const val EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED = 18
    }
}
