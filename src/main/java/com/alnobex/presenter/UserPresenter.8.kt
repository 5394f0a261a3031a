package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.utility.Constants.LOGOUT
import com.alnobex.utility.Constants.MESSAGE
import com.alnobex.utility.Constants.RESPONSE
import com.alnobex.utility.Constants.STATUS
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserPresenter : BasePresenter<IUserView>() {
    private val context: Context = MyApplication.mAppInstance.applicationContext
    /**
     * Read once when the presenter is built, so every request from this instance sends that token
     * even if the stored token changes later.
     */
    private var mAccessToken: String = SystemUtility.getAuthToken(context)
    private val TAG = UserPresenter::class.java.simpleName

    fun getBookRideDetails(rideId: String) {
        // Shown before the network check; the offline branch hides it again before returning.
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.getBookRideDetails(mAccessToken, rideId)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Only 200 is handled as a reply; any other code, including other 2xx, goes to
                // onTokenExpired(response).
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject
                    try {
                        jsonData = JSONObject(responseBody)

                        // Any STATUS other than "false" (any case) counts as success. A missing
                        // STATUS makes getString throw, which lands in onSomethingWentWrong.
                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getBookRideDetails Failed")
                            // If LOGOUT is present but not "true", neither onTokenExpired nor
                            // onError is called.
                            if (jsonData.has(LOGOUT)) {
                                if (jsonData.getString(LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonData.getString(MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getBookRideDetails Successful")
                            // The RESPONSE object is turned back into text so Gson can map it onto
                            // BookRideModel. A missing RESPONSE throws JSONException.
                            val bookRideModel: BookRideModel = Gson().fromJson(
                                jsonData.getJSONObject(RESPONSE).toString(),
                                BookRideModel::class.java
                            )
                            getView().onSuccess(bookRideModel)
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            // Reached on transport failures such as no connection or a timeout, not on HTTP error
            // codes.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    fun bookCar(bookCarModel: BookCarModel) {
        // Here the network check runs before the loading bar is shown, so the false call only
        // keeps it off.
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        getView().enableLoadingBar(true)
        val call = MyApplication.mAppInstance.apiService.bookCar(mAccessToken, bookCarModel)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Hidden before parsing so every reply path, including errors, clears the bar.
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject
                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            getView().onError(jsonData.getString(MESSAGE))
                        } else {
                            // BookCarModel is used both as the request body and as the parsed
                            // reply type.
                            val bookRideModel: BookCarModel = Gson().fromJson(
                                jsonData.getJSONObject(RESPONSE).toString(),
                                BookCarModel::class.java
                            )
                            getView().onSuccess(bookRideModel)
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

    /**
     * Builds a multipart map of "ride_id" plus, for each date, "booking_date[i]" by position and
     * "seats[date]" keyed by the date text. For dates [A, B] and seats ["2", "1"] this sends
     * booking_date[0]=A, seats[A]=2, booking_date[1]=B, seats[B]=1. seatArray must have at least
     * as many entries as dateArray, or seatArray[i] throws IndexOutOfBoundsException. A repeated
     * date keeps both booking_date entries, but the later seats value overwrites the earlier one.
     */
    fun bookRide(
        rideId: String,
        seatArray: ArrayList<String>,
        dateArray: ArrayList<String>
    ) {
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        var i = 0
        val field: HashMap<String, RequestBody> = HashMap()
        field["ride_id"] = toRequestBody(rideId)
        // With no dates only "ride_id" is sent.
        if (dateArray.size > 0) {
            dateArray.forEach { date ->
                field["booking_date[$i]"] = toRequestBody(date)
                field["seats[$date]"] = toRequestBody(seatArray[i])
                i++
            }
        }
        getView().enableLoadingBar(true)
        val call = MyApplication.mAppInstance.apiService.bookRide(mAccessToken, field)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject

                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            getView().onError(jsonData.getString(MESSAGE))
                            Log.e(TAG, "bookRide Failed")
                        } else {
                            Log.e(TAG, "bookRide Successfully")
                            // On success the view is called only when RESPONSE holds an "id".
                            // Otherwise the call ends with no callback after the loading bar is
                            // hidden.
                            if (jsonData.has(RESPONSE)) {
                                val responseObject: JSONObject = jsonData.getJSONObject(RESPONSE)
                                if (responseObject.has("id")) {
                                    getView().onSuccess(responseObject.getString("id"))
                                }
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

    fun getPaymentUrl(type: String, id: String) {
        // Logs the payment type and id on every call, before the network check.
        Log.e(TAG, "TYPE : $type" + "  id : $id")
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call: Call<ResponseBody> =
            MyApplication.mAppInstance.apiService.getPaymentUrl(
                mAccessToken,
                type,
                id
            )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(
                        response.body()
                    )
                    val jsonData: JSONObject
                    try {
                        jsonData = JSONObject(responseBody)
                        if (jsonData.getString(STATUS)
                                .equals("false", ignoreCase = true)
                        ) {
                            getView().onError(jsonData.getString(MESSAGE))
                        } else {
                            if (jsonData.has(RESPONSE)) {
                                if (jsonData.getJSONObject(RESPONSE)
                                        .has("payment_url")
                                ) {
                                    // "proceed" is read whenever "payment_url" exists; if it is
                                    // absent, getString throws and the user sees
                                    // onSomethingWentWrong instead of the URL.
                                    getView().onPaymentUrl(
                                        jsonData.getJSONObject(RESPONSE)
                                            .getString("payment_url"),
                                        jsonData.getJSONObject(RESPONSE)
                                            .getString("proceed")
                                    )
                                } else {
                                    getView().onError(context.getString(R.string.something_went_wrong))
                                }
                            } else {
                                getView().onError(context.getString(R.string.something_went_wrong))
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

    fun deleteBookCar(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.deleteBookCar(
            mAccessToken,
            id
        )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject

                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            getView().onError(jsonData.getString(MESSAGE))
                            Log.e(TAG, "deleteBookCar Failed")
                        } else {
                            Log.e(TAG, "deleteBookCar Successfully")
                            // The server's MESSAGE is passed on as the success value, so a success
                            // reply without MESSAGE ends in onSomethingWentWrong.
                            getView().onSuccess(jsonData.getString(MESSAGE))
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

    fun deleteBookRide(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.deleteBookRide(
            mAccessToken,
            id
        )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject

                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            getView().onError(jsonData.getString(MESSAGE))
                            Log.e(TAG, "deleteBookRide Failed")
                        } else {
                            Log.e(TAG, "deleteBookRide Successfully")
                            getView().onSuccess(jsonData.getString(MESSAGE))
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

    fun logout() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.logout(
            mAccessToken
        )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject

                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            getView().onError(jsonData.getString(MESSAGE))
                            Log.e(TAG, "logout Failed")
                        } else {
                            Log.e(TAG, "logout Successfully")
                            // Passes the LOGOUT constant rather than server text, so the view can
                            // tell a logout success apart from other onSuccess strings.
                            getView().onSuccess(LOGOUT)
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
