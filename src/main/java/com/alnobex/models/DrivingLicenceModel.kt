package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The user's driving licence: its images, expiry date and verification state
 * ("0" pending, "1" verified, "2" rejected with a reason, "4" expired).
 */
class DrivingLicenceModel() : Parcelable {

    @SerializedName("image")
    var image: ArrayList<String> = ArrayList()

    @SerializedName("expiry_date")
    var expiry_date: String? = null

    @SerializedName("verified")
    var verified: String? = null

    @SerializedName("reason")
    var reason: String? = null

    /**
     * Set on the screen only: true while the images shown are the ones already on the server.
     */
    var isOld: Boolean? = null

    constructor(parcel: Parcel) : this() {
        parcel.readStringList(image)
        expiry_date = parcel.readString()
        verified = parcel.readString()
        reason = parcel.readString()
        isOld = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(image)
        parcel.writeString(expiry_date)
        parcel.writeString(verified)
        parcel.writeString(reason)
        parcel.writeValue(isOld)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DrivingLicenceModel> {
        override fun createFromParcel(parcel: Parcel): DrivingLicenceModel {
            return DrivingLicenceModel(parcel)
        }

        override fun newArray(size: Int): Array<DrivingLicenceModel?> {
            return arrayOfNulls(size)
        }
    }
}
