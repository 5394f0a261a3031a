/*
 * Holds one rating record as Gson maps it from JSON, linking a booking, the rated user and the
 * giver with a score, a comment and timestamps, and moves it between Android components as a
 * Parcelable. Every field, including the score, is a nullable String that callers must convert
 * before using it as a number.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RatingModel() : Parcelable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("booking_id")
    var booking_id: String? = null

    @SerializedName("user_id")
    var user_id: String? = null

    @SerializedName("giver_id")
    var giver_id: String? = null

    @SerializedName("review_for")
    var review_for: String? = null

    @SerializedName("rating")
    var rating: String? = null

    @SerializedName("comment")
    var comment: String? = null

    @SerializedName("created_at")
    var created_at: String? = null

    @SerializedName("updated_at")
    var updated_at: String? = null

    /**
     * Takes a nullable parcel: with null, each safe call yields null and every field stays empty;
     * otherwise the nine strings are read in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel?) : this() {
        id = parcel?.readString()
        booking_id = parcel?.readString()
        user_id = parcel?.readString()
        giver_id = parcel?.readString()
        review_for = parcel?.readString()
        rating = parcel?.readString()
        comment = parcel?.readString()
        created_at = parcel?.readString()
        updated_at = parcel?.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.writeString(id)
        parcel?.writeString(booking_id)
        parcel?.writeString(user_id)
        parcel?.writeString(giver_id)
        parcel?.writeString(review_for)
        parcel?.writeString(rating)
        parcel?.writeString(comment)
        parcel?.writeString(created_at)
        parcel?.writeString(updated_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel always hands a non-null parcel to the constructor above.
     */
    companion object CREATOR : Parcelable.Creator<RatingModel> {
        override fun createFromParcel(parcel: Parcel): RatingModel {
            return RatingModel(parcel)
        }

        override fun newArray(size: Int): Array<RatingModel?> {
            return arrayOfNulls(size)
        }
    }

}
