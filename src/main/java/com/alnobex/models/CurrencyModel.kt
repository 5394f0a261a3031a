/*
 * Every field is a nullable string that Gson fills from the key in its @SerializedName; the Parcel
 * constructor reads id, currency, code and symbol in that order, matching writeToParcel, and a
 * null written on one side reads back as null on the other.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Currency attached to a user, a booking or an offer.
 */
class CurrencyModel() : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("currency")
    var currency: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("symbol")
    var symbol: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        currency = parcel.readString()
        code = parcel.readString()
        symbol = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(currency)
        parcel.writeString(code)
        parcel.writeString(symbol)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by its name when it rebuilds a CurrencyModel from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CurrencyModel> {
        override fun createFromParcel(parcel: Parcel): CurrencyModel {
            return CurrencyModel(parcel)
        }

        override fun newArray(size: Int): Array<CurrencyModel?> {
            return arrayOfNulls(size)
        }
    }
}
