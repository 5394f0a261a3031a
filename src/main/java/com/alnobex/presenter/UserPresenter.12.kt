package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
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

// This file shows part of the UserPresenter class. It covers the call requests (init, start and end
// a call), loading the call log and more call log pages, and loading the chat user list. Each one
// checks the network, sends a request and handles the response.
//
// Members used here and declared in other parts of the class:
//   fun onServerError()
//   private fun onSomethingWentWrong(e: JSONException)
//   private fun onTokenExpired(response: Response<ResponseBody>)
class UserPresenter(context: Context) : BasePresenter<IUserView>() {

    /**
     * Kept only to resolve string resources for offline messages.
     */
    private val mContext : Context = context
    private val TAG = UserPresenter::class.java.simpleName
    val prefManager = MyApplication.mAppInstance.prefManager
    /**
     * The id and token are read once, when the presenter is built. A token saved later is not sent
     * unless these vars are reassigned.
     */
    var mUserId = prefManager.getString(Constants.KEY_CUSTOMER_ID)
    var mAccessToken = prefManager.getString(Constants.KEY_TOKEN)
    private var mCustomerName = prefManager.getString(Constants.KEY_CUSTOMER_NAME)


    /**
     * Sends the five call fields to the server as a form built by SystemUtility. On success the
     * view gets the "id" from the reply. Every outcome, including the offline one, is reported
     * through the view and never returned.
     */
    fun initCall(
        sender_id: String,
        receiver_id: String,
        room_id: String,
        call_id: String,
        call_type: String
    ) {
        Log.e("ASDASDASDSADASD", "$sender_id  P")
        Log.e("ASDASDASDSADASD", "$receiver_id  P")
        Log.e("ASDASDASDSADASD", "$room_id  P")
        Log.e("ASDASDASDSADASD", "$call_id  P")
        Log.e("ASDASDASDSADASD", "$call_type  P")
        getView().enableLoadingBar(true)
        // The bar is shown first, so the offline branch must hide it again before returning.
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        val keys =
            arrayOf("sender_id", "receiver_id", "room_id", "call_id", "call_type")
        val data = arrayOf(sender_id, receiver_id, room_id, call_id, call_type)
        // keys and data are paired by index, so both arrays must list the fields in the same order
        // and have the same length.
        val requestBody = SystemUtility.createBuilder(keys, data).build()
        val apiService = MyApplication.mAppInstance.apiService
        apiService.initCall(mAccessToken, requestBody)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Only an exact 200 counts as success. A 201, 204 or any other status goes to
                    // onTokenExpired(response), as do 4xx and 5xx replies.
                    if (response.isSuccessful && response.code() == 200) {
                        // The loading bar is hidden before the body is parsed, so the error,
                        // logout, success and JSON-failure branches below all start with it off.
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            // A missing status key throws JSONException and ends in
                            // onSomethingWentWrong. Any value other than "false" in any case, such
                            // as "0", is taken as success.
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "checkAuthPayment Failed")
                                // When the logout key is present, the message is never shown. The
                                // view hears only when logout is exactly "true", compared
                                // case-sensitively, unlike status.
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                // The response field is read as text and parsed again. It may
                                // arrive either as a nested object or as a string holding JSON.
                                // Anything else throws JSONException.
                                val jsonRootObject =
                                    JSONObject(jsonObject.getString(Constants.RESPONSE))
                                // With no "id" in the reply, no success callback is made.
                                if (jsonRootObject.has("id")) {
                                    getView().onSuccess(jsonRootObject.getString("id"))
                                }

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        // Every reply that fails the check above ends here, and
                        // onTokenExpired(response) decides what it means.
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    // Reached when no HTTP reply arrived at all, for example on a timeout or
                    // connection failure. The throwable is not passed on.
                    onServerError()
                }
            })
    }

    /**
     * Sends callerId as given. The reply is handled exactly as in initCall, and the view gets the
     * reply's "id" through onSuccess.
     */
    fun startCall(callerId: String) {
        Log.e("ASDASDASDSADASD", "$callerId  P")
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        val apiService = MyApplication.mAppInstance.apiService
        apiService.startCall(mAccessToken, callerId)

            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "checkAuthPayment Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                val jsonRootObject =
                                    JSONObject(jsonObject.getString(Constants.RESPONSE))
                                if (jsonRootObject.has("id")) {
                                    getView().onSuccess(jsonRootObject.getString("id"))
                                }

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    onServerError()
                }
            })
    }

    /**
     * Same flow and reply handling as startCall, against the end-call endpoint.
     */
    fun endCall(callerId: String) {
        Log.e("ASDASDASDSADASD", "$callerId  P")
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        val apiService = MyApplication.mAppInstance.apiService
        apiService.endCall(mAccessToken, callerId)

            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "checkAuthPayment Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                val jsonRootObject =
                                    JSONObject(jsonObject.getString(Constants.RESPONSE))
                                if (jsonRootObject.has("id")) {
                                    getView().onSuccess(jsonRootObject.getString("id"))
                                }

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    onServerError()
                }
            })
    }

    /**
     * Loads the first call log page. Unlike the call requests, the response here must be a real
     * JSON object (getJSONObject), not a string holding JSON.
     */
    fun getCallLog() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        val apiService = MyApplication.mAppInstance.apiService
        apiService.callLogs(mAccessToken)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "checkAuthPayment Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                val jsonRootObject =
                                    jsonObject.getJSONObject(Constants.RESPONSE)
                                // The TypeToken keeps the list's item type, which a plain class
                                // literal would lose to erasure. Items may be null in the result.
                                val callLogList = Gson().fromJson<ArrayList<CallLogModels?>>(
                                    jsonRootObject.getString("data").toString(),
                                    object : TypeToken<ArrayList<CallLogModels?>?>() {}.type
                                )
                                // A missing "data" or "next_page_url" key throws JSONException.
                                // With the Android org.json getString, a JSON null next_page_url
                                // arrives as the text "null", so callers testing for the last page
                                // must match that text.
                                getView().onCallLogList(callLogList ,jsonRootObject.getString("next_page_url").toString())

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    onServerError()
                }
            })
    }
    /**
     * url is the next_page_url from the previous page and is used as given. Pages come back
     * through the same onCallLogList as the first page, so the view cannot tell them apart by
     * callback.
     */
    fun getMoreCallLogData(url: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        val apiService = MyApplication.mAppInstance.apiService
        apiService.getMore(url,mAccessToken)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "getMoreData Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                val jsonRootObject =
                                    jsonObject.getJSONObject(Constants.RESPONSE)
                                val callLogList = Gson().fromJson<ArrayList<CallLogModels?>>(
                                    jsonRootObject.getString("data").toString(),
                                    object : TypeToken<ArrayList<CallLogModels?>?>() {}.type
                                )
                                // Same parsing as getCallLog, so a page with an empty "data" array
                                // still reaches the view, along with its next_page_url.
                                getView().onCallLogList(callLogList, jsonRootObject.getString("next_page_url").toString())

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    onServerError()
                }
            })
    }

    /**
     * Sends the given user ids and gets back their chat user records. The ids are unique because
     * they come from a Set.
     */
    fun getChatUserList(usersList: Set<String>) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        // Copied into an ArrayList in the set's iteration order, which the server receives as-is.
        // An empty set still sends the request.
        val list: ArrayList<String> = ArrayList()
        for (s in usersList) {
            list.add(s)
        }
        val apiService = MyApplication.mAppInstance.apiService
        apiService.getChatUserList(mAccessToken,list)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val string = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString(Constants.STATUS)
                                    .equals("false", ignoreCase = true)
                            ) {
                                Log.e(TAG, "checkAuthPayment Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(
                                        jsonObject.getString(
                                            Constants.MESSAGE
                                        )
                                    )
                                }
                            } else {
                                // Here the response must be a JSON array. An object or a string
                                // throws JSONException.
                                val jsonRootArray = jsonObject.getJSONArray(Constants.RESPONSE)
                                val chatUserList = Gson().fromJson<ArrayList<ChatUserModels>>(jsonRootArray.toString(),
                                object : TypeToken<ArrayList<ChatUserModels>?>() {}.type
                            )
                                // The list is stored before the view is told, so a view that reads
                                // prefManager inside onUserList sees the new list.
                                MyApplication.mAppInstance.prefManager.setChatUserList(chatUserList)
                                getView().onUserList(chatUserList)
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    onServerError()
                }
            })
    }

}
