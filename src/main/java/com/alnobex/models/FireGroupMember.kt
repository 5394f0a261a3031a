/*
 * Represents one group member and carries it through a Parcel, while the attached user is kept out
 * of database writes.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.Exclude

class FireGroupMember() : Parcelable {

    var user_id: String? = null
    var group_admin: Boolean = false
    var status: Int? = null
    var join_time: Long? = null
    /**
     * Exclude on the getter keeps the Firebase database mapper from storing this user, while the
     * parcel still carries it.
     */
    @get:Exclude
    var mFireUser: FireUser? = null

    constructor(parcel: Parcel) : this() {
        user_id = parcel.readString()
        group_admin = parcel.readByte() != 0.toByte()
        status = parcel.readValue(Int::class.java.classLoader) as? Int
        join_time = parcel.readValue(Long::class.java.classLoader) as? Long
        mFireUser = parcel.readParcelable(FireUser::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id)
        // Stored as one byte, 1 for admin and 0 otherwise, to match the != 0 check in the
        // constructor.
        parcel.writeByte(if (group_admin) 1 else 0)
        parcel.writeValue(status)
        parcel.writeValue(join_time)
        parcel.writeParcelable(mFireUser, flags)
    }

    /**
     * Two members are equal when their user_id matches, so list lookups find a member whatever its
     * admin flag, status or attached user.
     */
    override fun equals(other: Any?): Boolean {
        if (other is FireGroupMember)
            return other.user_id == user_id
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireGroupMember> {
        override fun createFromParcel(parcel: Parcel): FireGroupMember {
            return FireGroupMember(parcel)
        }

        override fun newArray(size: Int): Array<FireGroupMember?> {
            return arrayOfNulls(size)
        }
    }
}
