/*
 * Models a car booking with identifiers, destination, dates, prices and status, all as nullable
 * strings, plus a nested borrower UserModel and a CurrencyModel. Gson maps the fields from JSON
 * keys, and the class is Parcelable so it can move between Android components. The Parcel
 * constructor rebuilds an instance by reading 22 strings and then the two nested parcelables in
 * the same sequence that writeToParcel emits them, so the two lists must be edited together.
 * Coordinates and money values stay strings here, so callers must parse them before any
 * arithmetic.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class BookCarModel() : Parcelable{
    @SerializedName("id") var id:String? = null
    @SerializedName("name") var name:String? = null
    @SerializedName("offercar_id") var offercar_id:String? = null
    @SerializedName("reason") var reason:String? = null
    @SerializedName("destination_location") var destination_location:String? = null
    @SerializedName("destination_latitude") var destination_latitude:String? = null
    @SerializedName("destination_longitude") var destination_longitude:String? = null
    @SerializedName("destination_city") var destination_city:String? = null
    @SerializedName("start_at") var start_at:String? = null
    @SerializedName("end_at") var end_at:String? = null
    @SerializedName("other") var other:String? = null
    @SerializedName("rent_per_day") var rent_per_day:String? = null
    @SerializedName("total_amount") var total_amount:String? = null
    @SerializedName("status") var status:String? = null
    @SerializedName("borrower_id") var borrower_id:String? = null
    @SerializedName("owner_id") var owner_id:String? = null
    @SerializedName("destination") var destination:String? = null
    @SerializedName("rentcar_id") var rentcar_id:String? = null
    @SerializedName("reference_id") var reference_id:String? = null
    @SerializedName("owner_name") var owner_name:String? = null
    @SerializedName("city") var city:String? = null
    @SerializedName("owner_profile") var owner_profile:String? = null
    /**
     * Starts as an empty UserModel rather than null, so an instance built with the no-argument
     * constructor has a borrower object until something overwrites it. The Parcel constructor
     * replaces it with whatever readParcelable returns, which is null if null was written.
     */
    @SerializedName("borrower") var borrower: UserModel? = UserModel()
    @SerializedName("currency") var currency: CurrencyModel? = CurrencyModel()

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        offercar_id = parcel.readString()
        reason = parcel.readString()
        destination_location = parcel.readString()
        destination_latitude = parcel.readString()
        destination_longitude = parcel.readString()
        destination_city = parcel.readString()
        start_at = parcel.readString()
        end_at = parcel.readString()
        other = parcel.readString()
        rent_per_day = parcel.readString()
        total_amount = parcel.readString()
        status = parcel.readString()
        borrower_id = parcel.readString()
        owner_id = parcel.readString()
        destination = parcel.readString()
        rentcar_id = parcel.readString()
        reference_id = parcel.readString()
        owner_name = parcel.readString()
        city = parcel.readString()
        owner_profile = parcel.readString()
        // The nested class loaders let the parcel find UserModel and CurrencyModel when recreating
        // them. These two reads come after all 22 strings because writeToParcel puts them last,
        // and swapping their order would feed the UserModel data into the CurrencyModel slot.
        borrower = parcel.readParcelable(UserModel::class.java.classLoader)
        currency = parcel.readParcelable(CurrencyModel::class.java.classLoader)
    }

    /**
     * flags is passed unchanged to both nested writeParcelable calls, so the nested models are
     * written in the same context as this one.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(offercar_id)
        parcel.writeString(reason)
        parcel.writeString(destination_location)
        parcel.writeString(destination_latitude)
        parcel.writeString(destination_longitude)
        parcel.writeString(destination_city)
        parcel.writeString(start_at)
        parcel.writeString(end_at)
        parcel.writeString(other)
        parcel.writeString(rent_per_day)
        parcel.writeString(total_amount)
        parcel.writeString(status)
        parcel.writeString(borrower_id)
        parcel.writeString(owner_id)
        parcel.writeString(destination)
        parcel.writeString(rentcar_id)
        parcel.writeString(reference_id)
        parcel.writeString(owner_name)
        parcel.writeString(city)
        parcel.writeString(owner_profile)
        parcel.writeParcelable(borrower, flags)
        parcel.writeParcelable(currency, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookCarModel> {
        override fun createFromParcel(parcel: Parcel): BookCarModel {
            return BookCarModel(parcel)
        }

        override fun newArray(size: Int): Array<BookCarModel?> {
            return arrayOfNulls(size)
        }
    }
}
