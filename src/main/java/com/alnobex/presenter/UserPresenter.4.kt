package com.alnobex.presenter

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alnobex.R
import com.alnobex.models.BankModel
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Sends the user account requests to the API and passes the parsed replies to the view.
class UserPresenter(private val context: Context) : BasePresenter<IUserView>() {
    private val TAG = UserPresenter::class.java.simpleName
    /**
     * Read once when the presenter is built, and every request from this instance sends this
     * value. The `!!` throws if the app instance, its pref manager or the stored token is null.
     */
    private var mAccessToken: String = MyApplication.mAppInstance?.prefManager?.accessToken!!

    fun getBankDetails() {
        view.enableLoadingBar(true)

        // The loading bar is shown first, so this early return must hide it again.
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val editProfileCall: Call<ResponseBody> =
            MyApplication.mAppInstance?.getApiService()!!.bankDetails(mAccessToken)
        editProfileCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only an exact 200 is parsed. Any other code, including other 2xx codes, goes to
                // onTokenExpired(response).
                if (response.isSuccessful() && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseModel = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseModel)
                        val status = jsonObject.getString(Constants.STATUS)
                        if (status.equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getCarDetails Failed")
                            // If LOGOUT is present but not "true", the view is not notified at
                            // all.
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                // If MESSAGE is missing, getString throws a JSONException, which
                                // ends in onSomethingWentWrong.
                                view.onError(jsonObject.getString(Constants.MESSAGE)!!)
                            }
                        } else {
                            Log.e(TAG, "getCarDetails Successful")
                            // getString throws if RESPONSE is absent. An empty value returns
                            // without a callback, and the loading bar was already hidden above.
                            if (jsonObject.getString(Constants.RESPONSE).isNullOrEmpty())
                                return
                            // getJSONObject throws a JSONException, which is caught below, if
                            // RESPONSE is not an object.
                            val model = Gson().fromJson(
                                jsonObject.getJSONObject(Constants.RESPONSE)
                                    .toString(), BankModel::class.java
                            )
                            view.onBankModel(model)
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

    fun changePassword(oldPassword: String, newPassword: String) {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        // Keys and values are paired by index, so both arrays must keep the same order and length.
        var formBody = SystemUtility.createBuilder(
            arrayOf(
                "old_password",
                "new_password"
            ),
            arrayOf(
                oldPassword,
                newPassword
            )
        ).build()

        val editProfileCall: Call<ResponseBody> =
            MyApplication.mAppInstance?.getApiService()!!.changePassword(
                mAccessToken,
                formBody
            )
        editProfileCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful() && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseModel = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseModel)
                        val status = jsonObject.getString(Constants.STATUS)
                        if (status.equals("false", ignoreCase = true)) {
                            Log.e(TAG, "changePassword Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else if (jsonObject.has(Constants.MESSAGE)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE)!!)
                            }
                        } else {
                            Log.e(TAG, "changePassword Successful")
                            // A success reply without a RESPONSE object throws here, so no success
                            // message is shown.
                            val jsnObj = jsonObject.getJSONObject(Constants.RESPONSE)
                            if (jsnObj.has("access_token")) {
                                // The new token goes to prefs only; mAccessToken above keeps the
                                // value it had at construction.
                                MyApplication.mAppInstance?.prefManager?.setAccessToken(
                                    jsnObj.getString(
                                        "access_token"
                                    )
                                )
                                // The success message is shown only when MESSAGE exists, whether
                                // or not a token came back.
                                if (jsonObject.has(Constants.MESSAGE)) {
                                    view.onSuccess(jsonObject.getString(Constants.MESSAGE))
                                }
                            } else {
                                if (jsonObject.has(Constants.MESSAGE)) {
                                    view.onSuccess(jsonObject.getString(Constants.MESSAGE))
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

    /**
     * This context parameter shadows the presenter's own context for the file parts and the
     * offline message.
     */
    fun editOfferYourCar(context: Context, model: OfferCarModel) {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        // New images are uploaded as files, already stored ones are sent by id
        val parts = java.util.ArrayList<MultipartBody.Part>()
        // Ids of images that are already stored, sent in place of re-uploading those images.
        val ids = java.util.ArrayList<String>()

        // An image with a null id is new and is uploaded as a file from its full_url. Any other
        // image is already stored and is sent only by its id.
        for (i in model.images.indices) {
            if (model.images[i].id == null) {
                val photo = Uri.parse(model.images[i].full_url)
                parts.add(prepareFilePart(context, "images[]", photo!!))
            } else {
                ids.add(model.images[i].id.toString())
            }
        }

        Log.e("SADASDADADADAD", model.is_driver + "")

        // Arguments are matched to the API method by position, so this order must follow its
        // parameter list. Each `!!` throws before anything is queued if that model field is null.
        val editProfileCall: Call<ResponseBody> =
            MyApplication.mAppInstance?.getApiService()!!.editOfferYourCar(
                mAccessToken,
                parts,
                model.id.toString(),
                ids,
                RequestBody.create(MediaType.parse("multipart/form-data"), model.body_type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.gear_type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.name!!),
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    model.rentPerDay!!.toString()
                ),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.manufacturer!!),
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    model.manufacturerYear!!
                ),
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    model.registrationNumber!!
                ),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.pickupAddress!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.pickupLatitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.pickupLongitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.returnAddress!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.returnLatitude!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.returnLongitude!!),
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    model.kilometerReading!!
                ),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.city!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.otherDetails!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.type!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.confirmation!!),
                RequestBody.create(MediaType.parse("multipart/form-data"), model.is_driver!!)
            )

        editProfileCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Hidden for every response here, before the status is checked. The other two
                // calls hide it only on the 200 path.
                view.enableLoadingBar(false)

                if (response.isSuccessful() && response.code() == 200) {
                    val responseModel = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseModel)
                        val status = jsonObject.getString(Constants.STATUS)
                        if (status.equals("false", ignoreCase = true)) {
                            Log.e(TAG, "rentYourCar Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE)!!)
                            }
                        } else {
                            Log.e(TAG, "rentYourCar Successful")
                            if (jsonObject.has(Constants.MESSAGE)) {
                                view.onSuccess(jsonObject.getString(Constants.MESSAGE))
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
