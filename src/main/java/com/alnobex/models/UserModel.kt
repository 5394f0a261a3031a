/*
 * Holds one user's profile, credentials, contact details and nested licence, country and currency
 * objects as a Gson-mapped model that can also travel between Android components as a Parcelable.
 * Gson fills the annotated properties from JSON keys. writeToParcel flattens the object into a
 * Parcel, and the Parcel constructor, reached through CREATOR, rebuilds it by reading the values
 * back in exactly the same order.
 */
package com.alnobex.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserModel() : Parcelable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("first_name")
    @Expose
    var first_name: String? = null

    @SerializedName("last_name")
    @Expose
    var last_name: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null

    @SerializedName("password_confirmation")
    @Expose
    var password_confirmation: String? = null

    @SerializedName("phone_code")
    @Expose
    var phone_code: String? = null

    @SerializedName("phone")
    @Expose
    var phone: String? = null

    @SerializedName("auth_payment")
    @Expose
    var auth_payment: String? = null

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("birth_year")
    @Expose
    var birth_year: String? = null

    @SerializedName("age")
    @Expose
    var age: String? = null

    @SerializedName("accessToken")
    @Expose
    var accessToken: String? = null

    @SerializedName("profile_pic")
    @Expose
    var profile_pic: String? = null

    @SerializedName("user_last_login")
    @Expose
    var user_last_login: String? = null

    @SerializedName("bio")
    @Expose
    var bio: String? = null

    @SerializedName("email_verified")
    @Expose
    var email_verified: String? = null

    @SerializedName("country_id")
    @Expose
    var country_id: String? = null

    @SerializedName("passport_number")
    @Expose
    var passport_number: String? = null

    @SerializedName("id_number")
    @Expose
    var id_number: String? = null

    /**
     * The property name differs from its JSON key, so incoming and outgoing JSON uses
     * "firebase_token" while Kotlin code uses firebaseUid.
     */
    @SerializedName("firebase_token")
    @Expose
    var firebaseUid: String? = null

    /**
     * Gson can call the no-arg constructor, so this default instance stays in place whenever the
     * JSON has no "driving_licence" key; the same holds for country and currencyModel.
     */
    @SerializedName("driving_licence")
    @Expose
    var driving_licence: DrivingLicenceModel? = DrivingLicenceModel()

    @SerializedName("country")
    @Expose
    var country: CountryModel? = CountryModel()

    @SerializedName("manage_payment")
    @Expose
    var manage_payment: String? = null

    @SerializedName("wallet_balance")
    @Expose
    var wallet_balance: String? = null

    @SerializedName("currency")
    @Expose
    var currencyModel: CurrencyModel? = CurrencyModel()

    @SerializedName("rating")
    @Expose
    var rating: String? = null

    /**
     * Has no Gson annotations and is never written to the Parcel, so an unparcelled copy always
     * gets a fresh MessageModel from this initializer.
     */
    var messageModel = MessageModel()

    var isPrivacy: Boolean = false



    /**
     * Reads 24 strings, then three nested Parcelables, then one byte, matching writeToParcel
     * exactly; any shift in order or count makes every later value land in the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        first_name = parcel.readString()
        last_name = parcel.readString()
        email = parcel.readString()
        password = parcel.readString()
        password_confirmation = parcel.readString()
        phone_code = parcel.readString()
        phone = parcel.readString()
        auth_payment = parcel.readString()
        gender = parcel.readString()
        birth_year = parcel.readString()
        age = parcel.readString()
        accessToken = parcel.readString()
        profile_pic = parcel.readString()
        user_last_login = parcel.readString()
        bio = parcel.readString()
        email_verified = parcel.readString()
        country_id = parcel.readString()
        passport_number = parcel.readString()
        id_number = parcel.readString()
        firebaseUid = parcel.readString()
        // These three strings come before the nested objects here even though manage_payment,
        // wallet_balance and rating are declared after them, so both methods must keep this order
        // rather than the declaration order.
        manage_payment = parcel.readString()
        wallet_balance = parcel.readString()
        rating = parcel.readString()
        // The class loader lets the Parcel find the nested type; a null written on the other side
        // comes back as null, replacing the default instance.
        driving_licence = parcel.readParcelable(DrivingLicenceModel::class.java.classLoader)
        country = parcel.readParcelable(CountryModel::class.java.classLoader)
        currencyModel = parcel.readParcelable(CurrencyModel::class.java.classLoader)
        // Any nonzero byte reads as true, matching the 1/0 written below.
        isPrivacy = parcel.readByte() != 0.toByte()
    }

    /**
     * Must stay the mirror image of the Parcel constructor: adding a property means adding it at
     * the same position in both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(first_name)
        dest.writeString(last_name)
        dest.writeString(email)
        dest.writeString(password)
        dest.writeString(password_confirmation)
        dest.writeString(phone_code)
        dest.writeString(phone)
        dest.writeString(auth_payment)
        dest.writeString(gender)
        dest.writeString(birth_year)
        dest.writeString(age)
        dest.writeString(accessToken)
        dest.writeString(profile_pic)
        dest.writeString(user_last_login)
        dest.writeString(bio)
        dest.writeString(email_verified)
        dest.writeString(country_id)
        dest.writeString(passport_number)
        dest.writeString(id_number)
        dest.writeString(firebaseUid)
        dest.writeString(manage_payment)
        dest.writeString(wallet_balance)
        dest.writeString(rating)
        dest.writeParcelable(driving_licence, flags)
        dest.writeParcelable(country, flags)
        dest.writeParcelable(currencyModel, flags)
        dest.writeByte(if (isPrivacy) 1 else 0)
    }

    /**
     * Zero reports that the Parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android locates a Parcelable's factory through a static field named CREATOR, which naming
     * the companion object CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<UserModel> {
        override fun createFromParcel(parcel: Parcel): UserModel {
            return UserModel(parcel)
        }

        /**
         * Arrays start filled with nulls; the framework fills in the elements.
         */
        override fun newArray(size: Int): Array<UserModel?> {
            return arrayOfNulls(size)
        }
    }


}
