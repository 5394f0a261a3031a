package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A picked place (address and coordinates), a ride's stop-over (location), or a location shared
 * in a chat. A live share also carries isRunning, endTime and, once updates arrive, time, chatId
 * and isGroup; a one-off location leaves isRunning null. In the database isRunning, isGroup and
 * isLive are stored as running, group and live.
 */
class LocationModel() : Parcelable {

    var address: String? = null
    var location: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var message: String? = null
    var isLive: Boolean = false
    var isRunning: Boolean? = null
    var endTime: Long? = null
    var time: Long? = null
    var chatId: String? = null
    var isGroup: Boolean? = null

    constructor(parcel: Parcel) : this() {
        address = parcel.readString()
        location = parcel.readString()
        latitude = parcel.readValue(Double::class.java.classLoader) as? Double
        longitude = parcel.readValue(Double::class.java.classLoader) as? Double
        message = parcel.readString()
        isLive = parcel.readByte() != 0.toByte()
        isRunning = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        endTime = parcel.readValue(Long::class.java.classLoader) as? Long
        time = parcel.readValue(Long::class.java.classLoader) as? Long
        chatId = parcel.readString()
        isGroup = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(location)
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeString(message)
        parcel.writeByte(if (isLive) 1 else 0)
        parcel.writeValue(isRunning)
        parcel.writeValue(endTime)
        parcel.writeValue(time)
        parcel.writeString(chatId)
        parcel.writeValue(isGroup)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocationModel> {
        override fun createFromParcel(parcel: Parcel): LocationModel {
            return LocationModel(parcel)
        }

        override fun newArray(size: Int): Array<LocationModel?> {
            return arrayOfNulls(size)
        }
    }
}
