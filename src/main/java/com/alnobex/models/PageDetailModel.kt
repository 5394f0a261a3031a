/*
 * Carries the paging metadata that comes with a paged list response, mapped from JSON by Gson and
 * passed between components as a Parcelable. All eleven fields are nullable Strings, even page
 * numbers and counts, so a caller must convert current_page, per_page or total before comparing
 * them or doing arithmetic.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PageDetailModel() : Parcelable {

    @SerializedName("current_page")
    var current_page: String? = null

    @SerializedName("first_page_url")
    var first_page_url: String? = null

    @SerializedName("from")
    var from: String? = null

    @SerializedName("last_page")
    var last_page: String? = null

    @SerializedName("last_page_url")
    var last_page_url: String? = null

    @SerializedName("next_page_url")
    var next_page_url: String? = null

    @SerializedName("path")
    var path: String? = null

    @SerializedName("per_page")
    var per_page: String? = null

    @SerializedName("prev_page_url")
    var prev_page_url: String? = null

    @SerializedName("to")
    var to: String? = null

    @SerializedName("total")
    var total: String? = null

    /**
     * Reads the eleven strings in the same order writeToParcel writes them; a field added to one
     * method must go at the same position in the other.
     */
    constructor(parcel: Parcel) : this() {
        current_page = parcel.readString()
        first_page_url = parcel.readString()
        from = parcel.readString()
        last_page = parcel.readString()
        last_page_url = parcel.readString()
        next_page_url = parcel.readString()
        path = parcel.readString()
        per_page = parcel.readString()
        prev_page_url = parcel.readString()
        to = parcel.readString()
        total = parcel.readString()
    }

    /**
     * writeString also accepts null, so an absent value such as a missing page URL comes back as
     * null after the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(current_page)
        parcel.writeString(first_page_url)
        parcel.writeString(from)
        parcel.writeString(last_page)
        parcel.writeString(last_page_url)
        parcel.writeString(next_page_url)
        parcel.writeString(path)
        parcel.writeString(per_page)
        parcel.writeString(prev_page_url)
        parcel.writeString(to)
        parcel.writeString(total)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the static factory when it rebuilds a PageDetailModel
     * from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<PageDetailModel> {
        override fun createFromParcel(parcel: Parcel): PageDetailModel {
            return PageDetailModel(parcel)
        }

        override fun newArray(size: Int): Array<PageDetailModel?> {
            return arrayOfNulls(size)
        }
    }
}
