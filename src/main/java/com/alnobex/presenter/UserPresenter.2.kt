package com.alnobex.presenter

import android.content.Context
import android.os.Build
import android.util.Log

import com.alnobex.R
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import java.util.TimeZone

import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter for IUserView. TAG, context and mAccessToken are lateinit, so each must be assigned
 * before any request method runs, or the first read throws UninitializedPropertyAccessException.
 */
class UserPresenter : BasePresenter<IUserView>() {
    private lateinit var TAG: String
    private lateinit var context: Context
    private lateinit var mAccessToken: String

    fun getProfile() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        MyApplication.mAppInstance.apiService.profile(mAccessToken)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    // Only HTTP 200 is parsed. Any other code, including other 2xx codes such as
                    // 201, goes to onTokenExpired(response).
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            // Only a status of "false", in any letter case, counts as a failure;
                            // any other value takes the success path. A body without the status
                            // key throws JSONException and ends in onSomethingWentWrong.
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "getProfile Failed")
                                // When the logout key is present, its value decides everything:
                                // "true" ends the session, and any other value reports nothing to
                                // the view. The server message is shown only when the logout key
                                // is absent.
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "getProfile Successful")
                                // The response object is turned back into a string so that Gson
                                // can map it onto UserModel.
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // This call stores the profile and sends no callback to the view.
                                saveUserIntoSharedPerf(mData)

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * This request makes no network check and never turns the loading bar on before it starts.
     */
    fun updateFirebaseToken(tokenId: String) {
        var token_part = "token"
        var time_zone_part = "timezone"
        var device_part = "device"
        var version_code_part = "version_code"
        var version_name_part = "version_name"
        val android_version_part = "android_version"

        var androidVersion: String? = ""
        var version_name: String? = ""
        var version_code: String? = ""
        try {
            // The version code and version name are fixed literals, so the server receives "6" and
            // "1.1" whatever build is installed.
            version_code = 6.toString()
            version_name = "1.1"

            try {
                // On API 33 this gives "33".
                androidVersion = Build.VERSION.SDK_INT.toString()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.message + "")
            }

        } catch (e: java.lang.Exception) {

            Log.e(TAG, e.message + "")
        }

        // This is an ID such as "Europe/London", not an offset.
        val timezone = TimeZone.getDefault().id
        val str_token_id = tokenId
        val str_time_zone = timezone
        val str_device = "android"
        val str_version_code = version_code
        val str_version_name = version_name
        val str_version_android = androidVersion

        // Names and values are paired by index, so both arrays must keep the same order and
        // length. For example, index 1 pairs "timezone" with the zone ID.
        val headers = arrayOf(
            token_part,
            time_zone_part,
            device_part,
            version_code_part,
            version_name_part,
            android_version_part
        )

        val values = arrayOf(
            str_token_id,
            str_time_zone,
            str_device,
            str_version_code,
            str_version_name,
            str_version_android
        )

        val body = SystemUtility.createBuilder(headers, values).build()

        MyApplication.mAppInstance.apiService.updateFirebaseToken(mAccessToken, body)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "updateFirebaseToken Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {

                                Log.e(TAG, "updateFirebaseToken Successful")
                                // getString returns the raw string when the response is a string
                                // and the text form when it is a nested object, so both shapes
                                // parse here.
                                val jsonObject = JSONObject(mJson.getString(Constants.RESPONSE))

                                // When notification_count is missing, the view receives no
                                // callback for a successful update.
                                if (jsonObject.has("notification_count")) {
                                    getView().onSuccess(jsonObject.getString("notification_count"))
                                }

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    fun getUserProfile(userId: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.getUserProfile(mAccessToken, userId)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "getProfileUser Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "getProfileUser Successful")
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // Unlike getProfile, this passes the model to the view and stores
                                // nothing, because it may describe another user.
                                getView().onUserModel(mData)
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    fun cancelBookedCar(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.cancelCarBooking(mAccessToken, id)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "cancelBookedCar Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "cancelBookedCar Successful")
                                // On success the view receives the server's message rather than
                                // any data.
                                getView().onSuccess(mJson.getString(Constants.MESSAGE))
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    fun cancelBookedRide(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.cancelRideBooking(mAccessToken, id)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "cancelBookedRide Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "cancelBookedRide Successful")
                                getView().onSuccess(mJson.getString(Constants.MESSAGE))
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * Only fields that are not null are sent. A null field is left out of the map, so the server
     * is never asked to clear it.
     */
    fun editProfile(userModel: UserModel) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // The map keys are multipart part names, and each value holds the text for that part.
        val paramMap: MutableMap<String, RequestBody> = HashMap()

        if (userModel.first_name != null) {
            paramMap[Constants.FIRST_NAME] = toRequestBody(userModel.first_name)
        }

        if (userModel.last_name != null) {
            paramMap[Constants.LAST_NAME] = toRequestBody(userModel.last_name)
        }

        if (userModel.email != null) {
            paramMap[Constants.EMAIL] = toRequestBody(userModel.email)
        }

        if (userModel.phone != null) {
            paramMap[Constants.PHONE] = toRequestBody(userModel.phone)
        }

        if (userModel.bio != null) {
            paramMap[Constants.BIO] = toRequestBody(userModel.bio)
        }

        if (userModel.passport_number != null) {
            paramMap["passport_number"] = toRequestBody(userModel.passport_number)
        }

        if (userModel.id_number != null) {
            paramMap["id_number"] = toRequestBody(userModel.id_number)
        }

        // The phone code is sent only together with a phone number. PHONE is set again here with
        // the same value, so the map still holds one PHONE entry.
        if (userModel.phone_code != null && userModel.phone != null) {
            paramMap[Constants.PHONE_CODE] = toRequestBody(userModel.phone_code)
            paramMap[Constants.PHONE] = toRequestBody(userModel.phone)
        }

        // The expiry date comes from the nested licence object, and it is skipped when either the
        // licence or its date is null.
        if (userModel.driving_licence?.expiry_date != null) {
            paramMap["driving_licence_expire_date"] =
                toRequestBody(userModel.driving_licence?.expiry_date)
        }

        MyApplication.mAppInstance.apiService.editProfile(mAccessToken, paramMap)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    // Here the loading bar is cleared before the status check, so every response
                    // code turns it off.
                    getView().enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "editProfile Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "editProfile Successful")
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // The parsed model and the server message are both passed on, so
                                // the message can still be shown after that step.
                                updateOnFirebase(mData,mJson.getString(Constants.MESSAGE))

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    // A transport failure also turns the loading bar off before the error is
                    // reported.
                    getView().enableLoadingBar(false)
                    onServerError()
                }
            })
    }
}
