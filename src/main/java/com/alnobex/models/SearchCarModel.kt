/*
 * Collects car search filters as nullable strings and carries them between Android components as a
 * Parcel. The parcel constructor reads ten strings in the same order writeToParcel writes them, so
 * a field added or moved in one must change identically in the other.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class SearchCarModel : Parcelable {
    /**
     * Transient, so Gson skips it by default; it is also never parceled, so a copy rebuilt from a
     * parcel starts at false.
     */
    @Transient
    var isPriceCheck = false
    /**
     * Not written to the parcel, so a copy built from one has type null.
     */
    var type: ArrayList<String>? = null
    var city:String? = null
    var from:String? = null
    var to:String? = null
    var body_type:String? = null
    var gear_type:String? = null
    var rent_per_day:String? = null
    var is_driver:String? = null
    var latitude:String? = null
    var longitude:String? = null

    /**
     * Instances from the no-argument constructor start with the string "70". The parcel
     * constructor overwrites it with whatever was written, null included.
     */
    var radius: String? = 70.toString()
    constructor(parcel: Parcel) {
        city = parcel.readString()
        from = parcel.readString()
        to = parcel.readString()
        body_type = parcel.readString()
        gear_type = parcel.readString()
        rent_per_day = parcel.readString()
        is_driver = parcel.readString()
        latitude = parcel.readString()
        longitude = parcel.readString()
        radius = parcel.readString()
    }

    constructor() {}

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(city)
        parcel.writeString(from)
        parcel.writeString(to)
        parcel.writeString(body_type)
        parcel.writeString(gear_type)
        parcel.writeString(rent_per_day)
        parcel.writeString(is_driver)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(radius)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchCarModel> {
        override fun createFromParcel(parcel: Parcel): SearchCarModel {
            return SearchCarModel(parcel)
        }

        override fun newArray(size: Int): Array<SearchCarModel?> {
            return arrayOfNulls(size)
        }
    }

}
