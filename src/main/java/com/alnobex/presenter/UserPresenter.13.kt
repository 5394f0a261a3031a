package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter for wallet, payment and booking-check calls. Each method shows the loading bar, stops
 * with an error when offline, then sends the stored access token and passes the JSON reply to the
 * attached view.
 */
class UserPresenter(private val context: Context, private var mAccessToken: String, private val TAG: String) : BasePresenter<IUserView>() {

    fun paymentFailedOnBack(mType: String, mBookingId: String) {
        // The loading bar is shown before the connectivity check, so the offline branch has to
        // switch it off again.
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }

        // Keys and values are paired by position, so the two arrays must keep the same length and
        // order.
        val body = SystemUtility.createBuilder(
            arrayOf("type", "booking_id"),
            arrayOf(mType, mBookingId)
        ).build()
        val call = MyApplication.mAppInstance.apiService.paymentFailedOnBack(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    // The loading bar is cleared before parsing, so every branch below, including
                    // a parse failure, leaves it off.
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        // The server can report failure inside a 200 reply through a "false"
                        // status string, compared case-insensitively, so HTTP success alone does
                        // not mean the action succeeded.
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "paymentFailedOnBack Failed")
                            // When a logout key is present it decides the outcome on its own, and
                            // the message is shown only when that key is absent.
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            // On success, only the server's message is passed on.
                            getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                            Log.e(TAG, "paymentFailedOnBack Successfully")
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    // Every unsuccessful or non-200 HTTP reply is handed to
                    // onTokenExpired(response), whatever its code.
                    onTokenExpired(response)
                }
            }

            // Transport failures such as no connection or a timeout never reach onResponse and all
            // go to onServerError.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    fun addMoney(mMoney: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        val body = SystemUtility.createBuilder(arrayOf("money"), arrayOf(mMoney)).build()
        val call = MyApplication.mAppInstance.apiService.addMoney(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "addMoney Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            Log.e(TAG, "addMoney Successfully")
                            // This local shadows the Retrofit response for the rest of the branch.
                            val response = jsonObject.getJSONObject(Constants.RESPONSE)
                            // A payment URL is handed to the view with the fixed second argument
                            // "1". Without a URL, the top-level message is shown as an error even
                            // though the status was not false.
                            if (response.has("payment_url")) {
                                getView().onPaymentUrl(response.getString("payment_url"), "1")
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    fun verifyNumber(mPhone: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        // The phone code comes from stored preferences. When it is null, no request is sent and
        // neither callback runs.
        val mPhoneCode = MyApplication.mAppInstance.prefManager.phoneCode
        if (mPhoneCode != null) {
            val body = SystemUtility.createBuilder(
                arrayOf("phone_code", "phone"),
                arrayOf(mPhoneCode, mPhone)
            ).build()
            val call = MyApplication.mAppInstance.apiService.verifyNumber(this.mAccessToken, body)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val responseBody = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "verifyNumber Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(jsonObject.getString(Constants.MESSAGE))
                                }

                            } else {
                                Log.e(TAG, "verifyNumber Successfully")
                                // Gson maps the response object onto UserModel. A missing or
                                // non-object response throws at getJSONObject before Gson is
                                // reached.
                                val model = Gson().fromJson(
                                    jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // The parsed user is passed to the view only when the status was
                                // not false.
                                getView().onUserModel(model)
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    onServerError()
                }
            })
        }
    }

    fun sendMoney(mUserId: String, mAmount: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        val body = SystemUtility.createBuilder(arrayOf("user_id", "amount"), arrayOf(mUserId, mAmount))
            .build()
        val call = MyApplication.mAppInstance.apiService.sendMoney(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "sendMoney Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            Log.e(TAG, "sendMoney Successfully")
                            // Success shows only the server's message, with no balance or model
                            // returned.
                            getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    fun setCheckWalletForBooking(type: String, booking_id: String, status: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        // This call takes its fields as separate arguments instead of a built form body.
        val call = MyApplication.mAppInstance.apiService.setCheckWalletForBooking(
            this.mAccessToken, type, booking_id, status
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "setCheckWalletForBooking Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "setCheckWalletForBooking Successfully")
                            // The reply shape depends on type. BOOKED_CAR_TYPE yields an
                            // OfferCarModel, and any other value yields a BookRideModel.
                            if (type == Constants.BOOKED_CAR_TYPE) {
                                Log.e(TAG, "getOfferCarDetails Successful")
                                val response = jsonObject.getJSONObject(Constants.RESPONSE)
                                // Gson fills the model from the response first. The nested pickup
                                // and return objects are then copied onto it by hand, so they must
                                // come after this line or Gson's values would not be the ones
                                // overwritten.
                                val offerCarModel = Gson().fromJson(response.toString(), OfferCarModel::class.java)
                                // Each nested key is copied only when present, so an absent key
                                // leaves whatever Gson set.
                                if (response.has("pickup")) {
                                    val pickup = response.getJSONObject("pickup")
                                    if (pickup.has("location")) {
                                        offerCarModel.setPickupAddress(pickup.getString("location"))
                                    }
                                    if (pickup.has("latitude")) {
                                        offerCarModel.setPickupLatitude(pickup.getString("latitude"))
                                    }
                                    if (pickup.has("longitude")) {
                                        offerCarModel.setPickupLongitude(pickup.getString("longitude"))
                                    }
                                }
                                if (response.has("return")) {
                                    val isReturn = response.getJSONObject("return")
                                    if (isReturn.has("location")) {
                                        offerCarModel.setReturnAddress(isReturn.getString("location"))
                                    }
                                    if (isReturn.has("latitude")) {
                                        offerCarModel.setReturnLatitude(isReturn.getString("latitude"))
                                    }
                                    if (isReturn.has("longitude")) {
                                        offerCarModel.setReturnLongitude(isReturn.getString("longitude"))
                                    }
                                }
                                // Always set to true on this path before the model reaches the
                                // view.
                                offerCarModel.isBooked = true
                                getView().onSuccess(offerCarModel)
                            } else {
                                val bookRideModel = Gson().fromJson<BookRideModel>(
                                    jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                    BookRideModel::class.java
                                )
                                getView().onSuccess(bookRideModel)
                            }
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

}
