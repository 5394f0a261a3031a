/*
 * Holds ride search filters and the start and destination points as nullable strings, and moves
 * them between Android components as a Parcel. writeToParcel emits fifteen strings and the parcel
 * constructor reads them back in the same order. A field added or moved in one must change
 * identically in the other, or every later value shifts into the wrong property.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

class SearchRideModel : Parcelable{
    /**
     * Both check flags are transient, so Gson skips them by default. Neither is parceled, so a
     * copy rebuilt from a parcel has both at false.
     */
    @Transient
    var isSeatCheck = false
    @Transient
    var isPriceCheck = false
    var date: String? = null
    var seats: String? = null
    var women_only: String? = null
    var weekly: String? = null
    var confirmation: String? = null
    var order_by: String? = null
    var order: String? = null
    var rent_per_seat: String? = null
    var s_latitude: String? = null
    var s_longitude: String? = null
    var d_latitude: String? = null
    var d_longitude: String? = null
    var s_address: String? = null
    var d_address: String? = null
    var ride_type: String? = null

    constructor(parcel: Parcel) {
        date = parcel.readString()
        seats = parcel.readString()
        women_only = parcel.readString()
        weekly = parcel.readString()
        confirmation = parcel.readString()
        order_by = parcel.readString()
        order = parcel.readString()
        rent_per_seat = parcel.readString()
        s_latitude = parcel.readString()
        s_longitude = parcel.readString()
        d_latitude = parcel.readString()
        d_longitude = parcel.readString()
        s_address = parcel.readString()
        d_address = parcel.readString()
        ride_type = parcel.readString()
    }

    constructor() {}

    /**
     * Null fields are written as null strings and read back as null, so unset filters survive the
     * round trip unchanged.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(date)
        parcel.writeString(seats)
        parcel.writeString(women_only)
        parcel.writeString(weekly)
        parcel.writeString(confirmation)
        parcel.writeString(order_by)
        parcel.writeString(order)
        parcel.writeString(rent_per_seat)
        parcel.writeString(s_latitude)
        parcel.writeString(s_longitude)
        parcel.writeString(d_latitude)
        parcel.writeString(d_longitude)
        parcel.writeString(s_address)
        parcel.writeString(d_address)
        parcel.writeString(ride_type)
    }

    /**
     * Zero means the flattened form holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchRideModel> {
        override fun createFromParcel(parcel: Parcel): SearchRideModel {
            return SearchRideModel(parcel)
        }

        override fun newArray(size: Int): Array<SearchRideModel?> {
            return arrayOfNulls(size)
        }
    }

}
