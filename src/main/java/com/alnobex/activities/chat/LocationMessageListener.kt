/*
 * Reacts to the result of sending a location message. Once the message id arrives, it stores the
 * id, the location's end time, the chat type and the room id through LocationRequestHelper using
 * the activity's context. On cancellation it shows the given reason as a toast.
 */
package com.alnobex.activities.chat

import com.alnobex.locationUpdates.LocationRequestHelper
import com.alnobex.models.FireMessage
import com.alnobex.models.LocationModel
import com.alnobex.utility.Constants
import com.alnobex.utility.FireListener

open class LocationMessageListener(
    private val mFireMessage: FireMessage,
    private val activity: ChatActivity,
    private val mLocationModel: LocationModel
) : FireListener() {
    override fun onMessageId(mMessage: String) {
        super.onMessageId(mMessage)
        LocationRequestHelper.setMessageId(
            activity.mContext,
            mMessage
        )
        // A message with no location or no end time throws NullPointerException here, before the
        // chat type and room id are stored.
        LocationRequestHelper.setEndTime(
            activity.mContext
            , mFireMessage.location?.endTime ?: throw NullPointerException())
        // Group chats are recorded as FIRE_MSG_GROUP and all others as FIRE_MSG_PRIVATE.
        LocationRequestHelper.setChatType(
            activity.mContext,
            if (activity.isGroup) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        )
        LocationRequestHelper.setChatId(
            activity.mContext,
            activity.mRoomId.toString()
        )
        LocationRequestHelper.setEndTime(
            activity.mContext
            , mFireMessage.location?.endTime ?: throw NullPointerException())
    }

    override fun onCancelled(mMessage: String) {
        super.onCancelled(mMessage)
        activity.toast(mMessage)
    }
}
