package com.alnobex.presenter

import android.content.Context
import android.util.Log

import com.alnobex.R
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.SearchCarModel
import com.alnobex.models.SearchRideModel
import com.alnobex.models.TransactionModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserPresenter : BasePresenter<IUserView>() {

    /**
     * These lateinit fields must be assigned before any request method runs. Reading one unset
     * throws UninitializedPropertyAccessException, because the network check uses context and
     * every call sends mAccessToken.
     */
    private lateinit var TAG: String
    private lateinit var context: Context
    private lateinit var mAccessToken: String

    fun giveUserReview(bookingId: String, mType: String, userId: String?,
                       rating: String?, comment: String?) {
        getView().enableLoadingBar(true)
        // The bar is turned on first and switched off again here, so an offline call never leaves
        // it showing. The request is not queued when there is no network.
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        val map = HashMap<String, RequestBody>()
        // A null argument leaves its field out of the multipart map instead of sending an empty
        // part, so the request carries only the fields the caller gave.
        if (userId != null) {
            map["user_id"] = userId.toRequestBody()
        }
        if (rating != null) {
            map["rating"] = rating.toRequestBody()
        }
        if (comment != null) {
            map["comment"] = comment.toRequestBody()
        }
        MyApplication.mAppInstance.apiService.giveUserReview(mAccessToken, mType, bookingId, map).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // isSuccessful alone accepts any 2xx code. Requiring exactly 200 sends codes such
                // as 201 or 204 to onTokenExpired(response) along with the error codes.
                if (response.isSuccessful && response.code() == 200) {
                    // The loading bar is hidden here only for a 200 reply. On every other outcome,
                    // hiding it is left to onTokenExpired, onServerError or onSomethingWentWrong.
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        // Only a status of "false", in any letter case, counts as failure. Any
                        // other value, including a missing message on success, falls to the else
                        // branch, and a missing key throws JSONException.
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "giveUserReview Failed")
                            // When the logout key is present, onError is never called. The server
                            // message is shown only when that key is absent.
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "giveUserReview Successful")
                            getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }
                } else {
                    onTokenExpired(response)
                }
            }

            // This runs when no HTTP response arrived at all, for example on a network or I/O
            // failure or a cancelled call. Server replies with error codes go through onResponse
            // instead.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    fun getMoreData(url: String, model: Any) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The page URL comes from a previous onNextUrl value and is passed through as given, with
        // the access token attached.
        MyApplication.mAppInstance.apiService.getMore(url, mAccessToken).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "getMoreData Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            val safeJsonObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            // The model argument is never read; only its runtime class picks which
                            // list type the "data" array is parsed into and which view callback
                            // gets it. The checks are separate ifs, not else-ifs, and a model
                            // matching none of them still gets page details and the next URL
                            // below.
                            if (model is TransactionModel) {
                                val transactionList = Gson().fromJson<ArrayList<TransactionModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<TransactionModel>>() {}.type)
                                getView().onTransactionList(transactionList)
                            }
                            if (model is OfferCarModel) {
                                val transactionList = Gson().fromJson<ArrayList<OfferCarModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<OfferCarModel>>() {}.type)
                                // Only the offer-car list also passes the top-level message from
                                // outside "response". The search-car callback below does the same.
                                getView().onOfferCarList(transactionList, jsonObject.getString(Constants.MESSAGE))
                            }
                            if (model is BookCarModel) {
                                val transactionList = Gson().fromJson<ArrayList<BookCarModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<BookCarModel>>() {}.type)
                                getView().onBookCarList(transactionList)
                            }
                            if (model is OfferRideModel) {
                                val transactionList = Gson().fromJson<ArrayList<OfferRideModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<OfferRideModel>>() {}.type)
                                getView().onOfferRideList(transactionList)
                            }
                            if (model is BookRideModel) {
                                val transactionList = Gson().fromJson<ArrayList<BookRideModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<BookRideModel>>() {}.type)
                                getView().onBookRideList(transactionList)
                            }
                            // The page details are parsed from the whole "response" object, not
                            // just the "data" array. The view gets them after the list and before
                            // the next URL, in the same order in all three paging methods.
                            getView().onPageDetails(Gson().fromJson(safeJsonObject.toString(), PageDetailModel::class.java))
                            // With org.json on Android, getString turns a JSON null into the text
                            // "null", and throws JSONException if the key is missing. That
                            // exception is caught below and sent to onSomethingWentWrong.
                            getView().onNextUrl(safeJsonObject.getString(Constants.NEXT_PAGE))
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

    fun getMoreDataSearchCar(url: String, searchCarModel: SearchCarModel) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The same SearchCarModel is sent with every page request. Each page arrives as
        // OfferCarModel items, not SearchCarModel.
        MyApplication.mAppInstance.apiService.getMoreSearchCar(url, mAccessToken, searchCarModel).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "getMoreData Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            val safeJsonObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            val transactionList = Gson().fromJson<ArrayList<OfferCarModel>>(safeJsonObject.getJSONArray("data").toString(),
                                    object : TypeToken<ArrayList<OfferCarModel>>() {}.type)
                            getView().onOfferCarList(transactionList, jsonObject.getString(Constants.MESSAGE))
                            getView().onPageDetails(Gson().fromJson(safeJsonObject.toString(), PageDetailModel::class.java))
                            getView().onNextUrl(safeJsonObject.getString(Constants.NEXT_PAGE))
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

    fun getMoreDataSearchRide(url: String, searchRideModel: SearchRideModel) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.getMoreSearchRide(url, mAccessToken, searchRideModel).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "getMoreData Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            val safeJsonObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            // Search results are parsed as OfferRideModel but delivered through
                            // onRideSearchList, not onOfferRideList.
                            val transactionList = Gson().fromJson<ArrayList<OfferRideModel>>(safeJsonObject.getJSONArray("data").toString(),
                                    object : TypeToken<ArrayList<OfferRideModel>>() {}.type)
                            getView().onRideSearchList(transactionList)
                            getView().onPageDetails(Gson().fromJson(safeJsonObject.toString(), PageDetailModel::class.java))
                            getView().onNextUrl(safeJsonObject.getString(Constants.NEXT_PAGE))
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

    fun reportUser(id: String, mComment: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The key and value arrays pair up by index. Adding a field means adding it at the same
        // position in both.
        val requestBody = SystemUtility.createBuilder(
                arrayOf("comment"),
                arrayOf(mComment)).build()
        MyApplication.mAppInstance.apiService.reportUser(mAccessToken, id, requestBody).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "getMoreData Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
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
}
