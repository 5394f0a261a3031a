/*
 * Holds one image's id and URL and carries it between components as a Parcel. writeToParcel writes
 * id first and then full_url, the Parcel constructor reads them back in that same order, and
 * CREATOR builds instances from the stream. A picked local image travels with a null id.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One stored image (server id and URL) of a car. A picked local image has only full_url.
 */
class ImageModel() : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("full_url")
    var full_url: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        full_url = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(full_url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageModel> {
        override fun createFromParcel(parcel: Parcel): ImageModel {
            return ImageModel(parcel)
        }

        override fun newArray(size: Int): Array<ImageModel?> {
            return arrayOfNulls(size)
        }
    }
}
