/*
 * Holds one offered ride as Gson maps it from JSON: route end points, schedule, seat and price
 * fields, nested owner, car and currency objects, and lists of stops, ride data and bookings.
 * Every scalar is a nullable String, so coordinates, seat counts and prices must be parsed by
 * whoever reads them. The object also moves between Android components as a Parcelable:
 * writeToParcel flattens the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in exactly that order.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OfferRideModel() : Parcelable {

    @SerializedName("ride_id")
    var ride_id: String? = null

    @SerializedName("ref")
    var ref: String? = null

    @SerializedName("share_url")
    var share_url: String? = null

    @SerializedName("end_date")
    var end_date: String? = null

    @SerializedName("source_location")
    var source_location: String? = null

    @SerializedName("source_latitude")
    var source_latitude: String? = null

    @SerializedName("source_longitude")
    var source_longitude: String? = null

    @SerializedName("source_city")
    var source_city: String? = null

    @SerializedName("destination_location")
    var destination_location: String? = null

    @SerializedName("destination_latitude")
    var destination_latitude: String? = null

    @SerializedName("destination_longitude")
    var destination_longitude: String? = null

    @SerializedName("destination_city")
    var destination_city: String? = null

    @SerializedName("seats")
    var seats: String? = null

    @SerializedName("ride_type")
    var ride_type: String? = null

    @SerializedName("start_date")
    var start_date: String? = null

    @SerializedName("weekly")
    var weekly: String? = null

    /**
     * Starts as an empty list, but the parcel constructor assigns whatever createStringArrayList
     * returns, so a list that was null when written is null again after a round trip.
     */
    @SerializedName("week_days")
    var week_days: ArrayList<String>? = ArrayList()

    @SerializedName("rent_per_seat")
    var rent_per_seat: String? = null

    @SerializedName("women_only")
    var women_only: String? = null

    @SerializedName("confirmation")
    var confirmation: String? = null

    @SerializedName("stopage")
    var stopage: ArrayList<String>? = ArrayList()

    @SerializedName("other")
    var other: String? = null

    /**
     * These three lists are non-null and start empty; the parcel constructor fills these same
     * instances in place instead of assigning new ones.
     */
    @SerializedName("stopover_city")
    var stopover_city: ArrayList<LocationModel> = ArrayList()

    @SerializedName("ride_data")
    var ride_data: ArrayList<RideDataModel> = ArrayList()

    @SerializedName("bookings")
    var bookings: ArrayList<BookRideModel> = ArrayList()

    /**
     * Nested objects start as empty instances, but Gson or a parcel can still set them to null.
     */
    @SerializedName("owner")
    var owner: UserModel? = UserModel()

    @SerializedName("car_details")
    var carModel: CarModel? = CarModel()

    @SerializedName("currency")
    var currencyModel: CurrencyModel? = CurrencyModel()

    @SerializedName("date")
    var date: String? = null

    @SerializedName("order")
    var order: String? = null

    @SerializedName("order_by")
    var order_by: String? = null

    @SerializedName("amount_currency")
    var amount_currency: String? = null

    @SerializedName("travel_distance")
    var travel_distance: String? = null

    @SerializedName("travel_hours")
    var travel_hours: String? = null

    /**
     * isReturn and isHistory have no SerializedName, so Gson matches them by their own field
     * names; both default to false.
     */
    var isReturn: Boolean = false

    var isHistory: Boolean = false

    /**
     * Reads 26 strings, two string lists, three typed lists, three parcelables and then two
     * booleans, the same order writeToParcel uses; a field added or moved in one method must go at
     * the same place in the other, or every later value lands in the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        ride_id = parcel.readString()
        ref = parcel.readString()
        share_url = parcel.readString()
        end_date = parcel.readString()
        source_location = parcel.readString()
        source_latitude = parcel.readString()
        source_longitude = parcel.readString()
        source_city = parcel.readString()
        destination_location = parcel.readString()
        destination_latitude = parcel.readString()
        destination_longitude = parcel.readString()
        destination_city = parcel.readString()
        seats = parcel.readString()
        ride_type = parcel.readString()
        start_date = parcel.readString()
        weekly = parcel.readString()
        rent_per_seat = parcel.readString()
        women_only = parcel.readString()
        confirmation = parcel.readString()
        other = parcel.readString()
        date = parcel.readString()
        order = parcel.readString()
        order_by = parcel.readString()
        amount_currency = parcel.readString()
        travel_distance = parcel.readString()
        travel_hours = parcel.readString()
        week_days = parcel.createStringArrayList()
        stopage = parcel.createStringArrayList()
        // The property initialisers have already run through this(), so these empty lists exist,
        // and readTypedList fills each one using the element type's companion object as its
        // Parcelable.Creator.
        parcel.readTypedList(stopover_city, LocationModel)
        parcel.readTypedList(ride_data, RideDataModel)
        parcel.readTypedList(bookings, BookRideModel)
        // readParcelable needs a class loader that can find the nested class; a null written by
        // writeParcelable comes back as null.
        owner = parcel.readParcelable(UserModel::class.java.classLoader)
        carModel = parcel.readParcelable(CarModel::class.java.classLoader)
        currencyModel = parcel.readParcelable(CurrencyModel::class.java.classLoader)
        // writeValue stores a type tag before the value, so readValue returns a boxed Boolean that
        // is cast back here.
        isReturn = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        isHistory = parcel.readValue(Boolean::class.java.classLoader) as Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ride_id)
        parcel.writeString(ref)
        parcel.writeString(share_url)
        parcel.writeString(end_date)
        parcel.writeString(source_location)
        parcel.writeString(source_latitude)
        parcel.writeString(source_longitude)
        parcel.writeString(source_city)
        parcel.writeString(destination_location)
        parcel.writeString(destination_latitude)
        parcel.writeString(destination_longitude)
        parcel.writeString(destination_city)
        parcel.writeString(seats)
        parcel.writeString(ride_type)
        parcel.writeString(start_date)
        parcel.writeString(weekly)
        parcel.writeString(rent_per_seat)
        parcel.writeString(women_only)
        parcel.writeString(confirmation)
        parcel.writeString(other)
        parcel.writeString(date)
        parcel.writeString(order)
        parcel.writeString(order_by)
        parcel.writeString(amount_currency)
        parcel.writeString(travel_distance)
        parcel.writeString(travel_hours)
        // writeStringList writes a count before the strings, so an empty list and a null list stay
        // distinct on the reading side.
        parcel.writeStringList(week_days)
        parcel.writeStringList(stopage)
        parcel.writeTypedList(stopover_city)
        parcel.writeTypedList(ride_data)
        parcel.writeTypedList(bookings)
        parcel.writeParcelable(owner, flags)
        parcel.writeParcelable(carModel, flags)
        parcel.writeParcelable(currencyModel, flags)
        parcel.writeValue(isReturn)
        parcel.writeValue(isHistory)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives Java a static CREATOR field, which is where Android looks
     * for the factory when it unparcels this class.
     */
    companion object CREATOR : Parcelable.Creator<OfferRideModel> {
        override fun createFromParcel(parcel: Parcel): OfferRideModel {
            return OfferRideModel(parcel)
        }

        override fun newArray(size: Int): Array<OfferRideModel?> {
            return arrayOfNulls(size)
        }
    }


}
