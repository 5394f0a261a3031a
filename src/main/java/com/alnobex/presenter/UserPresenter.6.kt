package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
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
import java.util.ArrayList

/**
 * Presenter for the ride and car listing screens. Every public method follows the same flow: show
 * the loading bar, check the network, fetch with the stored access token, then hand parsed lists
 * and page details to the view.
 */
class UserPresenter : BasePresenter<IUserView> {

    private val context: Context
    private val TAG: String
    /**
     * Sent as the only argument of every list request in this class.
     */
    private var mAccessToken: String

    fun listOfferRide() {
        // The bar is switched on before the network check, so the early-return path below must
        // switch it off again to keep the calls paired.
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // Retrofit's enqueue delivers these callbacks on the Android main thread, which is why the
        // view is called directly from them.
        MyApplication.mAppInstance.apiService.listOfferRide(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Only HTTP 200 is parsed. Any other status, including other 2xx codes,
                        // goes to onTokenExpired(response).
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                // The status check is case-insensitive and only "false" counts as
                                // failure. Any other value, such as "true" or "0", takes the
                                // success branch. A missing STATUS key throws JSONException and
                                // ends in onSomethingWentWrong.
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listOfferRide Failed")
                                    // When LOGOUT is present, MESSAGE is never shown. Only the
                                    // exact, case-sensitive string "true" ends the session.
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listOfferRide Successful")
                                    // RESPONSE must be an object holding a "data" array. A missing
                                    // key or a wrong type throws JSONException before any view
                                    // callback runs.
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                                    // An empty "data" array yields an empty list, and the view is
                                    // still notified.
                                    val offerRideList = Gson().fromJson<ArrayList<OfferRideModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    getView().onOfferRideList(offerRideList)
                                    // Page details are read from the same RESPONSE object that
                                    // holds "data", so the paging fields sit beside the list
                                    // rather than inside it.
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
                                }
                            } catch (e: JSONException) {
                                onSomethingWentWrong(e)
                            }
                        } else {
                            // The response body is not read on this path. Only the Response object
                            // is passed on.
                            onTokenExpired(response)
                        }
                    }

                    // Called when no HTTP response arrives, for example on a connection error or a
                    // cancelled call.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onServerError()
                    }
                })
    }

    /**
     * Same flow as listOfferRide, but the list goes to onBookRideList. Booked rides are parsed
     * with OfferRideModel, so both endpoints share one item shape.
     */
    fun listBookRide() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listBookRide(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listBookRide Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listBookRide Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                                    val bookRideList = Gson().fromJson<ArrayList<OfferRideModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    getView().onBookRideList(bookRideList)
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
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
     * Car history differs from the other lists: the items are flagged as history, and the view
     * also receives the top-level MESSAGE and the next-page value.
     */
    fun listOfferCarHistory() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listOfferCarHistory(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listOfferCar Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listOfferCar Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                                    val offerCarList = Gson().fromJson<ArrayList<OfferCarModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    // The flag is set after parsing, so the view only ever
                                    // receives items already marked as history.
                                    for (item: OfferCarModel in offerCarList) item.setHistory(true)
                                    // MESSAGE is read from the top-level object, not from
                                    // RESPONSE. If it is missing, the throw happens before the
                                    // list is delivered.
                                    getView().onOfferCarList(offerCarList, jsonObject.getString(Constants.MESSAGE))
                                    // NEXT_PAGE is required here. If it is missing, the list has
                                    // already reached the view but onPageDetails is never called.
                                    getView().onNextUrl(responseObject.getString(Constants.NEXT_PAGE).toString())
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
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
     * Same as listOfferCarHistory, except that no message or next-page value is passed to the
     * view.
     */
    fun listBookCarHistory() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listBookCarHistory(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listOfferCar Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listOfferCar Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                                    val bookCarList = Gson().fromJson<ArrayList<OfferCarModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    // Items are marked as history before onBookCarList, matching
                                    // the offer-car history flow.
                                    for (item: OfferCarModel in bookCarList) item.setHistory(true)
                                    getView().onBookCarList(bookCarList)
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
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
     * History variant of listOfferRide. It reuses the onOfferRideList callback, so the history
     * flag is the only thing that tells these items apart.
     */
    fun listOfferRideHistory() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listOfferRideHistory(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listOfferRide Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listOfferRide Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                                    val offerRideList = Gson().fromJson<ArrayList<OfferRideModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    // The flag must be set before onOfferRideList, since the view
                                    // receives this same list instance.
                                    for (item: OfferRideModel in offerRideList) item.setHistory(true)
                                    getView().onOfferRideList(offerRideList)
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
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
     * History variant of listBookRide. The parsed list goes to onBookRideList unchanged.
     */
    fun listBookRideHistory() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listBookRideHistory(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject: JSONObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listBookRide Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        if (jsonObject.getString(Constants.LOGOUT) == "true")
                                            getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listBookRide Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                                    val bookRideList = Gson().fromJson<ArrayList<OfferRideModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    getView().onBookRideList(bookRideList)
                                    val model = Gson().fromJson(responseObject.toString(), PageDetailModel::class.java)
                                    getView().onPageDetails(model)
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
