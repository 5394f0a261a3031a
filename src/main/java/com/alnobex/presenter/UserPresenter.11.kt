package com.alnobex.presenter

import android.content.Context
import android.util.Log

import com.alnobex.R
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserPresenter(private val context: Context) : BasePresenter<IUserView>() {

    /**
     * This must be assigned before any request method runs. Reading an unassigned lateinit
     * property throws UninitializedPropertyAccessException on the calling thread, before any
     * network call.
     */
    private lateinit var mAccessToken: String
    private val TAG = UserPresenter::class.java.simpleName


    /**
     * This hides the loading bar and shows the generic message whenever the body cannot be parsed
     * or a required key is missing. The server's own MESSAGE is lost in that case.
     */
    private fun onSomethingWentWrong(e: JSONException) {
        getView().enableLoadingBar(false)
        val string = context.getString(R.string.something_went_wrong)
        getView().onError(string)
        e.printStackTrace()
    }

    /**
     * Every response that is not exactly HTTP 200 ends up here, including other 2xx codes such as
     * 201 or 204. Only the loading bar is hidden and the view gets no error callback. A 401 is
     * only logged, and any other code, such as 500, passes without a log line.
     */
    private fun onTokenExpired(response: Response<ResponseBody>) {
        getView().enableLoadingBar(false)
        if (response.code() == 401) {
            Log.e(TAG, "Token Expired")
        }
    }

    /**
     * This is reached from onFailure, which covers requests that produced no HTTP response at all.
     * Errors returned with an HTTP status go to onTokenExpired instead.
     */
    fun onServerError() {
        getView().enableLoadingBar(false)
        Log.e(TAG, "Server Error")
        getView().onError(context.getString(R.string.server_error))
    }


    fun reportCar(id: String, mComment: String) {
        // The bar is shown before the connectivity check, so the offline branch must hide it again
        // before returning. Every path out of this method and its callback hides it once.
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // The report text is sent under the single form key "comment". The id travels as a
        // separate argument to the API call.
        val params = SystemUtility.createBuilder(
                arrayOf("comment"),
                arrayOf(mComment)
        ).build()

        // enqueue runs the request asynchronously. This method returns at once, and all view
        // updates for the result happen in the callback.
        MyApplication.mAppInstance.apiService.reportCar(mAccessToken, id, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Both checks are needed because isSuccessful also accepts 201 to 299.
                        // With only isSuccessful, a 204 would reach the JSON parsing below with an
                        // empty body and land in onSomethingWentWrong.
                        if (response.isSuccessful && response.code() == 200) {
                            // The bar is hidden before parsing, so the parse-failure, error and
                            // success branches below do not each need to hide it.
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                // The status comparison ignores case, so "False" and "FALSE" also
                                // count as failure. A body with no STATUS key throws JSONException
                                // and is reported through onSomethingWentWrong.
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "getMoreData Failed")

                                    // When LOGOUT is present but not exactly "true" (for example
                                    // "1" or "TRUE"), neither callback fires. The loading bar is
                                    // already hidden, so the request ends silently.
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    // This handler receives no response object, so no status-based logout check is
                    // possible here. Every failure shows the server_error text.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * This follows the same flow as reportCar but calls reportRide. Any change to the response
     * handling should be made in both.
     */
    fun reportRide(id: String, mComment: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        val params = SystemUtility.createBuilder(
                arrayOf("comment"),
                arrayOf(mComment)
        ).build()

        MyApplication.mAppInstance.apiService.reportRide(mAccessToken, id, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "getMoreData Failed")

                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * This request sends only the access token. The result reaches the view as onSuccess(Boolean)
     * rather than a message string.
     */
    fun walletHasPin() {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        MyApplication.mAppInstance.apiService.walletHasPin(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    // On success the pin flag comes from the nested RESPONSE
                                    // object's STATUS. This is a different field from the
                                    // top-level STATUS checked above. A missing RESPONSE object or
                                    // a non-boolean value throws JSONException.
                                    val dataObj = jsonObject.getJSONObject(Constants.RESPONSE)
                                    if (dataObj.has(Constants.STATUS))
                                        getView().onSuccess(dataObj.getBoolean(Constants.STATUS))
                                    else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    fun walletNewPin(pin: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // The same pin is sent as both "pin" and "pin_confirmation", so any server-side
        // confirmation match always passes from this client.
        val params = SystemUtility.createBuilder(
                arrayOf("pin", "pin_confirmation"),
                arrayOf(pin, pin)
        ).build()

        MyApplication.mAppInstance.apiService.walletNewPin(mAccessToken, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "getMoreData Failed")

                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    // Success is reported as a fixed true, and the server MESSAGE
                                    // is ignored.
                                    getView().onSuccess(true)
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * The request carries only "pin". The outcome is reported as a boolean through onSuccess in
     * both the accepted and rejected cases.
     */
    fun walletVerifyPin(pin: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        val params = SystemUtility.createBuilder(
                arrayOf("pin"),
                arrayOf(pin)
        ).build()

        MyApplication.mAppInstance.apiService.walletVerifyPin(mAccessToken, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "getMoreData Failed")

                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        // A rejected pin is reported as onSuccess(false), not
                                        // onError. A wrong pin is a normal answer here, and the
                                        // server MESSAGE is not shown.
                                        getView().onSuccess(false)
                                    }
                                } else {
                                    getView().onSuccess(true)
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * The server's MESSAGE is passed to the view on success, unlike walletNewPin, which reports a
     * fixed true.
     */
    fun walletChangePin(pin: String, password: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // The pin is duplicated into "pin_confirmation" as in walletNewPin. The password is sent
        // alongside it in the same form body.
        val params = SystemUtility.createBuilder(
                arrayOf("pin", "pin_confirmation", "password"),
                arrayOf(pin, pin, password)
        ).build()

        MyApplication.mAppInstance.apiService.walletChangePin(mAccessToken, params)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "getMoreData Failed")

                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * On a status of "false", the failure is logged under this method's name. The other methods
     * all log "getMoreData Failed".
     */
    fun checkAuthPayment() {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        MyApplication.mAppInstance.apiService.checkAuthPayment(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val stringData = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(stringData)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "checkAuthPayment Failed")

                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else {
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                    }
                                } else {
                                    // RESPONSE is read with getString and passed to the view
                                    // unchanged. A missing RESPONSE key throws JSONException.
                                    getView().onSuccess(jsonObject.getString(Constants.RESPONSE))
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else
                            onTokenExpired(response)
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

}
