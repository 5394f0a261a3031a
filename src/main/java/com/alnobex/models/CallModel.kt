/*
 * Parcelling must stay in step: the Parcel constructor reads nine nullable strings, two flag
 * bytes, the recent chat and the token list in the order writeToParcel writes them, so a field
 * added or moved in one method must change the same way in the other, or every later value lands
 * in the wrong field.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One voice or video call: sent to calling-to as the push for the callee, handed to the call
 * screens as an Intent extra, and posted on the EventBus when the caller ends it.
 */
class CallModel() : Parcelable {

    var friendId: String? = null
    var callerName: String? = null
    var callerImage: String? = null
    var countryISO: String? = null
    var roomId: String? = null
    var status: String? = null
    var time: String? = null
    var device: String? = null
    /**
     * "video" or "voice".
     */
    var callType: String? = null
    var isIncoming: Boolean = false
    var isGroup: Boolean = false
    var mRecentChat: FireRecentChat? = null
    /**
     * FCM tokens of the users to ring.
     */
    var users: ArrayList<String> = ArrayList()

    constructor(parcel: Parcel) : this() {
        friendId = parcel.readString()
        callerName = parcel.readString()
        callerImage = parcel.readString()
        countryISO = parcel.readString()
        roomId = parcel.readString()
        status = parcel.readString()
        time = parcel.readString()
        device = parcel.readString()
        callType = parcel.readString()
        // Each flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        isIncoming = parcel.readByte() != 0.toByte()
        isGroup = parcel.readByte() != 0.toByte()
        // FireRecentChat's class loader lets its own CREATOR be found; a chat written as null
        // reads back as null.
        mRecentChat = parcel.readParcelable(FireRecentChat::class.java.classLoader)
        // The tokens are read into the list that the no-argument constructor has just created
        // empty.
        parcel.readStringList(users)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(friendId)
        parcel.writeString(callerName)
        parcel.writeString(callerImage)
        parcel.writeString(countryISO)
        parcel.writeString(roomId)
        parcel.writeString(status)
        parcel.writeString(time)
        parcel.writeString(device)
        parcel.writeString(callType)
        parcel.writeByte(if (isIncoming) 1 else 0)
        parcel.writeByte(if (isGroup) 1 else 0)
        parcel.writeParcelable(mRecentChat, flags)
        parcel.writeStringList(users)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR when a CallModel is rebuilt from an Intent
     * extra.
     */
    companion object CREATOR : Parcelable.Creator<CallModel> {
        override fun createFromParcel(parcel: Parcel): CallModel {
            return CallModel(parcel)
        }

        override fun newArray(size: Int): Array<CallModel?> {
            return arrayOfNulls(size)
        }
    }
}
