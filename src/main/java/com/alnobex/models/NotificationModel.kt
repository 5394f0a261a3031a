/*
 * Holds one notification parsed by Gson from JSON keys such as "type", "category" and
 * "booking_id", and lets it pass between Android components as a Parcelable. The Parcel
 * constructor, reached through CREATOR, reads the fields in exactly the order writeToParcel writes
 * them: type, category, booking id, message, time, then the nested user.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationModel() : Parcelable {

    @SerializedName("type")
    @Expose
    var type: Int = 0


    @SerializedName("category")
    @Expose
    var CategoryType: Int? = null

    @SerializedName("booking_id")
    @Expose
    var bookingId: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("time")
    @Expose
    var time: String? = null

    @SerializedName("notifybyuser")
    @Expose
    var userModel: UserModel? = null


    constructor(parcel: Parcel) : this() {
        // type is always written as a boxed Int, so the non-null cast holds for parcels made by
        // writeToParcel, while the nullable fields use as? so a written null reads back as null.
        type = parcel.readValue(Int::class.java.classLoader) as Int
        CategoryType = parcel.readValue(Int::class.java.classLoader) as? Int
        bookingId = parcel.readValue(Int::class.java.classLoader) as? Int
        message = parcel.readString()
        time = parcel.readString()
        // readParcelable returns null when writeParcelable stored a null user, so userModel stays
        // optional across the round trip.
        userModel = parcel.readParcelable(UserModel::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(type)
        parcel.writeValue(CategoryType)
        parcel.writeValue(bookingId)
        parcel.writeString(message)
        parcel.writeString(time)
        parcel.writeParcelable(userModel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationModel> {
        override fun createFromParcel(parcel: Parcel): NotificationModel {
            return NotificationModel(parcel)
        }

        override fun newArray(size: Int): Array<NotificationModel?> {
            return arrayOfNulls(size)
        }
    }


}
