/*
 * Lets several listeners share one engine callback: each override below loops over the registered
 * handlers and passes its arguments through unchanged.
 */
package com.alnobex.openlive.activities.rtc

import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The application engine's callback: passes each event on to every registered [EventHandler].
 */
class AgoraEventHandler : IRtcEngineEventHandler() {

    /**
     * A copy-on-write list lets a handler add or remove itself while an event is being delivered.
     * The loop walks a snapshot and never throws a concurrent-modification error.
     */
    private val mHandlers = CopyOnWriteArrayList<EventHandler>()

    fun addHandler(handler: EventHandler) {
        // addIfAbsent keeps duplicates out, so a handler registered twice still gets each event
        // once.
        mHandlers.addIfAbsent(handler)
    }

    fun removeHandler(handler: EventHandler) {
        mHandlers.remove(handler)
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        for (handler in mHandlers) {
            handler.onJoinChannelSuccess(channel, uid, elapsed)
        }
    }

    override fun onLeaveChannel(stats: RtcStats?) {
        for (handler in mHandlers) {
            handler.onLeaveChannel(stats)
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        for (handler in mHandlers) {
            handler.onUserJoined(uid, elapsed)
        }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        for (handler in mHandlers) {
            handler.onUserOffline(uid, reason)
        }
    }
}
