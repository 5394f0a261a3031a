/*
 * Holds one bank account record as nine nullable strings. Gson fills them from JSON keys, and
 * Android can pass the record between components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the fields in the same order. CREATOR is the entry point the framework
 * uses to rebuild instances.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BankModel() : Parcelable {
    @SerializedName("id")
    @Expose
    var id:String? =null

    @SerializedName("user_name")
    @Expose
    var user_name:String? =null

    @SerializedName("bank_name")
    @Expose
    var bank_name:String? =null

    @SerializedName("branch_number")
    @Expose
    var branch_number:String? =null

    @SerializedName("account_number")
    @Expose
    var account_number:String? =null

    @SerializedName("swift_code")
    @Expose
    var swift_code:String? =null

    @SerializedName("user_id")
    @Expose
    var user_id:String? =null

    @SerializedName("created_at")
    @Expose
    var created_at:String? =null

    @SerializedName("updated_at")
    @Expose
    var updated_at:String? =null


    /**
     * Reads back the nine strings in exactly the order writeToParcel writes them. A null written
     * by writeString comes back as null, so unset fields survive the round trip.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        user_name = parcel.readString()
        bank_name = parcel.readString()
        branch_number = parcel.readString()
        account_number = parcel.readString()
        swift_code = parcel.readString()
        user_id = parcel.readString()
        created_at = parcel.readString()
        updated_at = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(user_name)
        parcel.writeString(bank_name)
        parcel.writeString(branch_number)
        parcel.writeString(account_number)
        parcel.writeString(swift_code)
        parcel.writeString(user_id)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which is what Android
     * looks up when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<BankModel> {
        override fun createFromParcel(parcel: Parcel): BankModel {
            return BankModel(parcel)
        }

        override fun newArray(size: Int): Array<BankModel?> {
            return arrayOfNulls(size)
        }
    }
}
