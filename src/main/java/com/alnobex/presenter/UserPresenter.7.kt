package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.SearchCarModel
import com.alnobex.models.SearchRideModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter for ride and car search and detail calls. Every method follows the same sequence: show
 * loading, check the network, enqueue with the access token, then route the JSON envelope to the
 * view.
 */
class UserPresenter(private val context: Context, private var mAccessToken: String, private val TAG: String) : BasePresenter<IUserView>() {

    /**
     * Searches car offers. On success it sends the list, then the next-page value, then the page
     * details, in that order.
     */
    fun searchForCar(searchCarModel: SearchCarModel) {
        view.enableLoadingBar(true)
        // The network check runs before any request, so nothing is enqueued while offline. The
        // loading bar shown just above is hidden again before the error is reported.
        if ((!isNetworkAvailable)) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.searchForCar(mAccessToken, searchCarModel)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only an exact 200 reaches parsing. Any other 2xx code is handed to
                // onTokenExpired(response) along with the error codes. The loading bar is hidden
                // here, before parsing, so a JSON failure below still leaves it off.
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        // Only a status of "false", in any case, counts as a failure. Any other
                        // string, such as "0" or "no", takes the success branch. A missing status
                        // key throws and ends in onSomethingWentWrong.
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "borrowCarSearch Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                // When the logout key is present but is not exactly "true",
                                // neither onTokenExpired nor onError is called, so the view gets
                                // no message at all.
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "borrowCarSearch Successful")

                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            // The anonymous TypeToken subclass keeps the element type at runtime.
                            // A plain ArrayList class token would give Gson no element type for
                            // building OfferCarModel items.
                            val myType: Type = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                            val data = jsonObject.getJSONArray("data")
                            // An empty "data" array yields an empty list, which is still passed to
                            // the view.
                            val OfferCarModels = Gson().fromJson<ArrayList<OfferCarModel>>(data.toString(), myType)
                            view.onOfferCarList(OfferCarModels, responseObject.getString(Constants.MESSAGE))
                            // The list is delivered before the next-page and page-detail reads. If
                            // the next-page key is missing, the JSONException lands in
                            // onSomethingWentWrong after onOfferCarList has already run.
                            view.onNextUrl(jsonObject.getString(Constants.NEXT_PAGE))
                            // Page details are read from the same response object that holds
                            // "data" and the next-page value, not from a nested object.
                            view.onPageDetails(Gson().fromJson(jsonObject.toString(), PageDetailModel::class.java))

                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }

                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                onServerError()
            }
        })
    }


    /**
     * Same flow as searchForCar but for ride offers; onRideSearchList takes no message.
     */
    fun searchForRide(searchRideModel: SearchRideModel) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable)) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.searchForRide(mAccessToken, searchRideModel)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "searchForRide Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "searchForRide Successful")

                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            val myType: Type = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                            val data = jsonObject.getJSONArray("data")
                            val rideSearchModels = Gson().fromJson<ArrayList<OfferRideModel>>(data.toString(), myType)
                            view.onRideSearchList(rideSearchModels)
                            view.onNextUrl(jsonObject.getString(Constants.NEXT_PAGE))
                            view.onPageDetails(Gson().fromJson(jsonObject.toString(), PageDetailModel::class.java))
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }

                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                onServerError()
            }
        })
    }

    /**
     * Loads one car offer, with pickup and return locations flattened into the model.
     */
    fun getOfferCarDetails(postId: String, isHistory: Boolean, refer: Boolean) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable)) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The two flags are sent to the API as 1 for true and 0 for false.
        val call = MyApplication.mAppInstance.apiService.getOfferCarDetails(mAccessToken, postId, if (isHistory) 1 else 0, if (refer) 1 else 0)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "getOfferCarDetails Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getOfferCarDetails Successful")


                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            // The pickup and return sub-objects are copied into flat fields after
                            // Gson runs, so they overwrite whatever Gson put in those fields. Each
                            // field is set only when its key exists; an absent key leaves the Gson
                            // value in place.
                            val offerCarModel = Gson().fromJson(jsonObject.toString(), OfferCarModel::class.java)


                            // If "pickup" or "return" is present but is not a JSON object,
                            // getJSONObject throws and onSuccess is never called.
                            if (jsonObject.has("pickup")) {
                                val jsonObjectPickUp = jsonObject.getJSONObject("pickup")
                                if (jsonObjectPickUp.has("location")) {
                                    offerCarModel.pickupAddress = jsonObjectPickUp.getString("location")
                                }
                                if (jsonObjectPickUp.has("latitude")) {
                                    // getString turns a numeric coordinate into text, e.g. 6.5
                                    // becomes "6.5".
                                    offerCarModel.pickupLatitude = jsonObjectPickUp.getString("latitude")
                                }
                                if (jsonObjectPickUp.has("longitude")) {
                                    offerCarModel.pickupLongitude = jsonObjectPickUp.getString("longitude")
                                }
                            }
                            if (jsonObject.has("return")) {
                                val jsonObjectReturn = jsonObject.getJSONObject("return")
                                if (jsonObjectReturn.has("location")) {
                                    offerCarModel.returnAddress = jsonObjectReturn.getString("location")
                                }
                                if (jsonObjectReturn.has("latitude")) {
                                    offerCarModel.returnLatitude = jsonObjectReturn.getString("latitude")
                                }
                                if (jsonObjectReturn.has("longitude")) {
                                    offerCarModel.returnLongitude = jsonObjectReturn.getString("longitude")
                                }

                            }
                            view.onSuccess(offerCarModel)
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }

                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                onServerError()
            }
        })
    }

    /**
     * Loads one ride offer. Unlike the car details, no nested fields are copied.
     */
    fun getOfferRideDetails(rideId: String, isHistory: Boolean, refer: Boolean) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable)) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.getOfferRideDetails(mAccessToken, rideId, if (isHistory) 1 else 0, if (refer) 1 else 0)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "getOfferRideDetails Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getOfferRideDetails Successful")

                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            // Fields missing from the response keep the model defaults, since Gson
                            // does not fail on absent keys.
                            val rideOfferModel = Gson().fromJson(jsonObject.toString(), OfferRideModel::class.java)
                            view.onSuccess(rideOfferModel)
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }

                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                onServerError()
            }
        })
    }

    /**
     * Loads a car booking, parsed as an OfferCarModel and marked as booked.
     */
    fun getBookCarDetails(postId: String) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable)) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.getBookCarDetails(mAccessToken, postId)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "getOfferCarDetails Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getOfferCarDetails Successful")


                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            val offerCarModel = Gson().fromJson(jsonObject.toString(), OfferCarModel::class.java)


                            if (jsonObject.has("pickup")) {
                                val jsonObjectPickUp = jsonObject.getJSONObject("pickup")
                                if (jsonObjectPickUp.has("location")) {
                                    offerCarModel.pickupAddress = jsonObjectPickUp.getString("location")
                                }
                                if (jsonObjectPickUp.has("latitude")) {
                                    offerCarModel.pickupLatitude = jsonObjectPickUp.getString("latitude")
                                }
                                if (jsonObjectPickUp.has("longitude")) {
                                    offerCarModel.pickupLongitude = jsonObjectPickUp.getString("longitude")
                                }
                            }
                            if (jsonObject.has("return")) {
                                val jsonObjectReturn = jsonObject.getJSONObject("return")
                                if (jsonObjectReturn.has("location")) {
                                    offerCarModel.returnAddress = jsonObjectReturn.getString("location")
                                }
                                if (jsonObjectReturn.has("latitude")) {
                                    offerCarModel.returnLatitude = jsonObjectReturn.getString("latitude")
                                }
                                if (jsonObjectReturn.has("longitude")) {
                                    offerCarModel.returnLongitude = jsonObjectReturn.getString("longitude")
                                }

                            }
                            // Set after parsing, so it wins over any value in the body. This is
                            // the only difference from the getOfferCarDetails result.
                            offerCarModel.isBooked = true
                            view.onSuccess(offerCarModel)
                        }
                    } catch (e: JSONException) {
                        onSomethingWentWrong(e)
                    }

                } else {
                    onTokenExpired(response)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                onServerError()
            }
        })
    }

}
