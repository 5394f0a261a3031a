/*
 * Carries one car offer with its owner, pickup and return places, amounts and bookings, as parsed
 * by Gson from snake_case JSON keys. As a Parcelable it can be passed between Android components.
 * writeToParcel writes the fields in one fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so adding, removing or moving a field needs the
 * same change in both places. Nested review, currency, image and booking objects go through their
 * own Parcelable implementations.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OfferCarModel() : Parcelable {

    @SerializedName("id")
    var id:String?=null

    @SerializedName("ref")
    var ref:String? =null

    @SerializedName("share_url")
    var share_url:String? =null

    @SerializedName("body_type")
    var body_type:String? =null

    @SerializedName("gear_type")
    var gear_type:String? =null

    @SerializedName("rent_per_day")
    var rentPerDay:Double? =null

    @SerializedName("total_amount")
    var total_amount:Double? =null

    @SerializedName("name")
    var name:String? =null

    @SerializedName("manufacturer")
    var manufacturer:String? =null

    @SerializedName("manufacturer_year")
    var manufacturerYear:String? =null

    @SerializedName("registration_number")
    var registrationNumber:String? =null

    @SerializedName("pickup_location")
    var pickupAddress:String? =null

    @SerializedName("pickup_latitude")
    var pickupLatitude:String? =null

    @SerializedName("pickup_longitude")
    var pickupLongitude:String? =null

    @SerializedName("return_location")
    var returnAddress:String? =null

    @SerializedName("return_latitude")
    var returnLatitude:String? =null

    @SerializedName("return_longitude")
    var returnLongitude:String? =null

    @SerializedName("kilometer_reading")
    var kilometerReading:String? =null

    @SerializedName("city")
    var city:String? =null

    @SerializedName("other")
    var otherDetails:String? =null

    @SerializedName("type")
    var type:String? =null

    @SerializedName("is_driver")
    var is_driver:String? =null

    @SerializedName("confirmation")
    var confirmation:String? =null

    @SerializedName("owner_id")
    var owner_id:String? =null


    @SerializedName("owner_name")
    var ownerName:String? =null

    @SerializedName("owner_firebase_token")
    var ownerFirebaseToken:String? =null



    @SerializedName("user_id")
    var userId:String? =null

    @SerializedName("owner_profile")
    var ownerProfile:String? =null

    /**
     * ownerRating is a non-null Float that defaults to 0f, so a missing "owner_rating" key leaves
     * 0. It is parceled with writeFloat and readFloat rather than as a boxed value.
     */
    @SerializedName("owner_rating")
    var ownerRating= 0f

    @SerializedName("time")
    var time:String? =null

    @SerializedName("start_at")
    var start_at:String? =null

    @SerializedName("end_at")
    var end_at:String? =null

    @SerializedName("status")
    var status:String? =null

    @SerializedName("wallet_amount")
    var wallet_amount:String? =null

    @SerializedName("paid_from_wallet")
    var paid_from_wallet:String? =null

    @SerializedName("payble_amount")
    var payble_amount:String? =null

    @SerializedName("days")
    var days:String? =null

    var isBooked = false
    var isHistory = false

    @SerializedName("review")
    var ratingModel:RatingModel? =null


    @SerializedName("currency")
    var currency:CurrencyModel? =null

    /**
     * The three lists start empty instead of null, so the Parcel constructor can fill the existing
     * instances with readTypedList.
     */
    @SerializedName("Images")
    var images:ArrayList<ImageModel> = arrayListOf()

    @SerializedName("booking")
    var booking:ArrayList<BookCarModel> = arrayListOf()

    @SerializedName("bookingHistory")
    var bookingHistory:ArrayList<BookCarModel> = arrayListOf()


    /**
     * oldMedia is the only field writeToParcel leaves out, so a copy rebuilt through CREATOR
     * always starts with an empty set.
     */
    var oldMedia = HashSet<String>()

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        ref = parcel.readString()
        share_url = parcel.readString()
        body_type = parcel.readString()
        gear_type = parcel.readString()
        // The amounts are written with writeValue, which lets a null Double survive the round
        // trip; as? turns the boxed value back into Double?.
        rentPerDay = parcel.readValue(Double::class.java.classLoader) as? Double
        total_amount = parcel.readValue(Double::class.java.classLoader) as? Double
        name = parcel.readString()
        manufacturer = parcel.readString()
        manufacturerYear = parcel.readString()
        registrationNumber = parcel.readString()
        pickupAddress = parcel.readString()
        pickupLatitude = parcel.readString()
        pickupLongitude = parcel.readString()
        returnAddress = parcel.readString()
        returnLatitude = parcel.readString()
        returnLongitude = parcel.readString()
        kilometerReading = parcel.readString()
        city = parcel.readString()
        otherDetails = parcel.readString()
        type = parcel.readString()
        is_driver = parcel.readString()
        confirmation = parcel.readString()
        owner_id = parcel.readString()
        ownerName = parcel.readString()
        ownerFirebaseToken = parcel.readString()
        userId = parcel.readString()
        ownerProfile = parcel.readString()
        ownerRating = parcel.readFloat()
        time = parcel.readString()
        start_at = parcel.readString()
        end_at = parcel.readString()
        status = parcel.readString()
        wallet_amount = parcel.readString()
        paid_from_wallet = parcel.readString()
        payble_amount = parcel.readString()
        days = parcel.readString()
        // These reads use a non-null cast, which holds because writeToParcel always writes both
        // flags as boxed Booleans.
        isBooked = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        isHistory = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        // readParcelable gives back null when a null review or currency was written, so both stay
        // optional.
        ratingModel = parcel.readParcelable(RatingModel::class.java.classLoader)
        currency = parcel.readParcelable(CurrencyModel::class.java.classLoader)
        // readTypedList reads the element count and then each element through the given CREATOR,
        // replacing the contents of the list the field initializer created. The three lists must
        // be read in the same order as the three writeTypedList calls.
        parcel.readTypedList(images, ImageModel.CREATOR)
        parcel.readTypedList(booking, BookCarModel.CREATOR)
        parcel.readTypedList(bookingHistory, BookCarModel.CREATOR)

    }

    /**
     * Each write here lines up one to one with the read at the same position in the Parcel
     * constructor. For example, the float ownerRating sits between ownerProfile and time in both,
     * and a mismatch would shift every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(ref)
        parcel.writeString(share_url)
        parcel.writeString(body_type)
        parcel.writeString(gear_type)
        parcel.writeValue(rentPerDay)
        parcel.writeValue(total_amount)
        parcel.writeString(name)
        parcel.writeString(manufacturer)
        parcel.writeString(manufacturerYear)
        parcel.writeString(registrationNumber)
        parcel.writeString(pickupAddress)
        parcel.writeString(pickupLatitude)
        parcel.writeString(pickupLongitude)
        parcel.writeString(returnAddress)
        parcel.writeString(returnLatitude)
        parcel.writeString(returnLongitude)
        parcel.writeString(kilometerReading)
        parcel.writeString(city)
        parcel.writeString(otherDetails)
        parcel.writeString(type)
        parcel.writeString(is_driver)
        parcel.writeString(confirmation)
        parcel.writeString(owner_id)
        parcel.writeString(ownerName)
        parcel.writeString(ownerFirebaseToken)
        parcel.writeString(userId)
        parcel.writeString(ownerProfile)
        parcel.writeFloat(ownerRating)
        parcel.writeString(time)
        parcel.writeString(start_at)
        parcel.writeString(end_at)
        parcel.writeString(status)
        parcel.writeString(wallet_amount)
        parcel.writeString(paid_from_wallet)
        parcel.writeString(payble_amount)
        parcel.writeString(days)
        parcel.writeValue(isBooked)
        parcel.writeValue(isHistory)
        parcel.writeParcelable(ratingModel, flags)
        parcel.writeParcelable(currency, flags)
        // writeTypedList writes the list size followed by each element's own writeToParcel output,
        // which is the layout readTypedList expects.
        parcel.writeTypedList(images)
        parcel.writeTypedList(booking)
        parcel.writeTypedList(bookingHistory)

    }

    /**
     * Returning 0 reports that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the static Parcelable.Creator that Android looks up to rebuild instances.
     * createFromParcel delegates to the Parcel constructor, and newArray returns a null-filled
     * array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<OfferCarModel> {
        override fun createFromParcel(parcel: Parcel): OfferCarModel {
            return OfferCarModel(parcel)
        }

        override fun newArray(size: Int): Array<OfferCarModel?> {
            return arrayOfNulls(size)
        }
    }


}
