/*
 * Holds one replied-to chat message as a model that Firebase Realtime Database maps to and from,
 * and that Android can pass between components as a Parcel. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order. The alert, seen and delete
 * fields are not carried, so a parcelled copy has them at their defaults. Assigning chatIsMine
 * recomputes chatItemType from type, so type has to be set first.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.alnobex.utility.Constants
import com.google.firebase.database.Exclude

class FireMessageReply() : Parcelable {
    var id: String? = null
    var message: String? = null
    var senderId: String? = null

    @get:Exclude
    var roomId: String? = null
    var alert: FireAlert? = null

    @get:Exclude
    var isGroup: Boolean = false
    var time: Long? = null
    var type: Int? = null
    var fileUrl: String? = null
    var fileName: String? = null
    var location: LocationModel? = null
    var contact: ContactModel? = null
    var deleteForEveryone: Boolean? = null

    /**
     * Both maps start empty rather than null, and neither one is written to or read from the
     * parcel.
     */
    var seen: HashMap<String, String> = HashMap()
    var delete: HashMap<String, String> = HashMap()

    /**
     * Reads fields in exactly the order writeToParcel writes them. readValue with a safe cast
     * keeps a null time, type or deleteForEveryone as null, while readByte maps 0 to false and any
     * other byte to true for isGroup.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        message = parcel.readString()
        senderId = parcel.readString()
        roomId = parcel.readString()
        isGroup = parcel.readByte() != 0.toByte()
        time = parcel.readValue(Long::class.java.classLoader) as? Long
        type = parcel.readValue(Int::class.java.classLoader) as? Int
        fileUrl = parcel.readString()
        fileName = parcel.readString()
        location = parcel.readParcelable(LocationModel::class.java.classLoader)
        contact = parcel.readParcelable(ContactModel::class.java.classLoader)
        deleteForEveryone = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    /**
     * Every assignment, even of the same value, reruns setChatItemType; assigning null while type
     * is a text, image, video, document, contact or location type throws from the !! in that
     * mapping.
     */
    @get:Exclude
    var chatIsMine: Boolean? = false
        set(value) {
            field = value
            setChatItemType()
        }

    @get:Exclude
    var chatItemType: Int = 0
        private set

    // Picks the chat row layout from the message type and whether the message is the user's own
    private fun setChatItemType() {
        // A null or unrecognised type falls to the else branch and yields an alert row, so type
        // null with chatIsMine true still gives CHAT_TYPE_ALERT.
        when (type) {
            Constants.MESSAGE_TYPE_TEXT -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_TEXT_RIGHT
                else Constants.CHAT_TYPE_TEXT_LEFT
            }
            Constants.MESSAGE_TYPE_IMAGE -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_IMAGE_RIGHT
                else Constants.CHAT_TYPE_IMAGE_LEFT
            }
            Constants.MESSAGE_TYPE_VIDEO -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_VIDEO_RIGHT
                else Constants.CHAT_TYPE_VIDEO_LEFT
            }
            Constants.MESSAGE_TYPE_DOCUMENT -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_DOCUMENT_RIGHT
                else Constants.CHAT_TYPE_DOCUMENT_LEFT
            }
            Constants.MESSAGE_TYPE_CONTACT -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_CONTACT_RIGHT
                else Constants.CHAT_TYPE_CONTACT_LEFT
            }
            Constants.MESSAGE_TYPE_CURRENT_LOCATION -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_LOCATION_CURRENT_RIGHT
                else Constants.CHAT_TYPE_LOCATION_CURRENT_LEFT
            }
            Constants.MESSAGE_TYPE_LIVE_LOCATION -> {
                chatItemType = if (chatIsMine!!) Constants.CHAT_TYPE_LOCATION_LIVE_RIGHT
                else Constants.CHAT_TYPE_LOCATION_LIVE_LEFT
            }
            Constants.MESSAGE_TYPE_ALERT -> {
                chatItemType = Constants.CHAT_TYPE_ALERT
            }
            else -> {
                chatItemType = Constants.CHAT_TYPE_ALERT
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(message)
        parcel.writeString(senderId)
        parcel.writeString(roomId)
        parcel.writeByte(if (isGroup) 1 else 0)
        parcel.writeValue(time)
        parcel.writeValue(type)
        parcel.writeString(fileUrl)
        parcel.writeString(fileName)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(contact, flags)
        parcel.writeValue(deleteForEveryone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireMessageReply> {
        override fun createFromParcel(parcel: Parcel): FireMessageReply {
            return FireMessageReply(parcel)
        }

        override fun newArray(size: Int): Array<FireMessageReply?> {
            return arrayOfNulls(size)
        }
    }
}
