package com.alnobex.utility

import com.alnobex.models.FireGroup
import com.alnobex.models.FireMessage
import com.alnobex.models.FireRecentChat
import com.alnobex.models.FireUser

/**
 * Results of FireHelper. Every method does nothing here, so a screen overrides only the ones it
 * waits for.
 */
open class FireListener {

    open fun getUser(mFireUser: FireUser?) {}

    open fun getGroup(mFireGroup: FireGroup?) {}

    /**
     * Called once per user under the users node, with the number of users in that node.
     */
    open fun getAllUser(mFireUser: FireUser?, mCount: Int) {}

    open fun getFireGroup(mFireGroup: FireGroup) {}

    open fun getRecentCount(mCount: Int?) {}

    open fun getRecentChat(mRecentChat: FireRecentChat?) {}

    open fun getRoomMessage(mMessage: FireMessage) {}

    open fun getUpdatedMessage(mMessage: FireMessage) {}

    open fun onMessageId(mMessage: String) {}

    open fun onSuccess(mMessage: String) {}

    open fun onSuccess(value: Boolean) {}

    open fun onCancelled(mMessage: String) {}
}
