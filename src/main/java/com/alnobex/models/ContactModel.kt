/*
 * Both fields travel as nullable strings, name first and then number; the Parcel constructor must
 * read them in the order writeToParcel writes them, or the two values swap.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A phone contact shared in a chat message.
 */
class ContactModel() : Parcelable {

    var name: String? = null
    var number: String? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        number = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(number)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR when a ContactModel is rebuilt from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ContactModel> {
        override fun createFromParcel(parcel: Parcel): ContactModel {
            return ContactModel(parcel)
        }

        override fun newArray(size: Int): Array<ContactModel?> {
            return arrayOfNulls(size)
        }
    }
}
