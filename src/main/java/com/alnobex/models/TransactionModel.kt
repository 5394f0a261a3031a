/*
 * Represents one transaction record with ids, an amount, a type, a description and timestamps, all
 * kept as nullable strings as Gson reads them from JSON. It is also a Parcel so it can travel
 * between Android components. writeToParcel and the parcel constructor share one fixed order for
 * the nine strings.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TransactionModel : Parcelable {
    /**
     * Expose only takes effect when Gson is built to exclude fields without it. SerializedName
     * fixes the JSON key whatever the property is called.
     */
    @SerializedName("id")
    @Expose
    var id: String? = null
    @SerializedName("wallet_id")
    @Expose
    var wallet_id: String? = null
    @SerializedName("user_id")
    @Expose
    var user_id: String? = null
    @SerializedName("amount")
    @Expose
    var amount: String? = null
    @SerializedName("txt_type")
    @Expose
    var txt_type: String? = null
    @SerializedName("description")
    @Expose
    var description: String? = null
    @SerializedName("payment_id")
    @Expose
    var payment_id: String? = null
    @SerializedName("created_at")
    @Expose
    var created_at: String? = null
    @SerializedName("updated_at")
    @Expose
    var updated_at: String? = null

    /**
     * Reads in the same order as writeToParcel. Because every field is a string, swapping two
     * reads fails silently, for example by putting amount into user_id.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString()
        wallet_id = parcel.readString()
        user_id = parcel.readString()
        amount = parcel.readString()
        txt_type = parcel.readString()
        description = parcel.readString()
        payment_id = parcel.readString()
        created_at = parcel.readString()
        updated_at = parcel.readString()
    }

    constructor() {}

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(id)
        parcel.writeString(wallet_id)
        parcel.writeString(user_id)
        parcel.writeString(amount)
        parcel.writeString(txt_type)
        parcel.writeString(description)
        parcel.writeString(payment_id)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
    }

    /**
     * Zero declares no special contents such as file descriptors in the flattened form.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransactionModel> {
        override fun createFromParcel(parcel: Parcel): TransactionModel {
            return TransactionModel(parcel)
        }

        override fun newArray(size: Int): Array<TransactionModel?> {
            return arrayOfNulls(size)
        }
    }
}
