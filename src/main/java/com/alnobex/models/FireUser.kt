/*
 * Carries a chat user between the Realtime Database, which reads and writes it through its public
 * properties, and Android components, which pass it as a Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances from that
 * stream. A new field therefore needs matching steps at the same position in both methods, or
 * every later field is read from the wrong slot.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude

/**
 * A chat user: the /Users/{id} node written at sign-up and kept up to date with presence,
 * typing and blocks, and also an entry of the server's chat-users list (which adds
 * firebase_token).
 */
class FireUser() : Parcelable {

    var id: String? = null
    var server_id: String? = null
    var uid: String? = null
    var firebase_token: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var email: String? = null
    var phone_code: String? = null
    var phone: String? = null
    var gender: String? = null
    var age: String? = null
    var bio: String? = null
    var country_name: String? = null
    var country_iso: String? = null
    var device: String? = null
    var fcm_token: String? = null
    var profile_pic: String? = null
    /**
     * The nullable numbers and flags go through writeValue and readValue, which carry a type tag,
     * so a null comes back as null. A plain writeLong or writeByte could not carry null.
     */
    var create_at: Long? = null
    var online: Boolean? = null
    var last_seen: Long? = null
    /**
     * Id of the room the user is typing in, or null.
     */
    var typing: String? = null
    /**
     * Ids of the users this user has blocked, each stored under its own id.
     */
    var block: HashMap<String, String> = HashMap()
    var deleted: Boolean? = null

    /**
     * Exclude on the getter keeps this flag out of what the database writes. It still travels in
     * parcels, at the end of the stream.
     */
    @get:Exclude
    var isSelected: Boolean = false

    @get:Exclude
    var isAlreadyAdded: Boolean = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        server_id = parcel.readString()
        uid = parcel.readString()
        firebase_token = parcel.readString()
        first_name = parcel.readString()
        last_name = parcel.readString()
        email = parcel.readString()
        phone_code = parcel.readString()
        phone = parcel.readString()
        gender = parcel.readString()
        age = parcel.readString()
        bio = parcel.readString()
        country_name = parcel.readString()
        country_iso = parcel.readString()
        device = parcel.readString()
        fcm_token = parcel.readString()
        profile_pic = parcel.readString()
        create_at = parcel.readValue(Long::class.java.classLoader) as? Long
        online = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        last_seen = parcel.readValue(Long::class.java.classLoader) as? Long
        typing = parcel.readString()
        // readMap fills the existing block map in place instead of replacing it. The cast is only
        // needed because readMap takes a MutableMap of Any.
        @Suppress("UNCHECKED_CAST")
        parcel.readMap(block as MutableMap<Any?, Any?>, String::class.java.classLoader)
        deleted = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // Each Boolean is stored as one byte: writeToParcel writes 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        isSelected = parcel.readByte() != 0.toByte()
        isAlreadyAdded = parcel.readByte() != 0.toByte()
    }

    /**
     * This order must mirror the Parcel constructor, field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(server_id)
        parcel.writeString(uid)
        parcel.writeString(firebase_token)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(email)
        parcel.writeString(phone_code)
        parcel.writeString(phone)
        parcel.writeString(gender)
        parcel.writeString(age)
        parcel.writeString(bio)
        parcel.writeString(country_name)
        parcel.writeString(country_iso)
        parcel.writeString(device)
        parcel.writeString(fcm_token)
        parcel.writeString(profile_pic)
        parcel.writeValue(create_at)
        parcel.writeValue(online)
        parcel.writeValue(last_seen)
        parcel.writeString(typing)
        parcel.writeMap(block as Map<*, *>)
        parcel.writeValue(deleted)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeByte(if (isAlreadyAdded) 1 else 0)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireUser> {
        override fun createFromParcel(parcel: Parcel): FireUser {
            return FireUser(parcel)
        }

        override fun newArray(size: Int): Array<FireUser?> {
            return arrayOfNulls(size)
        }
    }
}
