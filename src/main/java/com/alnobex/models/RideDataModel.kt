/*
 * Holds one ride's dates and seat values, filled from JSON by Gson through the SerializedName
 * keys, and flattens to an Android Parcel so it can pass between components. The parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, or each later
 * value lands in the wrong property.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class RideDataModel : Parcelable {
    @SerializedName("start_date")
    var start_date: String? = null
    @SerializedName("end_date")
    var end_date: String? = null
    @SerializedName("available_seats")
    var available_seats: String? = null
    @SerializedName("seat")
    var seat: String? = null
    var isSeats = 1
    var isCheck = false

    constructor(parcel: Parcel) {
        start_date = parcel.readString()
        end_date = parcel.readString()
        available_seats = parcel.readString()
        seat = parcel.readString()
        // Booleans travel as a single byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        isCheck = parcel.readByte() != 0.toByte()
        isSeats = parcel.readInt()
    }

    constructor() {}

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(start_date)
        parcel.writeString(end_date)
        parcel.writeString(available_seats)
        parcel.writeString(seat)
        // Written after the four strings and before isSeats, the same order the parcel constructor
        // reads them.
        parcel.writeByte((if (isCheck) 1 else 0).toByte())
        parcel.writeInt(isSeats)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RideDataModel> {
        override fun createFromParcel(parcel: Parcel): RideDataModel {
            return RideDataModel(parcel)
        }

        override fun newArray(size: Int): Array<RideDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
