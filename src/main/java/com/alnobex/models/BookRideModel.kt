/*
 * Models a ride booking with seat count, fares, wallet payment split, route, dates and status as
 * nullable strings. It also holds a nested borrower, owner, ride details, currency and review,
 * plus a list of RideDataModel entries, all filled by Gson from JSON keys. As a Parcelable,
 * writeToParcel emits 19 strings, five nested parcelables, the typed list and the isBooked flag,
 * and the Parcel constructor reads them back in that identical order. A field added to one side
 * but not the other shifts every later value.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class BookRideModel() : Parcelable{
    @SerializedName("id") var id:String? = null
    @SerializedName("payment_id") var payment_id:String? = null
    @SerializedName("rent_per_seat") var rent_per_seat:String? = null
    @SerializedName("total_amount") var total_amount:String? = null
    @SerializedName("borrower_id") var borrower_id:String? = null
    @SerializedName("reference_id") var reference_id:String? = null
    @SerializedName("owner_profile") var owner_profile:String? = null
    @SerializedName("source_city") var source_city:String? = null
    @SerializedName("confirmation") var confirmation:String? = null
    @SerializedName("status") var status:String? = null
    @SerializedName("seats") var seats:String? = null
    @SerializedName("source_location") var source_location:String? = null
    @SerializedName("destination_location") var destination_location:String? = null
    @SerializedName("destination_city") var destination_city:String? = null
    @SerializedName("start_date") var start_date:String? = null
    @SerializedName("end_date") var end_date:String? = null
    @SerializedName("wallet_amount") var wallet_amount:String? = null
    @SerializedName("paid_from_wallet") var paid_from_wallet:String? = null
    @SerializedName("payble_amount") var payble_amount:String? = null
    /**
     * The JSON key review maps onto this property, and unlike the other nested models it starts as
     * null instead of an empty instance.
     */
    @SerializedName("review") var ratingModel: RatingModel?= null
    @SerializedName("borrower") var borrower: UserModel? = UserModel()
    @SerializedName("owner") var owner:UserModel? = UserModel()
    @SerializedName("ride_details") var ride_details: OfferRideModel? = OfferRideModel()
    @SerializedName("currency") var currency: CurrencyModel? = CurrencyModel()
    /**
     * Gson matches JSON keys case-sensitively, so this one must keep its uppercase B. The list
     * starts non-null because the Parcel constructor fills it in place.
     */
    @SerializedName("Booking_data") var booking_data: ArrayList<RideDataModel> = ArrayList()
    /**
     * Has no SerializedName, so Gson maps it through its field naming policy. It travels through
     * the parcel as a boxed value rather than a string.
     */
    var isBooked : Boolean = false
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        payment_id = parcel.readString()
        rent_per_seat = parcel.readString()
        total_amount = parcel.readString()
        borrower_id = parcel.readString()
        reference_id = parcel.readString()
        owner_profile = parcel.readString()
        source_city = parcel.readString()
        confirmation = parcel.readString()
        status = parcel.readString()
        seats = parcel.readString()
        source_location = parcel.readString()
        destination_location = parcel.readString()
        destination_city = parcel.readString()
        start_date = parcel.readString()
        end_date = parcel.readString()
        wallet_amount = parcel.readString()
        paid_from_wallet = parcel.readString()
        payble_amount = parcel.readString()
        borrower = parcel.readParcelable(UserModel::class.java.classLoader)
        owner = parcel.readParcelable(UserModel::class.java.classLoader)
        ride_details = parcel.readParcelable(OfferRideModel::class.java.classLoader)
        currency = parcel.readParcelable(CurrencyModel::class.java.classLoader)
        ratingModel = parcel.readParcelable(RatingModel::class.java.classLoader)
        // readTypedList fills the list passed in, building each entry with RideDataModel.CREATOR.
        // The list already exists because the primary constructor this() runs the property
        // initializers before this body.
        parcel.readTypedList(booking_data, RideDataModel.CREATOR)
        // writeValue stores a type tag alongside the Boolean, so readValue returns a boxed Boolean
        // that the cast unwraps. This must stay the last read to match the last write.
        isBooked = parcel.readValue(Boolean::class.java.classLoader) as Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(payment_id)
        parcel.writeString(rent_per_seat)
        parcel.writeString(total_amount)
        parcel.writeString(borrower_id)
        parcel.writeString(reference_id)
        parcel.writeString(owner_profile)
        parcel.writeString(source_city)
        parcel.writeString(confirmation)
        parcel.writeString(status)
        parcel.writeString(seats)
        parcel.writeString(source_location)
        parcel.writeString(destination_location)
        parcel.writeString(destination_city)
        parcel.writeString(start_date)
        parcel.writeString(end_date)
        parcel.writeString(wallet_amount)
        parcel.writeString(paid_from_wallet)
        parcel.writeString(payble_amount)
        parcel.writeParcelable(borrower, flags)
        parcel.writeParcelable(owner, flags)
        parcel.writeParcelable(ride_details, flags)
        parcel.writeParcelable(currency, flags)
        parcel.writeParcelable(ratingModel, flags)
        parcel.writeTypedList(booking_data)
        parcel.writeValue(isBooked)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookRideModel> {
        override fun createFromParcel(parcel: Parcel): BookRideModel {
            return BookRideModel(parcel)
        }

        override fun newArray(size: Int): Array<BookRideModel?> {
            return arrayOfNulls(size)
        }
    }


}
