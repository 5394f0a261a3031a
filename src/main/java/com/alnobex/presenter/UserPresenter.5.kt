package com.alnobex.presenter

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alnobex.R
import com.alnobex.models.BookCarModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.PageDetailModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter for offering a car and listing offered and booked cars. Every request sends
 * mAccessToken, which can be replaced after construction.
 */
class UserPresenter : BasePresenter<IUserView> {

    private val context: Context
    private val TAG: String
    var mAccessToken: String

    constructor(context: Context, accessToken:String, TAG: String) {
        this.context = context
        this.mAccessToken = accessToken
        this.TAG = TAG
    }

    /**
     * This method is used to Offer your Car
     *
     * @param context context used to read strings and image files
     * @param offerCarModel Model containing the car details to be offered
     */
    fun offerYourCar(context: Context, offerCarModel: OfferCarModel) {
        // The loading bar is turned on before the network check, so the offline branch must turn
        // it off again.
        view?.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view?.enableLoadingBar(false)
            view?.onError(context.getString(R.string.check_internet_connection))
            return
        }

        var imageParts: MutableList<MultipartBody.Part> = ArrayList()
        var index = 0
        // Each image becomes its own part under the same "images[]" name, so the server receives
        // them as one array. An empty list sends no image parts.
        while (index < offerCarModel.images.size) {
            val fileUri = Uri.parse(offerCarModel.images.get(index).full_url)
            imageParts.add(prepareFilePart(context, "images[]", fileUri))
            index++
        }

        // Any null field throws NullPointerException here, before the request is enqueued.
        var call: Call<ResponseBody> = MyApplication.mAppInstance.apiService.offerYourCar(mAccessToken, imageParts,
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.body_type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.gear_type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.name!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.rentPerDay!!.toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.manufacturer!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.manufacturerYear!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.registrationNumber!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.pickupAddress!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.pickupLatitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.pickupLongitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.returnAddress!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.returnLatitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.returnLongitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.kilometerReading!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.city!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.otherDetails!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.confirmation!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.is_driver()!!))
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                view?.enableLoadingBar(false)
                // Only 200 counts as success. Any other code, including other 2xx codes, goes to
                // onTokenExpired(response).
                if (response.isSuccessful && response.code() == 200) {
                    val jsonResponse = SystemUtility.bodyToString(response.body());
                    try {
                        val jsonObject = JSONObject(jsonResponse)
                        // A 200 response can still report failure through its status. "False" in
                        // any case counts as failure.
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "rentYourCar Failed")
                            // Only the exact lowercase "true" expires the token. If the logout key
                            // holds anything else, the view gets no callback.
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT).equals("true")) {
                                    view?.onTokenExpired()
                                }
                            } else {

                                view?.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "rentYourCar Successful")
                            // A successful response without a message gives the view no callback
                            // at all.
                            if (jsonObject.has(Constants.MESSAGE)) {
                                view?.onSuccess(jsonObject.getString(Constants.MESSAGE))
                            }
                        }
                    } catch (e: JSONException) {
                        // Catches a body that is not JSON or that lacks the status key, or the
                        // message key when status is false.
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
     * This method is used to list Offer Car
     */
    fun listOfferCar() {
        view?.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view?.enableLoadingBar(false)
            view?.onError(context.getString(R.string.check_internet_connection))
            return
        }
        var call: Call<ResponseBody> = MyApplication.mAppInstance.apiService.listOfferCar(mAccessToken!!)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Unlike offerYourCar, the loading bar is turned off here only for a 200 response.
                // Other codes are left to onTokenExpired(response).
                if (response.isSuccessful && response.code() == 200) {
                    view?.enableLoadingBar(false)
                    val jsonResponse = SystemUtility.bodyToString(response.body());
                    try {
                        val jsonObject = JSONObject(jsonResponse)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "listOfferCar Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT).equals("true")) {
                                    view?.onTokenExpired()
                                }
                            } else {

                                view?.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "listOfferCar Successful")

                            // The response object holds both the "data" array and the paging
                            // fields. That same object is parsed again into PageDetailModel.
                            val data = jsonObject.getJSONObject(Constants.RESPONSE)

                            // The TypeToken subclass keeps the ArrayList<OfferCarModel> element
                            // type at runtime, so Gson builds OfferCarModel items rather than
                            // generic maps.
                            val typeOf = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                            var offerCarModelList = Gson().fromJson<ArrayList<OfferCarModel>>(data.getJSONArray("data").toString(), typeOf)

                            // The list, then the page details, then the next URL reach the view in
                            // this order. A missing next-page key throws only after the list has
                            // already been delivered.
                            view?.onOfferCarList(offerCarModelList, jsonObject.getString(Constants.MESSAGE))
                            view?.onPageDetails(Gson().fromJson(data.toString(), PageDetailModel::class.java))
                            view?.onNextUrl(data.getString(Constants.NEXT_PAGE).toString())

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
     * This method is used to list booked cars
     */
    fun listBookCar() {
        view?.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view?.enableLoadingBar(false)
            view?.onError(context.getString(R.string.check_internet_connection))
            return
        }
        var call: Call<ResponseBody> = MyApplication.mAppInstance.apiService.listBookCar(mAccessToken!!)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // As in listOfferCar, the loading bar is turned off only for a 200 response.
                if (response.isSuccessful && response.code() == 200) {
                    view?.enableLoadingBar(false)
                    val jsonResponse = SystemUtility.bodyToString(response.body());
                    try {
                        val jsonObject = JSONObject(jsonResponse)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "listOfferCar Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT).equals("true")) {
                                    view?.onTokenExpired()
                                }
                            } else {

                                view?.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "listOfferCar Successful")

                            val data = jsonObject.getJSONObject(Constants.RESPONSE)

                            val typeOf = object : TypeToken<ArrayList<BookCarModel>>() {}.type
                            // The TypeToken keeps the BookCarModel element type, so Gson does not
                            // fall back to generic maps.
                            var bookCarModelList = Gson().fromJson<ArrayList<BookCarModel>>(data.getJSONArray("data").toString(), typeOf)

                            // Unlike listOfferCar, this passes neither the message nor a next-page
                            // URL to the view.
                            view?.onBookCarList(bookCarModelList)
                            view?.onPageDetails(Gson().fromJson(data.toString(), PageDetailModel::class.java))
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
