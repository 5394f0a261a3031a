/*
 * Represents one chat message, both as stored in the Firebase database and as passed between
 * Android components through a Parcel. Fields marked Exclude on their getter stay out of the
 * database, but most of them still travel in the parcel, which reads values back in the exact
 * order that writeToParcel writes them. Setting chatIsMine derives chatItemType, the list view
 * type, from type and the sender side. Location, contact and reply are nested Parcelable models,
 * and equality rests on id alone.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.alnobex.utility.Constants
import com.google.firebase.database.Exclude

class FireMessage() : Parcelable {
    var id: String? = null
    var message: String? = null
    var senderId: String? = null
    var receiverId: String? = null

    //excluded from the database
    @get:Exclude
    var roomId: String? = null

    //excluded from the database
    @get:Exclude
    var isGroup = false

    var alert: FireAlert? = null

    /**
     * This body runs after every property initializer, including those declared below it, so the
     * values read here are kept. chatIsMine is not read from the parcel, so chatItemType stays 0
     * until chatIsMine is set.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        message = parcel.readString()
        senderId = parcel.readString()
        receiverId = parcel.readString()
        roomId = parcel.readString()
        isGroup = parcel.readByte() != 0.toByte()
        isForUpload = parcel.readByte() != 0.toByte()
        isPath = parcel.readByte() != 0.toByte()
        time = parcel.readValue(Long::class.java.classLoader) as? Long
        type = parcel.readValue(Int::class.java.classLoader) as? Int
        fileUrl = parcel.readString()
        recorded_time = parcel.readString()
        fileName = parcel.readString()
        location = parcel.readParcelable<LocationModel>(LocationModel::class.java.classLoader)
        contact = parcel.readParcelable<ContactModel>(ContactModel::class.java.classLoader)
        reply = parcel.readParcelable<FireMessageReply>(FireMessageReply::class.java.classLoader)
        deleteForEveryone = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        blink = parcel.readByte() != 0.toByte()
    }

    /**
     * seen and delete map string keys to string values and are left out of the parcel, so an
     * unparceled message has both maps empty.
     */
    var seen = HashMap<String, String>()
    var delete = HashMap<String, String>()

    /**
     * This value is only written through the chatIsMine setter, so assign type first. Changing
     * type later leaves this value unchanged until chatIsMine is set again.
     */
    @get:Exclude
    var chatItemType: Int = 0
        private set

    @get:Exclude
    var chatIsMine: Boolean? = false
        set(value) {
            field = value
            setChatItemType()
        }

    // Picks the chat list view type from the message type and the sender side
    private fun setChatItemType() {
        // For example, MESSAGE_TYPE_IMAGE with chatIsMine true gives CHAT_TYPE_IMAGE_RIGHT. A null
        // chatIsMine throws for the nine listed types, while any other type, null included, gives
        // CHAT_TYPE_ALERT without reading chatIsMine.
        chatItemType = when (type) {
            Constants.MESSAGE_TYPE_TEXT -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_TEXT_RIGHT
                } else Constants.CHAT_TYPE_TEXT_LEFT
            }
            Constants.MESSAGE_TYPE_IMAGE -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_IMAGE_RIGHT
                } else Constants.CHAT_TYPE_IMAGE_LEFT
            }
            Constants.MESSAGE_TYPE_AUDIO -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_AUDIO_RIGHT
                } else Constants.CHAT_TYPE_AUDIO_LEFT
            }
            Constants.MESSAGE_TYPE_VIDEO -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_VIDEO_RIGHT
                } else Constants.CHAT_TYPE_VIDEO_LEFT
            }
            Constants.MESSAGE_TYPE_DOCUMENT -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_DOCUMENT_RIGHT
                } else Constants.CHAT_TYPE_DOCUMENT_LEFT
            }
            Constants.MESSAGE_TYPE_CONTACT -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_CONTACT_RIGHT
                } else Constants.CHAT_TYPE_CONTACT_LEFT
            }
            Constants.MESSAGE_TYPE_CURRENT_LOCATION -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_LOCATION_CURRENT_RIGHT
                } else Constants.CHAT_TYPE_LOCATION_CURRENT_LEFT
            }
            Constants.MESSAGE_TYPE_LIVE_LOCATION -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_LOCATION_LIVE_RIGHT
                } else Constants.CHAT_TYPE_LOCATION_LIVE_LEFT
            }
            Constants.MESSAGE_TYPE_REPLY -> {
                if (chatIsMine!!) {
                    Constants.CHAT_TYPE_REPLY_RIGHT
                } else Constants.CHAT_TYPE_REPLY_LEFT
            }
            else -> Constants.CHAT_TYPE_ALERT
        }
    }

    var time: Long? = null
    var type: Int? = null
    var fileUrl: String? = null

    //excluded from the database
    @get:Exclude
    var isForUpload = false

    //excluded from the database
    @get:Exclude
    var isPath = false
    var recorded_time: String? = null

    var fileName: String? = null

    var location: LocationModel? = null

    /**
     * The live location's running flag. It lives on the location, so it is excluded here and not
     * stored twice.
     */
    @get:Exclude
    var isRunning: Boolean?
        get() = location?.isRunning
        set(value) {
            // With no location the set does nothing, and the getter returns null.
            location?.isRunning = value
        }

    var contact: ContactModel? = null

    // Reply
    var reply: FireMessageReply? = null

    //Remove from chat
    var deleteForEveryone: Boolean? = null

    /**
     * Kept out of the database but carried as the last byte of the parcel.
     */
    @get:Exclude
    var blink: Boolean = false

    /**
     * Matches on id only, so a copy with other fields changed still equals the original, and two
     * messages with null ids are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is FireMessage) {
            return other.id == id
        }
        return false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(message)
        parcel.writeString(senderId)
        parcel.writeString(receiverId)
        parcel.writeString(roomId)
        parcel.writeByte(if (isGroup) 1 else 0)
        parcel.writeByte(if (isForUpload) 1 else 0)
        parcel.writeByte(if (isPath) 1 else 0)
        parcel.writeValue(time)
        parcel.writeValue(type)
        parcel.writeString(fileUrl)
        parcel.writeString(recorded_time)
        parcel.writeString(fileName)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(contact, flags)
        parcel.writeParcelable(reply, flags)
        // writeValue and readValue keep a null deleteForEveryone distinct from false.
        parcel.writeValue(deleteForEveryone)
        parcel.writeByte(if (blink) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireMessage> {
        override fun createFromParcel(parcel: Parcel): FireMessage {
            return FireMessage(parcel)
        }

        override fun newArray(size: Int): Array<FireMessage?> {
            return arrayOfNulls(size)
        }
    }


}
