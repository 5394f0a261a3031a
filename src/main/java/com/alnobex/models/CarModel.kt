/*
 * Gson fills the fields from the keys in @SerializedName, leaving a missing key null and media
 * empty; the Parcel constructor reads the six strings and then the images in the order
 * writeToParcel writes them, so both methods must change together.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The user's own car (cardetails), also shown in a ride offer as car_details.
 */
class CarModel() : Parcelable {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("company")
    var company: String? = null

    @SerializedName("model_year")
    var model_year: String? = null

    @SerializedName("color")
    var color: String? = null

    @SerializedName("regitration_number")
    var regitration_number: String? = null

    @SerializedName("media")
    var media: ArrayList<ImageModel> = ArrayList()

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        type = parcel.readString()
        company = parcel.readString()
        model_year = parcel.readString()
        color = parcel.readString()
        regitration_number = parcel.readString()
        // Each image is rebuilt with ImageModel.CREATOR, and the list ends up holding exactly the
        // images that were written.
        parcel.readTypedList(media, ImageModel.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(company)
        parcel.writeString(model_year)
        parcel.writeString(color)
        parcel.writeString(regitration_number)
        // Writes the image count and then each image, the form readTypedList expects.
        parcel.writeTypedList(media)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CarModel> {
        override fun createFromParcel(parcel: Parcel): CarModel {
            return CarModel(parcel)
        }

        override fun newArray(size: Int): Array<CarModel?> {
            return arrayOfNulls(size)
        }
    }
}
