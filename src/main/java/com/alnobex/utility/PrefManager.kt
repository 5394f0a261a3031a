/*
 * Keeps the signed-in user's profile fields, the login and setting flags, an access token, a
 * contact set and a JSON-encoded chat user list in SharedPreferences, with one Constants key per
 * value. Every setter writes through the shared editor and then calls commit(), which writes
 * synchronously on the calling thread. Every getter reads straight from preferences, so a value
 * can be read back as soon as its setter returns. Most reads return null (or false for flags) when
 * the key is absent, but baseUrl and drivingVerified fall back to fixed defaults. clear() wipes
 * everything at once.
 */
package com.alnobex.utility

import android.content.SharedPreferences
import android.util.Log

import com.alnobex.models.FireUser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.ArrayList

/**
 * Getters read from preferences while setters write through editor, so editor must come from
 * preferences.edit() for writes to be visible to reads.
 */
class PrefManager(private val preferences: SharedPreferences, private val editor: SharedPreferences.Editor) {

    fun setId(value: String?) {
        // commit() blocks until the write finishes, and its Boolean success result is ignored here
        // and in every other setter. Passing null removes the key, so id reads null again.
        editor.putString(Constants.ID, value).commit()
    }

    val id: String?
        get() = preferences.getString(Constants.ID, null)

    fun setEmail(value: String?) {
        editor.putString(Constants.EMAIL, value).commit()
    }

    val email: String?
        get() = preferences.getString(Constants.EMAIL, null)

    fun setFirstName(value: String?) {
        editor.putString(Constants.FIRST_NAME, value).commit()
    }

    val firstName: String?
        get() = preferences.getString(Constants.FIRST_NAME, null)

    fun setLastName(value: String?) {
        editor.putString(Constants.LAST_NAME, value).commit()
    }

    val lastName: String?
        get() = preferences.getString(Constants.LAST_NAME, null)

    fun setGender(value: String?) {
        editor.putString(Constants.GENDER, value).commit()
    }

    val gender: String?
        get() = preferences.getString(Constants.GENDER, null)

    fun setDob(value: String?) {
        editor.putString(Constants.DOB, value).commit()
    }

    val dob: String?
        get() = preferences.getString(Constants.DOB, null)

    fun setPhoneCode(value: String?) {
        editor.putString(Constants.PHONE_CODE, value).commit()
    }

    val phoneCode: String?
        get() = preferences.getString(Constants.PHONE_CODE, null)

    fun setCountryName(value: String?) {
        editor.putString(Constants.COUNTRY_NAME, value).commit()
    }

    val countryName: String?
        get() = preferences.getString(Constants.COUNTRY_NAME, null)

    fun setCountryISO(value: String?) {
        editor.putString(Constants.COUNTRY_ISO, value).commit()
    }

    val countryISO: String?
        get() = preferences.getString(Constants.COUNTRY_ISO, null)

    fun setCountryCode(value: String?) {
        editor.putString(Constants.COUNTRY_CODE, value).commit()
    }

    fun getCountryCode(): String? {
        return preferences.getString(Constants.COUNTRY_CODE, null)
    }

    fun setCurrencyName(value: String?) {
        editor.putString(Constants.CURRENCY_NAME, value).commit()
    }

    fun getCurrencyName(): String? {
        return preferences.getString(Constants.CURRENCY_NAME, null)
    }

    fun setCurrencyCode(value: String?) {
        editor.putString(Constants.CURRENCY_CODE, value).commit()
    }

    fun getCurrencyCode(): String? {
        return preferences.getString(Constants.CURRENCY_CODE, null)
    }

    fun setCurrencySymbol(value: String?) {
        editor.putString(Constants.CURRENCY_SYMBOL, value).commit()
    }

    val currencySymbol: String?
        get() = preferences.getString(Constants.CURRENCY_SYMBOL, null)


    fun setCurrencyId(value: String?) {
        editor.putString(Constants.CURRENCY_ID, value).commit()
    }

    fun getCurrencyId(): String? {
        return preferences.getString(Constants.CURRENCY_ID, null)
    }

    fun setPhone(value: String?) {
        editor.putString(Constants.PHONE, value).commit()
    }

    val phone: String?
        get() = preferences.getString(Constants.PHONE, null)

    fun setUsername(value: String?) {
        editor.putString(Constants.USERNAME, value).commit()
    }

    val username: String?
        get() = preferences.getString(Constants.USERNAME, null)

    fun setLastLogin(value: String?) {
        editor.putString(Constants.LAST_LOGIN, value).commit()
    }

    val lastLogin: String?
        get() = preferences.getString(Constants.LAST_LOGIN, null)

    fun setCreatedAt(value: String?) {
        editor.putString(Constants.CREATED_AT, value).commit()
    }

    val createdAt: String?
        get() = preferences.getString(Constants.CREATED_AT, null)

    fun setUpdatedAt(value: String?) {
        editor.putString(Constants.UPDATED_AT, value).commit()
    }

    val updatedAt: String?
        get() = preferences.getString(Constants.UPDATED_AT, null)

    fun setAge(value: String?) {
        editor.putString(Constants.AGE, value).commit()
    }

    val age: String?
        get() = preferences.getString(Constants.AGE, null)

    /**
     * Store the bare token only. The accessToken getter adds the "Bearer " prefix on each read, so
     * a stored prefix would appear twice.
     */
    fun setAccessToken(value: String) {
        editor.putString(Constants.ACCESS_TOKEN, value).commit()
    }

    // Returned ready for use as an Authorization header value
    val accessToken: String
        get() = "Bearer " + preferences.getString(Constants.ACCESS_TOKEN, null)

    fun setLogin(value: Boolean) {
        editor.putBoolean(Constants.LOGIN, value).commit()
    }

    fun getLogin(): Boolean {
        // Defaults to false, so a fresh install or a store emptied by clear() reads as logged out.
        return preferences.getBoolean(Constants.LOGIN, false)
    }

    /**
     * Read-write property over one boolean key, false until first assigned. Each assignment
     * commits immediately.
     */
    var fingerLock: Boolean
        get() = preferences.getBoolean(Constants.FINGERLOCK, false)
        set(value) {
            editor.putBoolean(Constants.FINGERLOCK, value).commit()
        }

    fun setBio(value: String?) {
        editor.putString(Constants.BIO, value).commit()
    }

    val bio: String?
        get() = preferences.getString(Constants.BIO, null)

    fun setEmailVerified(value: Boolean) {
        editor.putBoolean(Constants.EMAIL_VERIFIED, value).commit()
    }

    val isEmailVerified: Boolean
        get() = preferences.getBoolean(Constants.EMAIL_VERIFIED, false)

    fun setLiveLocation(value: Boolean) {
        editor.putBoolean(Constants.LIVE_LOCATION, value).commit()
    }

    val isLiveLocation: Boolean
        get() = preferences.getBoolean(Constants.LIVE_LOCATION, false)

    fun setManagePayment(value: String?) {
        editor.putString(Constants.MANAGE_PAYMENT, value).commit()
    }

    val managePayment: String?
        get() = preferences.getString(Constants.MANAGE_PAYMENT, null)

    fun setWalletBalance(value: String?) {
        // The balance is kept as text and is not parsed or validated here.
        editor.putString(Constants.walletBalance, value).commit()
    }

    val walletBalance: String?
        get() = preferences.getString(Constants.walletBalance, null)

    fun setRating(value: String?) {
        // Its reader is the rating property further down, which uses the same Constants.rating
        // key.
        editor.putString(Constants.rating, value).commit()
    }


    fun setBaseUrl(value: String?) {
        editor.putString(Constants.BASEURL, value).commit()
    }

    /**
     * Falls back to Constants.LIVE_URL whenever no URL is stored, for example after clear() or
     * after setBaseUrl(null).
     */
    val baseUrl: String?
        get() = preferences.getString(Constants.BASEURL, Constants.LIVE_URL)
    fun setDrivingVerified(value: String?) {
        editor.putString(Constants.DRIVING_VERIFIED, value).commit()
    }

    /**
     * Defaults to an empty string instead of null, so an unset value and an explicitly stored ""
     * read the same.
     */
    val drivingVerified: String?
        get() = preferences.getString(Constants.DRIVING_VERIFIED, "")

    fun setFirebaseUserId(value: String?) {
        editor.putString(Constants.FIREBASE_USER_ID, value).commit()
    }

    val firebaseUserId: String?
        get() = preferences.getString(Constants.FIREBASE_USER_ID, null)

    var phoneContact: Set<String>?
        // The returned set must not be modified in place. Copy it, change the copy, and store it
        // by assigning phoneContact.
        get() = preferences.getStringSet(Constants.PHONE_CONTACT, null)
        set(value) {
            // Assigning null removes the key, and the getter then returns null.
            editor.putStringSet(Constants.PHONE_CONTACT, value).commit()
        }

    val rating: String?
        get() = preferences.getString(Constants.rating, null)

    fun setAuthPaymnet(value: String?) {
        editor.putString(Constants.AUTH_PAYMENT, value).commit()
    }

    fun getAuthPaymnet(): String? {
        return preferences.getString(Constants.AUTH_PAYMENT, null)
    }

    /**
     * Serializes the whole list to a single JSON array string, replacing any previously stored
     * list. The element order is kept.
     */
    fun setChatUserList(mUsersList: ArrayList<FireUser>) {
        val gson = Gson()
        val json = gson.toJson(mUsersList)
        editor.putString(Constants.CHAT_USER_LIST, json).commit()
    }

    /**
     * Nullable because nothing may have been stored yet.
     */
    fun getChatUserList(): ArrayList<FireUser>?{
        val gson = Gson()
        val json = preferences.getString(Constants.CHAT_USER_LIST, null)
        Log.e("PrefManager",json+"     P")
        // The list is stored as a JSON array, so parse it back as a list
        val type: Type = object : TypeToken<ArrayList<FireUser>>() {}.type
        // For example, two FireUser objects saved by setChatUserList come back as a new ArrayList
        // of two objects with the same field values. With no stored value json is null, and Gson
        // returns null for null input.
        return gson.fromJson<ArrayList<FireUser>>(json, type)
    }
    /**
     * Takes a non-null String, unlike most setters here, so this picture key cannot be removed
     * through this method.
     */
    fun setProfilePicture(value: String) {
        editor.putString(Constants.PROFILE_PICTURE, value).commit()
    }

    val profiePicture: String?
        get() = preferences.getString(Constants.PROFILE_PICTURE, null)

    /**
     * Generic lookup for any key, returning null when it is absent. A key stored as a boolean or a
     * string set makes getString throw ClassCastException.
     */
    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun clear() {
        // Removes every key in the file, including the token, the login flag and the base URL.
        // Afterwards getLogin() is false and baseUrl returns Constants.LIVE_URL.
        editor.clear().commit()
    }
}
