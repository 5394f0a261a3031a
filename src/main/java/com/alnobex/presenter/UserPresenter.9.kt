package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.NotificationModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.TransactionModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter for account, notification, booking, offered-ride and wallet requests. Each public
 * method sends one request with mAccessToken and reports the outcome to the attached view through
 * IUserView callbacks.
 */
class UserPresenter : BasePresenter<IUserView>() {

    /**
     * These lateinit fields must be assigned before any request method runs. Reading one
     * unassigned throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var TAG: String
    /**
     * Passed as-is as the first argument of every apiService call in this class.
     */
    private lateinit var mAccessToken: String

    /**
     * The loading bar is shown before the network check, so the offline path must hide it again
     * before returning.
     */
    fun deleteAccount() {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .deleteAccount(mAccessToken)

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The bar is hidden before any branching, so every server reply clears it,
                // including non-200 ones.
                view.enableLoadingBar(false)
                // Only an exact 200 counts here. Any other code, even 201 or 204, goes to
                // onTokenExpired(response).
                if (response.isSuccessful && response.code() == 200) {
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        // Only a status of "false" (any letter case) is a failure. Any other
                        // value, such as "0", is treated as success. A missing status key throws
                        // JSONException and ends in onSomethingWentWrong.
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            view.onError(jsonObject.getString(Constants.MESSAGE))
                        } else {
                            // The fixed key "delete_account" lets the view tell this success apart
                            // from its other onSuccess results.
                            view.onSuccess("delete_account")
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            // Transport failures such as no route or a timeout land here, not in onResponse.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })

    }

    /**
     * No loading bar is shown for this request, so none of its branches touch it.
     */
    fun getNotifications() {
        if (!isNetworkAvailable()) {
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val getListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .getNotifications(mAccessToken)

        getListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getNotifications Failed")
                            // When the logout key is present, only the exact lowercase "true"
                            // calls onTokenExpired. Any other logout value sends nothing to the
                            // view, and the message is not shown.
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getNotifications Successful")
                            val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            // "data" must be a JSON array. A missing key or an object there throws
                            // JSONException.
                            val dataObject = responseObject.getJSONArray("data")

                            // The anonymous TypeToken subclass keeps the generic element type at
                            // runtime. A plain ArrayList::class would make Gson build untyped maps
                            // instead of NotificationModel.
                            val listType = object : TypeToken<ArrayList<NotificationModel>>() {}.type
                            val notificationsList: ArrayList<NotificationModel> = Gson().fromJson(dataObject.toString(), listType)
                            view.onNotificationList(notificationsList)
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
     * Both arguments are nullable in the signature, but the request needs them. A null for either
     * throws NullPointerException below, after the loading bar is already shown.
     */
    fun responseForCarBooking(bookingId: Int?, action: Int?) {

        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .responseForCarBooking(mAccessToken, bookingId!!.toString(), action!!.toString())

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    // Here the bar is hidden only inside the 200 branch. The non-200 and onFailure
                    // paths do not call enableLoadingBar(false) themselves.
                    view.enableLoadingBar(false)
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "responseForBooking Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "responseForBooking Successful")
                            // action is non-null here after the !! above. Its text, for example
                            // "2" for action 2, is echoed so the view knows which response was
                            // accepted.
                            view.onSuccess(jsonObject.getString(Constants.MESSAGE), action.toString())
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
     * Same flow as responseForCarBooking, but against the ride-booking endpoint.
     */
    fun responseForRideBooking(bookingId: Int?, action: Int?) {

        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .responseForRideBooking(mAccessToken, bookingId!!.toString(), action!!.toString())

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "responseForRideBooking Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "responseForRideBooking Successful")
                            // The view gets the server message plus the action code sent, for
                            // example "1" for action 1.
                            view.onSuccess(jsonObject.getString(Constants.MESSAGE), action.toString())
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
     * rideOfferModel is handed to apiService as the request payload.
     */
    fun offerRideBooking(rideOfferModel: OfferRideModel) {

        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .offerRide(mAccessToken, rideOfferModel)

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "offerRideBooking Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "offerRideBooking Successful")
                            // Unlike the booking responses, this success carries only the message,
                            // with no action code.
                            view.onSuccess(jsonObject.getString(Constants.MESSAGE))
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

    fun getWalletHistory() {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .getWalletHistory(mAccessToken)

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getWalletHistory Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            // A successful reply must hold RESPONSE.data as an array and
                            // RESPONSE.NEXT_PAGE. Either one missing throws JSONException.
                            val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            val dataObject = responseObject.getJSONArray("data")
                            val listType = object : TypeToken<ArrayList<TransactionModel>>() {}.type
                            val transactionsList: ArrayList<TransactionModel> = Gson().fromJson(dataObject.toString(), listType)
                            // The list is delivered before NEXT_PAGE is read. If that key is
                            // missing, the view has already received the transactions when
                            // onSomethingWentWrong runs.
                            view.onTransactionList(transactionsList)
                            // Passed to the view for loading the next page.
                            view.onNextUrl(responseObject.getString(Constants.NEXT_PAGE).toString())
                            Log.e(TAG, "getWalletHistory Successful")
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

    fun withdrawalMoney() {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        val creditsListCall: Call<ResponseBody> = MyApplication.mAppInstance
                .apiService
                .withdrawalMoney(mAccessToken)

        creditsListCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            // This log text reads "getWalletHistory" even though the call is
                            // withdrawalMoney.
                            Log.e(TAG, "getWalletHistory Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else if (jsonObject.has("error")) {
                                // If "error" exists but is not a JSON object, this throws
                                // JSONException and ends in onSomethingWentWrong.
                                val responseObject = jsonObject.getJSONObject("error")
                                if (responseObject.has("bank_details")) {
                                    // Only the string "1" selects the two-argument onError. The
                                    // extra "1" lets the view handle missing bank details apart
                                    // from other failures.
                                    if (responseObject.getString("bank_details") == "1") {
                                        view.onError(jsonObject.getString(Constants.MESSAGE), "1")
                                    } else {
                                        view.onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    view.onError(jsonObject.getString(Constants.MESSAGE))
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            view.onSuccess(jsonObject.getString(Constants.MESSAGE))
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
