/*
 * Describes a chat group and its members, keyed by string, and lets a group be passed between
 * Android components as a Parcelable.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

class FireGroup() : Parcelable {

    var id: String? = null
    var creator_id: String? = null
    var create_at: Long? = null
    var group_name: String? = null
    var group_description: String? = null
    var group_image: String? = null

    /**
     * This map is not written to the parcel, so a group rebuilt by CREATOR starts with an empty
     * map.
     */
    var members: HashMap<String, FireGroupMember> = HashMap()

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        creator_id = parcel.readString()
        // Reads must follow the order that writeToParcel writes in; readValue brings a null time
        // back as null, and the safe cast gives null for anything that is not a Long.
        create_at = parcel.readValue(Long::class.java.classLoader) as? Long
        group_name = parcel.readString()
        group_description = parcel.readString()
        group_image = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(creator_id)
        parcel.writeValue(create_at)
        parcel.writeString(group_name)
        parcel.writeString(group_description)
        parcel.writeString(group_image)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireGroup> {
        override fun createFromParcel(parcel: Parcel): FireGroup {
            return FireGroup(parcel)
        }

        override fun newArray(size: Int): Array<FireGroup?> {
            return arrayOfNulls(size)
        }
    }


}
