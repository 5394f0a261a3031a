/*
 * Gson maps each JSON key named in @SerializedName to its field, and a key the response leaves out
 * stays null. For parcelling, the constructor reads the five strings in the order writeToParcel
 * writes them (id, name, nicename, phonecode, iso), so a field added to one method must go in at
 * the same place in the other.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One country of country/list, and the user's country inside a profile.
 */
class CountryModel() : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("nicename")
    var nicename: String? = null

    @SerializedName("phonecode")
    var phonecode: String? = null

    @SerializedName("iso")
    var iso: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        nicename = parcel.readString()
        phonecode = parcel.readString()
        iso = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(nicename)
        parcel.writeString(phonecode)
        parcel.writeString(iso)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountryModel> {
        override fun createFromParcel(parcel: Parcel): CountryModel {
            return CountryModel(parcel)
        }

        override fun newArray(size: Int): Array<CountryModel?> {
            return arrayOfNulls(size)
        }
    }
}
