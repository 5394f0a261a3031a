package com.alnobex.presenter

import android.content.Context
import android.net.Uri
import android.util.Log

import com.alnobex.R
import com.alnobex.models.BankModel
import com.alnobex.models.CarModel
import com.alnobex.models.UserModel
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

// Sends the user's profile picture, driving licence, car and bank details to the server,
// loads the car details, and passes the results to the view.
class UserPresenter(private val context: Context) : BasePresenter<IUserView>() {
    private val TAG = UserPresenter::class.java.simpleName
    /**
     * Must be assigned before any request method runs. Reading this lateinit property while it is
     * unset throws UninitializedPropertyAccessException.
     */
    private lateinit var mAccessToken: String


    /**
     * Uploads the profile picture as one multipart file, read from the Uri string in profile_pic.
     * Unlike the other methods, the loading bar is hidden at the start of onResponse for every
     * reply.
     */
    fun updateProfileImage(userModel: UserModel) {
        // The bar is shown before the network check. The offline branch must hide it again,
        // because no callback will run.
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            var fileParts = prepareFilePart(context, "profile_pic", Uri.parse(userModel.profile_pic))
            MyApplication
                    .mAppInstance
                    .getApiService()
                    .updateProfileImage(mAccessToken, fileParts)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // Runs before the status check, so the bar is already hidden whichever
                            // branch follows.
                            view.enableLoadingBar(false)
                            // isSuccessful accepts any 2xx code, but only exactly 200 is parsed
                            // here. A 201 or 204 goes to onTokenExpired(response) like any failed
                            // reply.
                            if (response.isSuccessful && response.code() == 200) {
                                // From here on, `response` is the body text and no longer the
                                // Retrofit Response. The inner val shadows the callback parameter.
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    // The status match ignores case, so "FALSE" and "False" count
                                    // as failure too. If the status key is missing, getString
                                    // throws a JSONException, which the catch below handles.
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        Log.e(TAG, "updateProfileImage Failed")
                                        // When the logout key is present, only the value "true"
                                        // reaches the view. Any other value calls neither
                                        // onTokenExpired nor onError.
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "updateProfileImage Successful")
                                        // This userModel is built from the server's response
                                        // object and shadows the parameter. Both the saved copy
                                        // and the copy sent to Firebase come from the server
                                        // reply, not from the model passed in.
                                        var userModel = Gson().fromJson(
                                                jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                                UserModel::class.java)
                                        saveUserIntoSharedPerf(userModel)
                                        updateOnFirebase(userModel, jsonObject.getString(Constants.MESSAGE))
                                    }
                                } catch (e: JSONException) {
                                    onSomethingWentWrong(e)
                                }
                            } else {
                                onTokenExpired(response)
                            }
                        }

                        // Covers transport failures such as timeouts or no connection. Server
                        // replies with an error code go to onResponse instead.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            onServerError()
                        }
                    })
        }
    }

    /**
     * Fails with a NullPointerException before any request is made if driving_licence or its
     * expiry_date is null.
     */
    fun editDrivingLicence(userModel: UserModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            var fileParts = ArrayList<MultipartBody.Part>()
            // Every licence image becomes a separate part under the same name "driving_licence[]".
            // For example, two images give two parts and then the expiry date. With an empty image
            // list, only the expiry date is sent.
            for (img in 0 until userModel.driving_licence!!.image.size) {
                fileParts.add(prepareFilePart(context, "driving_licence[]", Uri.parse(userModel.driving_licence!!.image[img])))
           }

            MyApplication
                    .mAppInstance
                    .getApiService()
                    .editDrivingLicence(
                            mAccessToken,
                            fileParts,
                            RequestBody.create(MediaType.parse("multipart/form-data"),
                                    userModel.driving_licence!!.expiry_date!!))
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                            if (response.isSuccessful && response.code() == 200) {
                                view.enableLoadingBar(false)
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        Log.e(TAG, "editDrivingLicence Failed")
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "editDrivingLicence Successful")
                                        // After a successful edit, the stored driving-verified
                                        // flag is set back to "0".
                                        MyApplication.mAppInstance.getPrefManager().setDrivingVerified("0")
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

    /**
     * Every `!!` field below throws a NullPointerException while the request is being built. Then
     * nothing is sent and the loading bar stays shown.
     */
    fun addCarDetails(carModel: CarModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            var fileParts = ArrayList<MultipartBody.Part>()
            var imagesIDs = ArrayList<String>()
            // Images already on the server are sent by id, new ones are uploaded as files
            for (img in 0 until carModel.media.size) {
                // With three media items where two have an id, this gives two entries in imagesIDs
                // and one uploaded file part. Only items without an id need a readable full_url.
                if (carModel.media[img].id != null) {
                    imagesIDs.add(carModel.media[img].id.toString())
                } else {
                    // full_url is parsed as a local Uri for the upload, so new items are expected
                    // to hold a device path, not a server address.
                    fileParts.add(prepareFilePart(context, "images[]", Uri.parse(carModel.media[img].full_url)))
                }
            }

            MyApplication
                    .mAppInstance
                    .getApiService()
                    .addCarDetails(
                            mAccessToken,
                            fileParts,
                            imagesIDs,
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.name!!),
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.type!!),
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.company!!),
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.model_year!!),
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.color!!),
                            RequestBody.create(MediaType.parse("multipart/form-data"), carModel.regitration_number!!))
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                            if (response.isSuccessful && response.code() == 200) {
                                view.enableLoadingBar(false)
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        Log.e(TAG, "addCarDetails Failed")
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "addCarDetails Successful")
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

    /**
     * A reply that parses as JSON but has a malformed body reaches the view as onCarModel(null),
     * not as an error. The view must accept null.
     */
    fun getCarDetails() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication
                    .mAppInstance
                    .getApiService()
                    .carDetails(mAccessToken)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                            if (response.isSuccessful && response.code() == 200) {
                                view.enableLoadingBar(false)
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        Log.e(TAG, "getCarDetails Failed")
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "getCarDetails Successful")
                                        val carModel = Gson().fromJson(
                                                jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                                CarModel::class.java)
                                        view.onCarModel(carModel)
                                    }
                                } catch (e: JSONException) {
                                    // The loading bar was already hidden above, so the view only
                                    // gets the null model and no error message.
                                    view.onCarModel(null)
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

    /**
     * The whole BankModel is passed to the API call as is. No field is checked here, so an empty
     * or partial model is still sent.
     */
    fun addBankDetails(bankModel: BankModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication
                    .mAppInstance
                    .getApiService()
                    .addBank(mAccessToken, bankModel)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                            if (response.isSuccessful && response.code() == 200) {
                                view.enableLoadingBar(false)
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        // Runs when addBank returns status "false". The log text
                                        // still names getCarDetails.
                                        Log.e(TAG, "getCarDetails Failed")
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "getCarDetails Successful")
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

}
