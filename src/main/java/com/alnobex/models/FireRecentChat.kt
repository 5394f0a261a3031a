/*
 * Holds one entry of a recent-chats list that Firebase maps and Android parcels. It pairs stored
 * ids and message text with the message, user and group objects plus list-only UI state. Fields
 * marked @get:Exclude stay out of Firebase writes but are still parcelled, so the selection flag,
 * new-chat flag, title and count survive being passed between components.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.database.Exclude

class FireRecentChat() : Parcelable {

    var id: String? = null
    var chat_id: String? = null
    var group_id: String? = null

    var create_at: Long? = null

    var user_id: String? = null
    var first_message: String? = null
    var last_message: String? = null

    var mFireMessage: FireMessage? = null
    var mUser: FireUser? = null
    var mGroup: FireGroup? = null

    @get:Exclude
    var mCount: Int = 0

    /**
     * Kotlin runs all property initializers, including those declared further down, before this
     * body. The parcelled isSelected, isNewChat, mTitle and mCount values are therefore not reset
     * to their defaults. The read order here must match writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        chat_id = parcel.readString()
        group_id = parcel.readString()
        create_at = parcel.readValue(Long::class.java.classLoader) as? Long
        user_id = parcel.readString()
        first_message = parcel.readString()
        last_message = parcel.readString()
        mFireMessage = parcel.readParcelable(FireMessage::class.java.classLoader)
        mUser = parcel.readParcelable(FireUser::class.java.classLoader)
        mGroup = parcel.readParcelable(FireGroup::class.java.classLoader)
        isSelected = parcel.readByte() != 0.toByte()
        isNewChat = parcel.readByte() != 0.toByte()
        mTitle = parcel.readString()
        mCount = parcel.readInt()
    }

    @get:Exclude
    var isSelected = false

    @get:Exclude
    var isNewChat = false

    @get:Exclude
    var mTitle: String? = null

    /**
     * Two entries are equal when their id values match, whatever else differs, and two entries
     * that both have a null id also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is FireRecentChat) {
            other.id == id
        } else false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(chat_id)
        parcel.writeString(group_id)
        parcel.writeValue(create_at)
        parcel.writeString(user_id)
        parcel.writeString(first_message)
        parcel.writeString(last_message)
        parcel.writeParcelable(mFireMessage, flags)
        parcel.writeParcelable(mUser, flags)
        parcel.writeParcelable(mGroup, flags)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeByte(if (isNewChat) 1 else 0)
        parcel.writeString(mTitle)
        parcel.writeInt(mCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireRecentChat> {
        override fun createFromParcel(parcel: Parcel): FireRecentChat {
            return FireRecentChat(parcel)
        }

        override fun newArray(size: Int): Array<FireRecentChat?> {
            return arrayOfNulls(size)
        }
    }
}
