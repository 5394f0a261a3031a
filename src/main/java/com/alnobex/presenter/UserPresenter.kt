/*
 * Connects screens that implement IUserView to the app's REST API, to Firebase Auth and to the
 * Firebase Realtime Database. Most public methods run the same steps: call enableLoadingBar(true),
 * stop with an error when isNetworkAvailable() is false, build form fields or multipart parts, and
 * enqueue a Retrofit call carrying the access token read from prefs. The reply's JSON envelope is
 * read by the STATUS, MESSAGE, RESPONSE and LOGOUT keys from Constants, and the result goes to one
 * view callback. Most non-200 replies, failed calls and malformed JSON go to the three private
 * helpers near the end of the class. Login chains login, loginWithFirebase, getProfile and
 * saveUserIntoSharedPerf, so prefs are filled before the view receives the user.
 */
package com.alnobex.presenter

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import com.alnobex.models.BankModel
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.models.CallLogModel
import com.alnobex.models.CallModel
import com.alnobex.models.CarModel
import com.alnobex.models.CountryModel
import com.alnobex.models.FireMessage
import com.alnobex.models.FireUser
import com.alnobex.models.NotificationModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.models.SearchCarModel
import com.alnobex.models.SearchRideModel
import com.alnobex.models.TransactionModel
import com.alnobex.utility.Constants.LOGOUT
import com.alnobex.utility.Constants.MESSAGE
import com.alnobex.utility.Constants.RESPONSE
import com.alnobex.utility.Constants.STATUS
import com.alnobex.utility.FileUtils
import com.alnobex.utility.FireHelper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.lang.reflect.Type
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The constructor's Context is used for string resources, for resolving file URIs and for
 * FireHelper. Most public methods call view or getView() from BasePresenter in their first steps,
 * so a view has to be available before they are called.
 */
class UserPresenter(private val context: Context) : BasePresenter<IUserView>() {
    /**
     * Uses the fully qualified class name as the log tag in most log lines. A few lines log under
     * the literal UserPresenter instead, so a log search should cover both.
     */
    private val TAG: String = UserPresenter::class.java.name
    // Read from prefs at each request, so a token renewed through another presenter (password change) is used at once.
    val mAccessToken: String get() = MyApplication.mAppInstance.prefManager.accessToken

    /**
     * Asks the server for the current app version and passes the android_version value from the
     * response object to view.onSuccess. No version comparison is made here.
     * enableLoadingBar(true) runs before the network check, so the offline branch has to turn it
     * off again.
     */
    fun checkAppUpdate() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            // The callback runs after the request completes. The view is looked up again at that
            // moment, not captured when the call starts.
            MyApplication.mAppInstance.apiService.checkUpdate().enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Needs both isSuccessful and a code of exactly 200. Another 2xx code, such as
                    // 201 or 204, takes the else branch to onTokenExpired(response) even though
                    // the HTTP layer reported success.
                    if (response.isSuccessful && response.code() == 200) {
                        view.enableLoadingBar(false)
                        // The body is read as one string for org.json. From this point the JSON
                        // envelope decides success, not the HTTP code.
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            // status is compared as text, ignoring case, so false, False and FALSE
                            // all count as failure and any other value counts as success. If the
                            // status key is missing, getString throws JSONException and the flow
                            // ends in onSomethingWentWrong.
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                // When a logout key is present, the message is never shown. A
                                // logout of "true" goes to onTokenExpired. Any other logout value
                                // makes no view call, and the loading bar has already been turned
                                // off.
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        view.onTokenExpired()
                                    }
                                } else {
                                    view.onError(jsonObject.getString(Constants.MESSAGE))
                                }
                            } else {
                                // A successful reply without android_version leads to no callback.
                                // The version string is passed on unchanged.
                                jsonObject.getJSONObject(Constants.RESPONSE).apply {
                                    if (has("android_version")) view.onSuccess(getString("android_version"))
                                }
                            }
                        } catch (e: JSONException) {
                            // Malformed JSON, or a missing key read with a get method, ends here.
                            // The bar is turned off and the generic error is shown.
                            onSomethingWentWrong(e)
                        }
                    } else {
                        // For a non-200 reply, onTokenExpired decides between session expiry and a
                        // generic retry message by looking at the HTTP reason phrase.
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Retrofit calls onFailure for failed connections, timeouts and cancelled
                    // calls. Each of these shows the same generic error as a server fault.
                    onServerError()
                }
            })
        }
    }

    /**
     * Sends the registration model so the server can check its email and phone, then reports the
     * server message through onSuccess or onError. Unlike checkAppUpdate, enableLoadingBar(true)
     * is called only after the network check passes.
     */
    fun checkEmailAndPhone(userModel: UserModel) {
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            // Logs the whole model through its toString at error level on every call.
            Log.e(TAG, "IN Registration : $userModel")
            view.enableLoadingBar(true)
            MyApplication.mAppInstance.apiService.checkEmailAndPhone(userModel).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The bar is turned off before any status check, so every reply that arrives
                    // clears it, whether the outcome is success or failure.
                    view.enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                // A false status here always shows the message. This method does
                                // not check a LOGOUT flag.
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "checkEmailAndPhone Failed")
                            } else {
                                Log.e(TAG, "checkEmailAndPhone Successfully")
                                // Success carries only the server message. No model is parsed from
                                // the reply.
                                view.onSuccess(jsonObject.getString(Constants.MESSAGE))
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        // A non-200 reply goes through the reason-phrase check in onTokenExpired.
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
     * Creates the account from userModel. On success the view receives both the server message and
     * the UserModel parsed from the response object.
     */
    fun register(userModel: UserModel) {
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            Log.e(TAG, "IN Registration : $userModel")
            view.enableLoadingBar(true)
            MyApplication.mAppInstance.apiService.register(userModel).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Log.e("UserPresenter", response.toString())
                    // The bar is cleared as soon as any reply arrives.
                    view.enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                // Server-side validation failures arrive as a false status. Their
                                // message goes straight to onError, and a LOGOUT flag is not
                                // examined.
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Registration Failed")
                            } else {
                                Log.e(TAG, "Registration Successfully")
                                // Gson maps the keys of the response object onto UserModel fields
                                // by name. A missing response object throws JSONException before
                                // onSuccess runs, so the view gets the generic error instead of
                                // the message.
                                view.onSuccess(jsonObject.getString(Constants.MESSAGE), Gson().fromJson(jsonObject.getJSONObject(Constants.RESPONSE).toString(), UserModel::class.java))
                            }

                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        // In this method, a non-200 reply is always reported as a server error.
                        // The Unauthorized reason check in onTokenExpired is not used.
                        onServerError()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    onServerError()
                }
            })
        }
    }

    /**
     * Posts email, password and the fixed device value android as a form, then continues into
     * loginWithFirebase. The view learns of a successful login only later, through onUserModel
     * from getProfile's chain.
     */
    fun login(email: String, password: String) {
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            view.enableLoadingBar(true)
            // Keys and values are given as two parallel arrays in matching order. email pairs with
            // the email argument, password with password, and device with android.
            val builder = SystemUtility.createBuilder(arrayOf("email", "password", "device"), arrayOf(email, password, "android"))
            MyApplication.mAppInstance.apiService.login(builder.build()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // On success the bar stays on, because loginWithFirebase and getProfile
                    // follow. getProfile turns it off, as does a failed Firebase sign-in.
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                // A rejected login turns the bar off here, because no further call
                                // follows.
                                view.enableLoadingBar(false)
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Login Failed")
                            } else {
                                Log.e(TAG, "Login Successful")
                                // The flow continues only when the response object contains
                                // accessToken. Otherwise no further call is made.
                                jsonObject.getJSONObject(Constants.RESPONSE)?.apply {
                                    if (has("accessToken")) {
                                        MyApplication.mAppInstance.prefManager.apply {
                                            // The token is stored before the Firebase step.
                                            // getProfile reads mAccessToken from prefs when it
                                            // builds its request, so it sends this new token.
                                            setAccessToken(jsonObject.getJSONObject(Constants.RESPONSE).getString("accessToken"))
                                        }
                                        // Builds the international phone string from phone_code
                                        // and phone. For example, phone_code 1 and phone 5550100
                                        // give +15550100. A missing phone_code or phone throws
                                        // JSONException, after the token has already been saved.
                                        loginWithFirebase("+" + jsonObject.getJSONObject(Constants.RESPONSE).getString("phone_code") + jsonObject.getJSONObject(Constants.RESPONSE).getString("phone"))
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        // A login reply that is not 200 goes through the same Unauthorized check
                        // as the authenticated calls.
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
     * Signs in to Firebase Auth with an e-mail address made by appending Constants.EMAIL_ALNOBEX
     * to the phone string. On success it marks the user as logged in and loads the profile. It is
     * called only from login, after the access token is stored.
     */
    private fun loginWithFirebase(phone: String) {
        // Checks the network again, because this runs after the login reply and the connection may
        // have dropped in the meantime.
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            Log.e(TAG, phone + Constants.EMAIL_ALNOBEX)
            // The listener runs when the Firebase task completes, whatever the result, and
            // branches on isSuccessful.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(phone + Constants.EMAIL_ALNOBEX, phone).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        Log.e(TAG, task.isSuccessful.toString())
                        // The login flag is set before getProfile runs. saveUserIntoSharedPerf
                        // sets it again once the profile arrives, so it stays true even if the
                        // profile request fails.
                        MyApplication.mAppInstance.prefManager.setLogin(true)
                        // getProfile calls enableLoadingBar(true) again while the bar is already
                        // on from login, then turns it off when its reply arrives.
                        getProfile()
                    } else {
                        Log.e(TAG, task.exception!!.message!!)
                        view.enableLoadingBar(false)
                        // A failed Firebase sign-in shows the generic error, not Firebase's own
                        // message. The access token saved by login stays in prefs.
                        view.onError(context.getString(R.string.something_went_wrong))
                    }
                }
            })
        }
    }

    /**
     * Requests a password reset for email. The result goes to the dedicated onForgot callback, not
     * to onSuccess, so screens can handle it separately.
     */
    fun forgot(email: String) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            // A form with the single field email.
            val builder = SystemUtility.createBuilder(arrayOf("email"), arrayOf(email))
            MyApplication.mAppInstance.apiService.forgot(builder.build()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        // The bar is turned off only inside the 200 branch. Other outcomes rely on
                        // the helper methods, which all turn it off themselves.
                        view.enableLoadingBar(false)
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Forgot Failed")
                            } else {
                                Log.e(TAG, "Forgot Successfully")
                                // onForgot receives the server message unchanged.
                                view.onForgot(jsonObject.getString(Constants.MESSAGE))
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
     * Loads the country list. Here the response value is a JSON array, not an object, and the
     * parsed list goes to onCountryList.
     */
    fun listCountry() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication.mAppInstance.apiService.listCountry().enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        view.enableLoadingBar(false)
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "countryList Failed")
                            } else {
                                Log.e(TAG, "countryList Successful")
                                val gson = Gson()

                                // getJSONArray throws JSONException if the response value is an
                                // object or a string, so the method depends on the server sending
                                // an array.
                                val jsonarr: JSONArray = jsonObject.getJSONArray(Constants.RESPONSE)
                                // The anonymous TypeToken subclass keeps ArrayList of CountryModel
                                // as a full Type object that Gson can read at run time.
                                val userModelListType = object : TypeToken<ArrayList<CountryModel?>?>() {}.type
                                // An empty array produces an empty list, and that list is still
                                // passed to the view.
                                val countryModels = gson.fromJson<ArrayList<CountryModel>>(jsonarr.toString(), userModelListType)
                                Log.e(TAG, countryModels.toString())
                                view.onCountryList(countryModels)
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
     * Fetches the signed-in user's profile with the current token and hands it to
     * saveUserIntoSharedPerf, which ends by calling onUserModel. login runs it through
     * loginWithFirebase, and callers can also run it on its own.
     */
    fun getProfile() {
        getView().enableLoadingBar(true)
        // Returns early when offline, instead of using an else block as the methods above do. The
        // effect is the same.
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // mAccessToken is read at this moment, so a token that login stored just before is the one
        // sent.
        MyApplication.mAppInstance.apiService.profile(mAccessToken)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            // Before the LOGOUT check, a failed profile load is logged under the
                            // getProfile label.
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "getProfile Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "getProfile Successful")
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // The view is not called here directly. saveUserIntoSharedPerf
                                // writes prefs and Firebase first and calls onUserModel last.
                                saveUserIntoSharedPerf(mData)

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * Registers the device's push token with the server, along with timezone, device, version and
     * SDK fields, and reports notification_count from the reply through onSuccess. It makes no
     * network check and never calls enableLoadingBar(true), though a 200 reply turns the bar off.
     */
    fun updateFirebaseToken(tokenId: String) {
        // These names are the form field keys, paired by position with the values built below.
        var token_part = "token"
        var time_zone_part = "timezone"
        var device_part = "device"
        var version_code_part = "version_code"
        var version_name_part = "version_name"
        val android_version_part = "android_version"

        // Each of the three starts as an empty string, so a value that is not overwritten is sent
        // empty rather than null.
        var androidVersion: String? = ""
        var version_name: String? = ""
        var version_code: String? = ""
        try {
            // version_code and version_name are fixed literals in the code and are not read from
            // the installed package. Only the SDK level is read at run time.
            version_code = 6.toString()
            version_name = "1.1"

            try {
                androidVersion = Build.VERSION.SDK_INT.toString()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.message + "")
            }

        } catch (e: java.lang.Exception) {

            Log.e(TAG, e.message + "")
        }

        // The device's default TimeZone id, for example Europe/London, is sent as text.
        val timezone = TimeZone.getDefault().id
        val str_token_id = tokenId
        val str_time_zone = timezone
        val str_device = "android"
        val str_version_code = version_code
        val str_version_name = version_name
        val str_version_android = androidVersion

        // Keys and values line up by index: token, timezone, device, version_code, version_name
        // and android_version.
        val headers = arrayOf(
            token_part,
            time_zone_part,
            device_part,
            version_code_part,
            version_name_part,
            android_version_part
        )

        val values = arrayOf(
            str_token_id,
            str_time_zone,
            str_device,
            str_version_code,
            str_version_name,
            str_version_android
        )

        // The form is built once, before the call, so later changes to these locals have no
        // effect.
        val body = SystemUtility.createBuilder(headers, values).build()

        MyApplication.mAppInstance.apiService.updateFirebaseToken(mAccessToken, body)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "updateFirebaseToken Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {

                                Log.e(TAG, "updateFirebaseToken Successful")
                                // The response value is read as text and parsed again. This works
                                // whether the server sends an object or an object serialized as a
                                // string. Any other text throws JSONException.
                                val jsonObject = JSONObject(mJson.getString(Constants.RESPONSE))

                                if (jsonObject.has("notification_count")) {
                                    // notification_count is passed to onSuccess as a string. If
                                    // the key is absent, the view gets no callback.
                                    getView().onSuccess(jsonObject.getString("notification_count"))
                                }

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * Loads another user's profile by userId and hands the parsed UserModel straight to
     * onUserModel. Unlike getProfile, it does not touch prefs or Firebase, so the signed-in user's
     * stored data is left alone.
     */
    fun getUserProfile(userId: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.getUserProfile(mAccessToken, userId)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "getProfileUser Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "getProfileUser Successful")
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // This is the same onUserModel callback that getProfile uses, so a
                                // screen that calls both needs its own way to tell the two results
                                // apart.
                                getView().onUserModel(mData)
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * Cancels a car booking by id. On success the server message goes to onSuccess.
     */
    fun cancelBookedCar(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.cancelCarBooking(mAccessToken, id)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "cancelBookedCar Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "cancelBookedCar Successful")
                                // No model is returned. The view has to reload any list that shows
                                // this booking.
                                getView().onSuccess(mJson.getString(Constants.MESSAGE))
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * The ride version of cancelBookedCar. Replies are handled the same way against the ride
     * cancellation endpoint.
     */
    fun cancelBookedRide(id: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.cancelRideBooking(mAccessToken, id)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "cancelBookedRide Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "cancelBookedRide Successful")
                                getView().onSuccess(mJson.getString(Constants.MESSAGE))
                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    onServerError()
                }
            })
    }

    /**
     * Sends only the profile fields that are not null, each as a text/plain multipart value, then
     * saves the returned user to prefs and Firebase through updateOnFirebase. Null fields are left
     * out of the request rather than sent empty.
     */
    fun editProfile(userModel: UserModel) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

        // The map keys become part names. A later put with the same key replaces the earlier body.
        val paramMap: MutableMap<String, RequestBody> = HashMap()

        // Each field has its own null check, because toRequestBody asserts its argument is not
        // null.
        if (userModel.first_name != null) {
            paramMap[Constants.FIRST_NAME] = toRequestBody(userModel.first_name)
        }

        if (userModel.last_name != null) {
            paramMap[Constants.LAST_NAME] = toRequestBody(userModel.last_name)
        }

        if (userModel.email != null) {
            paramMap[Constants.EMAIL] = toRequestBody(userModel.email)
        }

        if (userModel.phone != null) {
            paramMap[Constants.PHONE] = toRequestBody(userModel.phone)
        }

        if (userModel.bio != null) {
            paramMap[Constants.BIO] = toRequestBody(userModel.bio)
        }

        if (userModel.passport_number != null) {
            // passport_number and id_number use literal keys, while the other fields use
            // Constants.
            paramMap["passport_number"] = toRequestBody(userModel.passport_number)
        }

        if (userModel.id_number != null) {
            paramMap["id_number"] = toRequestBody(userModel.id_number)
        }

        // phone_code is sent only together with phone. phone was already added above, so this
        // second put replaces it with an equal body.
        if (userModel.phone_code != null && userModel.phone != null) {
            paramMap[Constants.PHONE_CODE] = toRequestBody(userModel.phone_code)
            paramMap[Constants.PHONE] = toRequestBody(userModel.phone)
        }

        // The ?. chain means a null driving_licence skips the expiry date rather than throwing.
        if (userModel.driving_licence?.expiry_date != null) {
            paramMap["driving_licence_expire_date"] =
                toRequestBody(userModel.driving_licence?.expiry_date)
        }

        MyApplication.mAppInstance.apiService.editProfile(mAccessToken, paramMap)
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    // The bar is turned off first, for every reply that arrives.
                    getView().enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val mResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val mJson = JSONObject(mResponse)
                            if (mJson.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "editProfile Failed")
                                if (mJson.has(Constants.LOGOUT)) {
                                    if (mJson.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(mJson.getString(Constants.MESSAGE))
                                }
                            } else {
                                Log.e(TAG, "editProfile Successful")
                                val mData = Gson().fromJson(
                                    mJson.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                // updateOnFirebase saves the user locally, then updates Firebase.
                                // The message reaches the view only at the end of that chain of
                                // listeners.
                                updateOnFirebase(mData,mJson.getString(Constants.MESSAGE))

                            }
                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onTokenExpired(response)
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    // The bar is turned off here and again inside onServerError.
                    getView().enableLoadingBar(false)
                    onServerError()
                }
            })
    }

    /**
     * Uploads userModel.profile_pic, a URI string, as the single file part named profile_pic, then
     * saves the returned user through updateOnFirebase. Only profile_pic is read from the model.
     */
    fun updateProfileImage(userModel: UserModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            // Inside prepareFilePart, FileUtils.getPath resolves the parsed URI to a file path
            // before the request body is built.
            var fileParts = prepareFilePart(context, "profile_pic", Uri.parse(userModel.profile_pic))
            MyApplication
                    .mAppInstance
                    .apiService
                    .updateProfileImage(mAccessToken, fileParts)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // The bar is turned off for every reply, before the status is checked.
                            view.enableLoadingBar(false)
                            if (response.isSuccessful && response.code() == 200) {
                                // This local hides the Response parameter inside this block. The
                                // else branch further down still sees the original Response.
                                val response = SystemUtility.bodyToString(response.body())
                                try {
                                    val jsonObject = JSONObject(response)
                                    if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                                        Log.e(TAG, "updateProfileImage Failed")
                                        if (jsonObject.has(Constants.LOGOUT)) {
                                            if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                                view.onTokenExpired()
                                            }
                                        } else {
                                            view.onError(jsonObject.getString(Constants.MESSAGE))
                                        }
                                    } else {
                                        Log.e(TAG, "updateProfileImage Successful")
                                        var userModel = Gson().fromJson(
                                                jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                                UserModel::class.java)
                                        // updateOnFirebase reaches the view through onUserModel
                                        // first and onSuccess later.
                                        updateOnFirebase(userModel, jsonObject.getString(Constants.MESSAGE))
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
     * Uploads every driving-licence image under the repeated part name driving_licence[], together
     * with the expiry date. driving_licence and its expiry_date must both be non-null, or the !!
     * assertions throw before any request is made.
     */
    fun editDrivingLicence(userModel: UserModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            // One part per image. The server receives them as an array because every part has the
            // same name ending in [].
            var fileParts = ArrayList<MultipartBody.Part>()
            // Each image string is parsed as a URI and turned into its own part. An empty image
            // list sends only the expiry date.
            for (img in 0 until userModel.driving_licence!!.image.size) {
                fileParts.add(prepareFilePart(context, "driving_licence[]", Uri.parse(userModel.driving_licence!!.image[img])))
           }

            MyApplication
                    .mAppInstance
                    .apiService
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
                                        // After a successful upload, the local driving-verified
                                        // flag is set to "0" without waiting for a profile reload.
                                        // saveUserIntoSharedPerf overwrites it only when the
                                        // server later sends a verified value.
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
     * Saves the user's car: new media as image files, stored media by id, and each text field as a
     * multipart body. Each text field is asserted non-null, so a missing name, type, company,
     * model_year, color or regitration_number throws before the call.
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
                // For media [id 7, new local URI], imagesIDs becomes ["7"] and fileParts holds one
                // images[] part.
                if (carModel.media[img].id != null) {
                    imagesIDs.add(carModel.media[img].id.toString())
                } else {
                    fileParts.add(prepareFilePart(context, "images[]", Uri.parse(carModel.media[img].full_url)))
                }
            }

            // Arguments are positional, so their order has to follow the parameter order of
            // apiService.addCarDetails.
            MyApplication
                    .mAppInstance
                    .apiService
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
                                // The bar is cleared only for a 200 reply. The other paths use the
                                // helpers, which clear it themselves.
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
     * Loads the user's car and passes it to onCarModel.
     */
    fun getCarDetails() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication
                    .mAppInstance
                    .apiService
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
                                        // The response object is mapped onto CarModel by field
                                        // name.
                                        val carModel = Gson().fromJson(
                                                jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                                CarModel::class.java)
                                        view.onCarModel(carModel)
                                    }
                                } catch (e: JSONException) {
                                    // A parse failure here is not treated as an error. The view
                                    // gets onCarModel(null), for example when the response value
                                    // is not a JSON object. The loading bar was already turned off
                                    // above.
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
     * Posts the bank model as the request body and passes the server message to onSuccess.
     */
    fun addBankDetails(bankModel: BankModel) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication
                    .mAppInstance
                    .apiService
                    .addBank(mAccessToken, bankModel)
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
                                        // No model is returned. A caller that wants the stored
                                        // details runs getBankDetails afterwards.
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
     * Loads the saved bank details and passes them to onBankModel.
     */
    fun getBankDetails() {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The call is built first and enqueued on the next statement. The two steps are split only
        // for readability.
        val editProfileCall: Call<ResponseBody> =
            MyApplication.mAppInstance?.apiService!!.bankDetails(mAccessToken)
        editProfileCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful() && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseModel = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseModel)
                        val status = jsonObject.getString(Constants.STATUS)
                        if (status.equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getCarDetails Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else {
                                view.onError(jsonObject.getString(Constants.MESSAGE)!!)
                            }
                        } else {
                            Log.e(TAG, "getCarDetails Successful")
                            // An empty response value returns without any view callback, with the
                            // loading bar already off. A response value that is present but is not
                            // a JSON object throws JSONException at the next step.
                            if (jsonObject.getString(Constants.RESPONSE).isNullOrEmpty())
                                return
                            val model = Gson().fromJson(
                                jsonObject.getJSONObject(Constants.RESPONSE)
                                    .toString(), BankModel::class.java
                            )
                            // Only a non-empty object reaches the view.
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

    /**
     * Sends the old and new password. A successful reply may carry a new access token, which
     * replaces the stored one.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        view.enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }

        // Field order old_password, new_password matches the value order.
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
            MyApplication.mAppInstance?.apiService!!.changePassword(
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
                            // The key here is access_token, while login reads accessToken, so a
                            // change to either endpoint's naming affects only one of the two
                            // methods.
                            val jsnObj = jsonObject.getJSONObject(Constants.RESPONSE)
                            if (jsnObj.has("access_token")) {
                                // The new token goes to prefs, where mAccessToken reads it for later calls.
                                MyApplication.mAppInstance?.prefManager?.setAccessToken(
                                    jsnObj.getString(
                                        "access_token"
                                    )
                                )
                                // Both branches end the same way: the message, if present, goes to
                                // onSuccess.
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
     * Updates the car offer with id model.id. New images are sent as files, kept images by id, and
     * every offer field as a text part. The context parameter hides the presenter's own context
     * for string lookup and file resolution, and every field passed with !! must be non-null.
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
        val ids = java.util.ArrayList<String>()

        // For images [new, id 12, new], parts gets two images[] entries and ids gets ["12"]. The
        // order of new images relative to kept ones is not sent.
        for (i in model.images.indices) {
            if (model.images[i].id == null) {
                val photo = Uri.parse(model.images[i].full_url)
                // photo!! is a non-null assertion on the parsed Uri.
                parts.add(prepareFilePart(context, "images[]", photo!!))
            } else {
                ids.add(model.images[i].id.toString())
            }
        }

        Log.e("UserPresenter", model.is_driver + "")

        // rentPerDay is converted with toString before wrapping, and every other field is passed
        // as it is. The argument order has to follow the parameter order of
        // apiService.editOfferYourCar.
        val editProfileCall: Call<ResponseBody> =
            MyApplication.mAppInstance?.apiService!!.editOfferYourCar(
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
                // The bar is cleared for every reply before the status check.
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
                            // A success without a message key makes no view call.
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


    /**
     * This method is used to Offer your Car
     *
     * @param context context used to read strings and image files
     * @param offerCarModel Model containing the car details to be offered
     */
    fun offerYourCar(context: Context, offerCarModel: OfferCarModel) {
        view?.enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            view?.enableLoadingBar(false)
            view?.onError(context.getString(R.string.check_internet_connection))
            return
        }

        var imageParts: MutableList<MultipartBody.Part> = ArrayList()
        var index = 0
        // Every image is uploaded as a file under images[]. Image ids are not consulted here,
        // unlike in editOfferYourCar.
        while (index < offerCarModel.images.size) {
            val fileUri = Uri.parse(offerCarModel.images.get(index).full_url)
            imageParts.add(prepareFilePart(context, "images[]", fileUri))
            index++
        }

        // The argument order has to follow the parameter order of apiService.offerYourCar. Each
        // field wrapped with !! throws NullPointerException before any request if it is null.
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
                RequestBody.create(MediaType.parse("multipart/form-data"), offerCarModel.is_driver!!))
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The bar is cleared for every reply.
                view?.enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val jsonResponse = SystemUtility.bodyToString(response.body());
                    try {
                        val jsonObject = JSONObject(jsonResponse)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "rentYourCar Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT).equals("true")) {
                                    view?.onTokenExpired()
                                }
                            } else {

                                view?.onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "rentYourCar Successful")
                            if (jsonObject.has(Constants.MESSAGE)) {
                                view?.onSuccess(jsonObject.getString(Constants.MESSAGE))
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

                            // The response object is a paged container. Its data array holds the
                            // offers, and the same object is parsed again as PageDetailModel for
                            // the paging fields.
                            val data = jsonObject.getJSONObject(Constants.RESPONSE)

                            val typeOf = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                            // An empty data array yields an empty list, which still reaches the
                            // view.
                            var offerCarModelList = Gson().fromJson<ArrayList<OfferCarModel>>(data.getJSONArray("data").toString(), typeOf)

                            // The view receives the list, then the page details, then the next
                            // URL, in that order.
                            view?.onOfferCarList(offerCarModelList, jsonObject.getString(Constants.MESSAGE))
                            view?.onPageDetails(Gson().fromJson(data.toString(), PageDetailModel::class.java))
                            // NEXT_PAGE is read with getString, so a missing key throws
                            // JSONException after the list and page details have already been
                            // delivered.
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

                            // Booked cars come in the same paged container as offers.
                            val data = jsonObject.getJSONObject(Constants.RESPONSE)

                            val typeOf = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                            // The TypeToken keeps the OfferCarModel element type, so Gson does not
                            // fall back to generic maps.
                            var bookCarModelList = Gson().fromJson<ArrayList<OfferCarModel>>(data.getJSONArray("data").toString(), typeOf)

                            // Unlike listOfferCar, no next URL is passed to the view here.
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

    /**
     * Loads the user's ride offers from a paged reply. The data array goes to onOfferRideList and
     * the container goes to onPageDetails. No next URL is forwarded.
     */
    fun listOfferRide() {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.listOfferRide(mAccessToken)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful && response.code() == 200) {
                            getView().enableLoadingBar(false)
                            val responseString: String = SystemUtility.bodyToString(response.body())
                            try {
                                val jsonObject = JSONObject(responseString)
                                if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                    Log.e(TAG, "listOfferRide Failed")
                                    if (jsonObject.has(Constants.LOGOUT)) {
                                        // An if without braces: a logout value other than "true"
                                        // leads to no view call.
                                        if (jsonObject.getString(Constants.LOGOUT) == "true") getView().onTokenExpired()
                                    } else
                                        getView().onError(jsonObject.getString(Constants.MESSAGE))
                                } else {
                                    Log.e(TAG, "listOfferRide Successful")
                                    val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                                    val listType = object : TypeToken<ArrayList<OfferRideModel>>() {}.type
                                    // Each item in the data array is mapped to OfferRideModel by
                                    // field name.
                                    val offerRideList = Gson().fromJson<ArrayList<OfferRideModel>>(responseObject.getJSONArray("data").toString(), listType)
                                    getView().onOfferRideList(offerRideList)
                                    // The whole container, not just the data array, is mapped onto
                                    // PageDetailModel.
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
     * Same flow as listOfferRide, but the list goes to onBookRideList. Booked rides are parsed
     * with BookRideModel.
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
                                    // The list type comes from the TypeToken, so changing the item
                                    // class means changing only this line and the fromJson type
                                    // argument.
                                    val listType = object : TypeToken<ArrayList<BookRideModel>>() {}.type
                                    val bookRideList = Gson().fromJson<ArrayList<BookRideModel>>(responseObject.getJSONArray("data").toString(), listType)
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
     * Loads finished car offers from the history endpoint with the same paged parsing as
     * listOfferCar, and flags each item before it reaches the view.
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
                                    // isHistory is set on each parsed item, so the view receives
                                    // items already marked as history.
                                    for (item: OfferCarModel in offerCarList) item.isHistory = true
                                    getView().onOfferCarList(offerCarList, jsonObject.getString(Constants.MESSAGE))
                                    // The next URL is sent before the page details here, the
                                    // reverse of listOfferCar.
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
     * Car booking history, parsed as OfferCarModel like current bookings and flagged with
     * isHistory.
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
                                    // Each item is marked before onBookCarList, so the same
                                    // callback can receive both current and past bookings.
                                    for (item: OfferCarModel in bookCarList) item.isHistory = true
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
     * Ride offer history, parsed as OfferRideModel with every item flagged as history.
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
                                    // Sets the same isHistory flag as the car history lists.
                                    for (item: OfferRideModel in offerRideList) item.isHistory = true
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
     * Ride booking history, parsed as BookRideModel. Items are passed on as Gson built them, with
     * no isHistory flag set here.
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
                                    val listType = object : TypeToken<ArrayList<BookRideModel>>() {}.type
                                    val bookRideList = Gson().fromJson<ArrayList<BookRideModel>>(responseObject.getJSONArray("data").toString(), listType)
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
     * Posts the search model as the body and delivers the matching car offers with the server
     * message, then the next-page URL and the page details.
     */
    fun searchForCar(searchCarModel: SearchCarModel) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable())) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.searchForCar(mAccessToken, searchCarModel)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    view.enableLoadingBar(false)
                    val responseString = SystemUtility.bodyToString(response.body())
                    try {
                        val responseObject = JSONObject(responseString)
                        // false.toString() is the text false, so this is the same case-insensitive
                        // check as elsewhere.
                        if (responseObject.getString(Constants.STATUS).equals(false.toString(), ignoreCase = true)) {
                            Log.e(TAG, "borrowCarSearch Failed")
                            if (responseObject.has(Constants.LOGOUT)) {
                                if (responseObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }

                            } else {
                                view.onError(responseObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "borrowCarSearch Successful")

                            val jsonObject = responseObject.getJSONObject(Constants.RESPONSE)
                            val myType: Type = object : TypeToken<ArrayList<OfferCarModel>>() {}.type
                            val data = jsonObject.getJSONArray("data")
                            // Search results share the OfferCarModel type and the onOfferCarList
                            // callback with the user's own offers.
                            val OfferCarModels = Gson().fromJson<ArrayList<OfferCarModel>>(data.toString(), myType)
                            view.onOfferCarList(OfferCarModels, responseObject.getString(Constants.MESSAGE))
                            // The next URL is read before page details. A missing NEXT_PAGE throws
                            // JSONException after the list has already been delivered.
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
     * Posts the ride search model and sends the matching ride offers to onRideSearchList, then the
     * next URL and page details.
     */
    fun searchForRide(searchRideModel: SearchRideModel) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable())) {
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
                            // Ride search results use OfferRideModel, the same type as the user's
                            // own ride offers.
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
     * Loads one car offer by postId. isHistory and refer are each sent as 1 or 0, so (true, false)
     * sends 1 and 0.
     */
    fun getOfferCarDetails(postId: String, isHistory: Boolean, refer: Boolean) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable())) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
            return
        }
        // The Boolean-to-Int conversion happens here, so the API method receives plain numbers.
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
                            // Gson fills the fields whose names match top-level keys. The location
                            // data arrives nested and is copied by hand below.
                            val offerCarModel = Gson().fromJson(jsonObject.toString(), OfferCarModel::class.java)


                            // Each nested key is optional. A missing pickup or return object, or
                            // any missing key inside one, leaves whatever value Gson set, which
                            // may be null.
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
                            // The return block mirrors the pickup block and writes the
                            // returnAddress, returnLatitude and returnLongitude fields.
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
                            // The view receives the finished model through onSuccess. isBooked is
                            // not set here, unlike in getBookCarDetails.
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
     * Loads one ride offer by rideId, with isHistory and refer sent as 1 or 0. The response object
     * is mapped straight onto OfferRideModel, with no copying of nested locations.
     */
    fun getOfferRideDetails(rideId: String, isHistory: Boolean, refer: Boolean) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable())) {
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
                            val rideOfferModel = Gson().fromJson(jsonObject.toString(), OfferRideModel::class.java)
                            // This is the OfferRideModel form of onSuccess. It is also used by
                            // getBookRideDetails with a BookRideModel.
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
     * Loads one car booking by postId. Parsing matches getOfferCarDetails, and the model is then
     * flagged as booked.
     */
    fun getBookCarDetails(postId: String) {
        view.enableLoadingBar(true)
        if ((!isNetworkAvailable())) {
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
                            // Booking details reuse OfferCarModel rather than BookCarModel.
                            val offerCarModel = Gson().fromJson(jsonObject.toString(), OfferCarModel::class.java)


                            // The same nested pickup and return copying as in getOfferCarDetails.
                            // A change to one copy has to be made in all three places that do it,
                            // the third being setCheckWalletForBooking.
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
                            // isBooked is the only thing that marks this model as a booking,
                            // because offers use the same OfferCarModel type.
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


    /**
     * Loads one ride booking by rideId and passes the parsed BookRideModel to onSuccess.
     */
    fun getBookRideDetails(rideId: String) {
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
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject
                    try {
                        jsonData = JSONObject(responseBody)

                        // STATUS, LOGOUT, MESSAGE and RESPONSE are the same Constants fields,
                        // imported here by name.
                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "getBookRideDetails Failed")
                            if (jsonData.has(LOGOUT)) {
                                if (jsonData.getString(LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonData.getString(MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "getBookRideDetails Successful")
                            val bookRideModel: BookRideModel = Gson().fromJson(
                                jsonData.getJSONObject(RESPONSE).toString(),
                                BookRideModel::class.java
                            )
                            // The whole response object is mapped at once, with no nested fields
                            // copied by hand.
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
     * Books a car with the model as the request body and passes the BookCarModel from the reply to
     * onSuccess. The network check comes before the bar is turned on, so an offline call only
     * turns it off.
     */
    fun bookCar(bookCarModel: BookCarModel) {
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
                // The bar is cleared for every reply.
                getView().enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val responseBody = SystemUtility.bodyToString(response.body())
                    val jsonData: JSONObject
                    try {
                        jsonData = JSONObject(responseBody)

                        if (jsonData.getString(STATUS).equals("false", ignoreCase = true)) {
                            // A false status here always shows the message. A LOGOUT flag in the
                            // reply is not checked.
                            getView().onError(jsonData.getString(MESSAGE))
                        } else {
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
     * Books seats on a ride for one or more dates, sending ride_id plus indexed booking_date and
     * date-keyed seats fields. On success the new booking id goes to onSuccess.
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
        // i indexes both the booking_date entries and seatArray, so seatArray needs at least as
        // many entries as dateArray. A shorter seatArray throws IndexOutOfBoundsException.
        var i = 0
        val field: HashMap<String, RequestBody> = HashMap()
        field["ride_id"] = toRequestBody(rideId)
        // An empty dateArray sends only ride_id.
        if (dateArray.size > 0) {
            // For dates [d1, d2] and seats [2, 1], the fields are ride_id, booking_date[0]=d1,
            // seats[d1]=2, booking_date[1]=d2 and seats[d2]=1. A repeated date keeps both
            // booking_date entries, but the later seats value replaces the earlier one.
            dateArray.forEach { date ->
                field["booking_date[$i]"] = toRequestBody(date)
                field["seats[$date]"] = toRequestBody(seatArray[i])
                i++
            }
        }
        // The bar is turned on only after the fields are built, so an exception while building
        // them leaves it off.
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
                            if (jsonData.has(RESPONSE)) {
                                val responseObject: JSONObject = jsonData.getJSONObject(RESPONSE)
                                if (responseObject.has("id")) {
                                    // Success passes the new booking id, not the message. A reply
                                    // without a response object or without id gives no callback.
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

    /**
     * Asks for a payment page for the booking given by type and id, and passes payment_url and
     * proceed to onPaymentUrl.
     */
    fun getPaymentUrl(type: String, id: String) {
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
                                    // proceed is read with getString. A reply that has payment_url
                                    // but no proceed throws JSONException and ends in
                                    // onSomethingWentWrong, not in onPaymentUrl.
                                    getView().onPaymentUrl(
                                        jsonData.getJSONObject(RESPONSE)
                                            .getString("payment_url"),
                                        jsonData.getJSONObject(RESPONSE)
                                            .getString("proceed")
                                    )
                                } else {
                                    // A response object without payment_url, or no response object
                                    // at all, shows the generic error instead of the server
                                    // message.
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

    /**
     * Deletes a car booking by id and shows the server message on success.
     */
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
                            // The view has to remove or reload the item itself, because no data
                            // comes back.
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

    /**
     * The ride version of deleteBookCar, against the ride endpoint.
     */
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

    /**
     * Ends the session on the server. Success is reported by passing the LOGOUT constant itself to
     * onSuccess, which the view can compare against. No local prefs are cleared in this method.
     */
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
                            // The constant, not the server message, is the payload, so views that
                            // show every onSuccess string would display it.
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


    /**
     * Deletes the account on the server. On success, onSuccess gets the literal marker
     * delete_account instead of a server message.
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
                view.enableLoadingBar(false)
                if (response.isSuccessful && response.code() == 200) {
                    val resString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(resString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            // A false status always shows the message. A LOGOUT flag is not
                            // checked here.
                            view.onError(jsonObject.getString(Constants.MESSAGE))
                        } else {
                            view.onSuccess("delete_account")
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
     * Loads notifications without calling enableLoadingBar(true), so a screen can refresh in the
     * background. The error helpers still turn the bar off.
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
                            // Only the data array is used. Paging fields of the response object
                            // are ignored here.
                            val dataObject = responseObject.getJSONArray("data")

                            val listType = object : TypeToken<ArrayList<NotificationModel>>() {}.type
                            // Each item is mapped onto NotificationModel through the TypeToken.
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
     * Sends an action code for a car booking. Both arguments are asserted non-null and sent as
     * decimal text, so 15 and 2 become "15" and "2".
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
                            // The action is passed back with the message, so the view can tell
                            // which action the server accepted.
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
     * The ride version of responseForCarBooking, with the same non-null assertions and the same
     * onSuccess(message, action) reply.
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
     * Posts rideOfferModel to the offerRide endpoint as the request body and shows the server
     * message on success.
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
                            // No model is parsed from the reply.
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

    /**
     * Loads the wallet transactions. The data array goes to onTransactionList and the next-page
     * URL to onNextUrl. No page details are sent.
     */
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
                            val responseObject = jsonObject.getJSONObject(Constants.RESPONSE)
                            val dataObject = responseObject.getJSONArray("data")
                            val listType = object : TypeToken<ArrayList<TransactionModel>>() {}.type
                            val transactionsList: ArrayList<TransactionModel> = Gson().fromJson(dataObject.toString(), listType)
                            view.onTransactionList(transactionsList)
                            // Read after the list has been delivered. A missing NEXT_PAGE throws
                            // JSONException after onTransactionList has already run.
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

    /**
     * Requests a withdrawal of the wallet balance. The request sends no amount, only the token.
     */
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
                            Log.e(TAG, "getWalletHistory Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    view.onTokenExpired()
                                }
                            } else if (jsonObject.has("error")) {
                                val responseObject = jsonObject.getJSONObject("error")
                                if (responseObject.has("bank_details")) {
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
                            // Success shows the server message.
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


    /**
     * Submits a review for a booking. mType and bookingId are passed as separate API arguments,
     * while userId, rating and comment go as optional text parts.
     */
    fun giveUserReview(bookingId: String, mType: String, userId: String?,
                       rating: String?, comment: String?) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // Each optional value is added only when it is not null, because toRequestBody asserts its
        // argument is not null.
        val map = HashMap<String, RequestBody>()
        if (userId != null) {
            map["user_id"] = toRequestBody(userId)
        }
        if (rating != null) {
            map["rating"] = toRequestBody(rating)
        }
        if (comment != null) {
            map["comment"] = toRequestBody(comment)
        }
        // mType comes before bookingId in the call, matching the order of
        // apiService.giveUserReview's parameters.
        MyApplication.mAppInstance.apiService.giveUserReview(mAccessToken, mType, bookingId, map).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val bodyString = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(bodyString)
                        if (jsonObject.getString(Constants.STATUS).equals("false", true)) {
                            Log.e(TAG, "giveUserReview Failed")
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

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onServerError()
            }
        })
    }

    /**
     * Loads the next page from a full URL and picks the list type from the class of model. model
     * serves only as a marker, and its contents are not read.
     */
    fun getMoreData(url: String, model: Any) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
        // url is the value an earlier onNextUrl call delivered, and the token is sent with it.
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
                            // The checks are separate if statements, and each one that matches
                            // runs. A BookCarModel marker still parses OfferCarModel items. For a
                            // model of any other class no list is delivered, but page details and
                            // the next URL still are.
                            if (model is TransactionModel) {
                                val transactionList = Gson().fromJson<ArrayList<TransactionModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<TransactionModel>>() {}.type)
                                getView().onTransactionList(transactionList)
                            }
                            if (model is OfferCarModel) {
                                val transactionList = Gson().fromJson<ArrayList<OfferCarModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<OfferCarModel>>() {}.type)
                                // The offer list callback also receives the outer message, as in
                                // listOfferCar.
                                getView().onOfferCarList(transactionList, jsonObject.getString(Constants.MESSAGE))
                            }
                            if (model is BookCarModel) {
                                val transactionList = Gson().fromJson<ArrayList<OfferCarModel>>(safeJsonObject.getJSONArray("data").toString(),
                                        object : TypeToken<ArrayList<OfferCarModel>>() {}.type)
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
                            // Page details and the next URL are sent after whichever list was
                            // delivered. When the last page is reached, the view gets whatever
                            // NEXT_PAGE holds.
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

    /**
     * Next page of a car search. The search model is sent again together with the page URL, and
     * the results go to onOfferCarList.
     */
    fun getMoreDataSearchCar(url: String, searchCarModel: SearchCarModel) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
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
                            // The order matches searchForCar's first page except that page details
                            // come before the next URL.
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

    /**
     * Next page of a ride search. The search model is sent with the URL, and the results go to
     * onRideSearchList.
     */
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

    /**
     * Reports the user with the given id, sending the free text as the comment form field. The
     * server message goes to onSuccess.
     */
    fun reportUser(id: String, mComment: String) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }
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


    /**
     * Reports a car by id with a comment field, in the same way as reportUser.
     */
    fun reportCar(id: String, mComment: String) {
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

        MyApplication.mAppInstance.apiService.reportCar(mAccessToken, id, params)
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
     * Reports a ride by id with a comment field, in the same way as reportUser.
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
     * Asks whether a wallet PIN exists. The answer is the boolean STATUS inside the response
     * object, not the envelope's own status.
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
                                    val dataObj = jsonObject.getJSONObject(Constants.RESPONSE)
                                    // The inner object reuses the STATUS key. If it is missing,
                                    // the envelope's message goes to onError even though the
                                    // envelope status was successful.
                                    if (dataObj.has(Constants.STATUS))
                                        // getBoolean also accepts the strings true and false. Any
                                        // other value throws JSONException.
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

    /**
     * Sets a new wallet PIN. pin is sent as both pin and pin_confirmation, so the confirmation
     * always matches. Success is reported as onSuccess(true).
     */
    fun walletNewPin(pin: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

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
                                    // Success sends true rather than the message, so the view can
                                    // use the same Boolean handler as walletHasPin.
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
     * Checks a wallet PIN. A wrong PIN is reported as onSuccess(false), not as an error. Only a
     * logout flag, a non-200 reply, a failed call or malformed JSON take other paths.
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
                                        // Any false status without a logout key counts as a
                                        // rejected PIN here, whatever the message says.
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
     * Changes the wallet PIN after checking the account password. As in walletNewPin, pin also
     * fills pin_confirmation.
     */
    fun walletChangePin(pin: String, password: String) {
        getView().enableLoadingBar(true)

        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(context.getString(R.string.check_internet_connection))
            return
        }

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
                                    // The server message goes to onSuccess.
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
     * Asks whether payments need authorization and passes the response value to onSuccess as text.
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
                                    // getString turns any value into text: an object arrives as
                                    // its JSON text, and a boolean as true or false.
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


    /**
     * The same Context as the constructor's. The call-related methods below refer to it by this
     * name.
     */
    private val mContext : Context = context
    /**
     * Kotlin runs property initializers in declaration order at construction, even though these
     * appear after the methods. So prefManager is set before mUserId reads it.
     */
    val prefManager = MyApplication.mAppInstance.prefManager
    /**
     * Read once when the presenter is created. A later change in prefs is not seen by this field.
     */
    var mUserId = prefManager.getString(Constants.KEY_CUSTOMER_ID)
    /**
     * Read once at construction, like mUserId.
     */
    private var mCustomerName = prefManager.getString(Constants.KEY_CUSTOMER_NAME)


    /**
     * Registers a call with the server from sender, receiver, room, call id and type, and passes
     * the id in the reply to onSuccess.
     */
    fun initCall(
        sender_id: String,
        receiver_id: String,
        room_id: String,
        call_id: String,
        call_type: String
    ) {
        Log.e("UserPresenter", "$sender_id  P")
        Log.e("UserPresenter", "$receiver_id  P")
        Log.e("UserPresenter", "$room_id  P")
        Log.e("UserPresenter", "$call_id  P")
        Log.e("UserPresenter", "$call_type  P")
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        // Keys and values line up by index, so the five arrays entries must stay in the same
        // order.
        val keys =
            arrayOf("sender_id", "receiver_id", "room_id", "call_id", "call_type")
        val data = arrayOf(sender_id, receiver_id, room_id, call_id, call_type)
        val requestBody = SystemUtility.createBuilder(keys, data).build()
        val apiService = MyApplication.mAppInstance.apiService
        apiService.initCall(mAccessToken, requestBody)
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
                                // The response value is read as text and parsed again as an
                                // object. A response that is not a JSON object throws
                                // JSONException.
                                val jsonRootObject =
                                    JSONObject(jsonObject.getString(Constants.RESPONSE))
                                if (jsonRootObject.has("id")) {
                                    // The call record's id is passed back. A reply without id
                                    // gives no callback.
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
     * Sends callerId to the startCall endpoint and passes the id in the reply to onSuccess.
     */
    fun startCall(callerId: String) {
        Log.e("UserPresenter", "$callerId  P")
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
                                // Same parsing as initCall: the response value is read as text and
                                // must hold a JSON object.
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
     * Sends callerId to the endCall endpoint and passes the id in the reply to onSuccess.
     */
    fun endCall(callerId: String) {
        Log.e("UserPresenter", "$callerId  P")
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
                                // Same re-parsing as initCall and startCall.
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
     * Loads the first page of the call log. The entries and the next_page_url value go to
     * onCallLogList together.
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
                                // literal would lose to erasure.
                                val callLogList = Gson().fromJson<ArrayList<CallLogModel>>(
                                    jsonRootObject.getString("data").toString(),
                                    object : TypeToken<ArrayList<CallLogModel>?>() {}.type
                                )
                                // next_page_url is read by its literal key, not through
                                // Constants.NEXT_PAGE. A missing key throws JSONException and the
                                // list is not delivered.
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
     * Loads a later call-log page from a URL given by an earlier onCallLogList. The reply is
     * parsed the same way as in getCallLog.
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
                                // The data value is read as text and then parsed by Gson, which
                                // accepts the array's JSON text.
                                val callLogList = Gson().fromJson<ArrayList<CallLogModel>>(
                                    jsonRootObject.getString("data").toString(),
                                    object : TypeToken<ArrayList<CallLogModel>?>() {}.type
                                )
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
     * Copies the set into a list in iteration order, asks the server for those users, caches the
     * result in prefs and then passes it to onUserList.
     */
    fun getChatUserList(usersList: Set<String>) {
        getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            getView().enableLoadingBar(false)
            getView().onError(mContext.getString(R.string.check_internet_connection))
            return
        }
        // The API takes a list, so the set is copied first. Duplicates cannot occur because the
        // input is a Set.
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
                                // Here the response value is an array, so a response that is an
                                // object throws JSONException.
                                val jsonRootArray = jsonObject.getJSONArray(Constants.RESPONSE)
                                val chatUserList = Gson().fromJson<ArrayList<FireUser>>(jsonRootArray.toString(),
                                object : TypeToken<ArrayList<FireUser>?>() {}.type
                            )
                                // Prefs are written before the view is called, so code that reads
                                // the cached list from within the callback sees the new one.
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


    /**
     * Sends type and booking_id to the paymentFailedOnBack endpoint and shows the server message
     * on success.
     */
    fun paymentFailedOnBack(mType: String, mBookingId: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }

        // Both values are sent as form fields in the order type, booking_id.
        val body = SystemUtility.createBuilder(
            arrayOf("type", "booking_id"),
            arrayOf(mType, mBookingId)
        ).build()
        val call = MyApplication.mAppInstance.apiService.paymentFailedOnBack(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "paymentFailedOnBack Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            getView().onSuccess(jsonObject.getString(Constants.MESSAGE))
                            Log.e(TAG, "paymentFailedOnBack Successfully")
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
     * Requests a top-up of mMoney. When the reply has payment_url, it goes to onPaymentUrl with
     * "1" as the second argument, the slot where getPaymentUrl passes the server's proceed value.
     */
    fun addMoney(mMoney: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        val body = SystemUtility.createBuilder(arrayOf("money"), arrayOf(mMoney)).build()
        val call = MyApplication.mAppInstance.apiService.addMoney(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "addMoney Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            Log.e(TAG, "addMoney Successfully")
                            val response = jsonObject.getJSONObject(Constants.RESPONSE)
                            if (response.has("payment_url")) {
                                getView().onPaymentUrl(response.getString("payment_url"), "1")
                            } else {
                                // A response object without payment_url shows the envelope message
                                // as an error, even though its status was successful.
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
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
     * Looks up a user by phone number and passes the UserModel from the reply to onUserModel.
     */
    fun verifyNumber(mPhone: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        val mPhoneCode = MyApplication.mAppInstance.prefManager.phoneCode
        // The request is made only when prefs hold a phone code. The code sent is always the
        // signed-in user's stored one, never one chosen per number.
        if (mPhoneCode != null) {
            val body = SystemUtility.createBuilder(
                arrayOf("phone_code", "phone"),
                arrayOf(mPhoneCode, mPhone)
            ).build()
            val call = MyApplication.mAppInstance.apiService.verifyNumber(this.mAccessToken, body)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        getView().enableLoadingBar(false)
                        val responseBody = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(responseBody)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                Log.e(TAG, "verifyNumber Failed")
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        getView().onTokenExpired()
                                    }
                                } else {
                                    getView().onError(jsonObject.getString(Constants.MESSAGE))
                                }

                            } else {
                                Log.e(TAG, "verifyNumber Successfully")
                                val model = Gson().fromJson(
                                    jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                    UserModel::class.java
                                )
                                getView().onUserModel(model)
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
     * Sends mAmount to the user mUserId. The parameter mUserId hides the property of the same
     * name, so the property is not used here.
     */
    fun sendMoney(mUserId: String, mAmount: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        // Fields are user_id and amount, both sent as text.
        val body = SystemUtility.createBuilder(arrayOf("user_id", "amount"), arrayOf(mUserId, mAmount))
            .build()
        val call = MyApplication.mAppInstance.apiService.sendMoney(this.mAccessToken, body)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {

                            Log.e(TAG, "sendMoney Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }

                        } else {
                            Log.e(TAG, "sendMoney Successfully")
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

    /**
     * Sends type, booking_id and status, then returns the booking in its current state: an
     * OfferCarModel flagged isBooked when type equals Constants.BOOKED_CAR_TYPE, otherwise a
     * BookRideModel.
     */
    fun setCheckWalletForBooking(type: String, booking_id: String, status: String) {
        this.getView().enableLoadingBar(true)
        if (!isNetworkAvailable()) {
            this.getView().enableLoadingBar(false)
            this.getView().onError(this.context.getString(R.string.check_internet_connection))
            return
        }
        val call = MyApplication.mAppInstance.apiService.setCheckWalletForBooking(
            this.mAccessToken, type, booking_id, status
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.code() == 200) {
                    getView().enableLoadingBar(false)
                    val responseBody = SystemUtility.bodyToString(response.body())
                    try {
                        val jsonObject = JSONObject(responseBody)
                        if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                            Log.e(TAG, "setCheckWalletForBooking Failed")
                            if (jsonObject.has(Constants.LOGOUT)) {
                                if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                    getView().onTokenExpired()
                                }
                            } else {
                                getView().onError(jsonObject.getString(Constants.MESSAGE))
                            }
                        } else {
                            Log.e(TAG, "setCheckWalletForBooking Successfully")
                            // Any type other than BOOKED_CAR_TYPE is treated as a ride booking.
                            if (type == Constants.BOOKED_CAR_TYPE) {
                                Log.e(TAG, "getOfferCarDetails Successful")
                                val response = jsonObject.getJSONObject(Constants.RESPONSE)
                                val offerCarModel = Gson().fromJson(response.toString(), OfferCarModel::class.java)
                                // The same nested pickup and return copying as in
                                // getOfferCarDetails and getBookCarDetails.
                                if (response.has("pickup")) {
                                    val pickup = response.getJSONObject("pickup")
                                    if (pickup.has("location")) {
                                        offerCarModel.pickupAddress = pickup.getString("location")
                                    }
                                    if (pickup.has("latitude")) {
                                        offerCarModel.pickupLatitude = pickup.getString("latitude")
                                    }
                                    if (pickup.has("longitude")) {
                                        offerCarModel.pickupLongitude = pickup.getString("longitude")
                                    }
                                }
                                if (response.has("return")) {
                                    val isReturn = response.getJSONObject("return")
                                    if (isReturn.has("location")) {
                                        offerCarModel.returnAddress = isReturn.getString("location")
                                    }
                                    if (isReturn.has("latitude")) {
                                        offerCarModel.returnLatitude = isReturn.getString("latitude")
                                    }
                                    if (isReturn.has("longitude")) {
                                        offerCarModel.returnLongitude = isReturn.getString("longitude")
                                    }
                                }
                                // Flags the model as booked, as getBookCarDetails does.
                                offerCarModel.isBooked = true
                                getView().onSuccess(offerCarModel)
                            } else {
                                // The ride branch maps the whole response object, with no nested
                                // copying.
                                val bookRideModel = Gson().fromJson<BookRideModel>(
                                    jsonObject.getJSONObject(Constants.RESPONSE).toString(),
                                    BookRideModel::class.java
                                )
                                getView().onSuccess(bookRideModel)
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
     * When profile_pic, country or currencyModel is null, the stored values for that field are
     * left as they were.
     */
    private fun saveUserIntoSharedPerf(userModel: UserModel) {
        // Each field of userModel is written to prefs, and the Firebase presence and device
        // entries are set. The view is called only after all of this.
        val prefHelper = MyApplication.mAppInstance.prefManager
        // The plain fields are passed through whatever their value. Only the three grouped fields
        // below are skipped when null.
        prefHelper.setId(userModel.id)
        prefHelper.setFirstName(userModel.first_name)
        prefHelper.setLastName(userModel.last_name)
        prefHelper.setAge(userModel.age)
        prefHelper.setGender(userModel.gender)
        prefHelper.setPhone(userModel.phone)
        prefHelper.setPhoneCode(userModel.phone_code)
        prefHelper.setLastLogin(userModel.user_last_login)
        prefHelper.setEmail(userModel.email)
        userModel.profile_pic?.let { prefHelper.setProfilePicture(it) }
        userModel.country?.let { country ->
            prefHelper.setCountryCode(country.iso)
            prefHelper.setCountryName(country.nicename)
            prefHelper.setCountryISO(country.iso)
        }
        userModel.currencyModel?.let { currency ->
            prefHelper.setCurrencyName(currency.currency)
            prefHelper.setCurrencyCode(currency.code)
            prefHelper.setCurrencySymbol(currency.symbol)
            prefHelper.setCurrencyId(currency.id)
        }
        prefHelper.setManagePayment(userModel.manage_payment)
        prefHelper.setWalletBalance(userModel.wallet_balance)
        prefHelper.setRating(userModel.rating)
        prefHelper.setFirebaseUserId(userModel.firebaseUid)
        prefHelper.setAuthPaymnet(userModel.auth_payment)
        // Set again here, so a profile loaded outside the login flow also marks the user as logged
        // in.
        prefHelper.setLogin(true)
        // FireHelper is created with this context and a null second argument to mark the user
        // online.
        FireHelper(this.context, null).setFirebaseOnline(true)
        // firebaseUserId is read from prefs, which setFirebaseUserId filled a few lines above from
        // this model. android is then written as the device under that user's node.
        FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(prefHelper.firebaseUserId.toString()).child("device").setValue("android")
        // The flag is overwritten only when the server sends a verified value, so the "0" set by
        // editDrivingLicence stays until then.
        if (userModel.driving_licence?.verified != null) {
            prefHelper.setDrivingVerified(
                userModel.driving_licence?.verified.toString()
            )
        }
        // Called last, so the view sees prefs that are already updated.
        getView().onUserModel(userModel)
    }

    /**
     * Saves the user locally first, then starts the Firebase profile update. The order matters
     * because firebaseUid is read back from prefs after saveUserIntoSharedPerf has stored it.
     */
    private fun updateOnFirebase(
        userModel: UserModel,
        message: String
    ) {
        val mDatabaseReference = FirebaseDatabase.getInstance().reference
        // This also calls the view's onUserModel, so the view gets onUserModel before the later
        // onSuccess.
        saveUserIntoSharedPerf(userModel)
        // The uid read here comes from this userModel by way of prefs.
        val firebaseUid = MyApplication.mAppInstance.prefManager.firebaseUserId
        if (firebaseUid != null) {
            // The first write in the chain is profile_pic under the user's node in the FIRE_USER
            // tree. A null profile_pic passed to setValue removes that child in the Realtime
            // Database.
            mDatabaseReference.child(Constants.FIRE_USER)
                .child(firebaseUid)
                .child(Constants.PROFILE_PIC)
                .setValue(userModel.profile_pic)
                // First name, last name and e-mail follow; the view's onSuccess comes at the end of
                // that chain. With no stored uid, onSuccess is never called.
                .addOnCompleteListener(FirstNameUpdateListener(this, mDatabaseReference,
                    Ref.ObjectRef<String>().apply { element = firebaseUid }, userModel, message))
        }
    }

    /**
     * Wraps a local file as a multipart form part under partName, with a MIME type taken from its
     * extension and a shorter file name when the name is long.
     */
    private fun prepareFilePart(
        context: Context,
        partName: String,
        fileUri: Uri
    ): MultipartBody.Part {
        // FileUtils.getPath turns the URI into a filesystem path. If it returns null, File's
        // constructor throws NullPointerException.
        val file = File(FileUtils.getPath(context, fileUri))
        Log.e("UserPresenter", fileUri.toString() + "   ")
        Log.e("UserPresenter", file.name.toString() + "   ")
        var fileNew = file.name.toString()
        // The body is built from the file before any renaming. Renaming changes only the file name
        // reported in the part, not the bytes.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse(
            getMimeType(file)
        ), file)
        // Long file names are replaced by a timestamp that keeps the extension
        if (file.name.length > 20) {
            var fileNewName: String? = null
            try {
                // For holiday_photo_from_trip.jpg, which has 27 characters, the name becomes the
                // current time in milliseconds followed by .jpg. A name of exactly 20 characters
                // is kept as it is.
                fileNewName = if (file.name.toString().contains(".")) {
                    file.name.substring(
                        file.name.lastIndexOf(".")
                    )
                } else {
                    // When the name has no dot, the extension is taken from the URI's last dot. If
                    // the URI has none either, substring(-1) throws, the empty catch swallows it,
                    // and the original name stays.
                    fileUri.toString().substring(fileUri.toString().lastIndexOf("."))
                }
                fileNew = System.currentTimeMillis().toString().plus(fileNewName)
            } catch (e: Exception) {
            }
        }
        // partName is the form field, fileNew the reported file name, and requestFile the content.
        return MultipartBody.Part.createFormData(
            partName,
            fileNew,
            requestFile
        )
    }

    /**
     * Wraps a string as a text/plain body. value must not be null, because !! throws
     * NullPointerException. editProfile and giveUserReview check for null before calling.
     */
    private fun toRequestBody(value: String?): RequestBody {
        return RequestBody.create(
            MediaType.parse("text/plain"),
            value!!
        )
    }

    private fun getMimeType(file: File): String {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.toString())
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase()
            )
        }
        return type ?: "image/*"
    }

    /**
     * Shared handler for Retrofit failures and a few non-200 cases. It clears the bar and shows
     * the generic error. Being internal, it can also be called from elsewhere in the module.
     */
    internal fun onServerError() {
        getView().enableLoadingBar(false)
        getView().onError(this.context.getString(R.string.something_went_wrong))
    }

    /**
     * Shared handler for JSON parse failures. It prints the stack trace, logs the message, clears
     * the bar and shows the generic error.
     */
    private fun onSomethingWentWrong(e: JSONException) {
        e.printStackTrace()
        Log.e(this.TAG, "JSON Exception : " + e.message)
        getView().enableLoadingBar(false)
        getView().onError(this.context.getString(R.string.something_went_wrong))
    }

    /**
     * Chooses between session expiry and a generic retry message by the HTTP reason phrase. Only a
     * message of exactly Unauthorized, as normally sent with a 401, triggers onTokenExpired. A 500
     * with the phrase Internal Server Error, or any other phrase, shows the retry message.
     */
    private fun onTokenExpired(response: Response<*>) {
        getView().enableLoadingBar(false)
        if (response.message() == "Unauthorized") {
            getView().onTokenExpired()
        } else {
            getView().onError(
                this@UserPresenter.context.getString(R.string.something_went_wrong_please_try_again)
            )
        }
    }

    /**
     * Returns the display name that a content URI reports in its _display_name column, or null
     * when the query gives no cursor.
     */
    fun getName(mUri: Uri, context: Context): String? {
        val returnCursor =
            context.contentResolver.query(mUri, null, null, null, null)
        // When the query returns null, nameIndex is null and the method returns null without
        // reading a row.
        val nameIndex = returnCursor?.getColumnIndex("_display_name")
        returnCursor?.moveToFirst()
        val name = if (nameIndex != null) returnCursor?.getString(
            nameIndex
        ) else null
        // The cursor is closed before returning, in every path that reaches this line.
        returnCursor?.close()
        return name
    }

    /**
     * Uploads one file as the part named data and reports the returned url, with the file's name,
     * through onUploadUrl. isPath says whether uri is a filesystem path or a URI string.
     */
    fun uploadImage(
        uri: String,
        isPath: Boolean
    ) {
        getView().enableLoadingBar(true)
        if (isNetworkAvailable().not()) {
            this@UserPresenter.getView().enableLoadingBar(false)
            this@UserPresenter.getView()
                .onError(context.getString(R.string.check_internet_connection))
            return
        }
        // A path becomes a file: URI. Any other string is parsed as a URI, such as a content: URI.
        var uri2 = if (isPath) {
            Uri.fromFile(File(uri))
        } else {
            Uri.parse(uri)
        }
        val filePart =
            prepareFilePart(this@UserPresenter.context, "data", uri2)
        // For a path the name is its last segment. Otherwise it is the display name from getName,
        // and a null result becomes the text null through toString().
        val fname: String = if (isPath) {
            File(uri).name.toString()
        } else {
            uri2 = Uri.parse(uri)
            getName(
                uri2,
                context
            ).toString()
        }
        MyApplication.mAppInstance.apiService.uploadImage(
            mAccessToken,
            filePart
        ).enqueue(object : Callback<ResponseBody?> {
            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                t.printStackTrace()
                this@UserPresenter.onServerError()
            }

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // The bar is cleared first, and the body is parsed without an HTTP status check.
                this@UserPresenter.getView().enableLoadingBar(false)
                val body =
                    SystemUtility.bodyToString(response.body())
                try {
                    val responseObj =
                        JSONObject(body)
                    if (responseObj.getString(Constants.STATUS)
                            .equals("false", true)
                    ) {
                        if (responseObj.has(Constants.LOGOUT)) {
                            if (responseObj.getString(Constants.LOGOUT) == "true") {
                                this@UserPresenter.getView().onTokenExpired()
                            }
                        } else {
                            this@UserPresenter.getView()
                                .onError(responseObj.getString(Constants.MESSAGE))
                        }
                    } else {
                        val jsonObject =
                            responseObj.getJSONObject(Constants.RESPONSE)
                        // A reply without url shows the message through onSuccess instead of
                        // onUploadUrl.
                        if (jsonObject.has("url")) {
                            this@UserPresenter.getView().onUploadUrl(
                                jsonObject.getString("url"),
                                fname
                            )
                        } else {
                            this@UserPresenter.getView()
                                .onSuccess(responseObj.getString(Constants.MESSAGE))
                        }
                    }
                } catch (e: JSONException) {
                    this@UserPresenter.onSomethingWentWrong(e)
                }
            }
        })
    }


    /**
     * Posts a CallModel to the notification endpoint. The reply is only logged, and the view's
     * only change is that its bar is turned off.
     */
    fun sendNotification(mCallModel: CallModel) {
        getView().enableLoadingBar(true)
        Log.e("UserPresenter", "send Notification")
        if (isNetworkAvailable().not()) {
            this@UserPresenter.getView().enableLoadingBar(false)
            this@UserPresenter.getView()
                .onError(context.getString(R.string.check_internet_connection))
            return
        }
        MyApplication.mAppInstance.apiService.sendNotification(
            mAccessToken,
            mCallModel
        ).enqueue(object : Callback<ResponseBody?> {
            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                this@UserPresenter.onServerError()
            }

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // Any reply, successful or not, only clears the bar. No view callback reports the
                // outcome.
                this@UserPresenter.getView().enableLoadingBar(false)
                Log.e(
                    "UserPresenter",
                    SystemUtility.bodyToString(response.body()).toString()
                )
            }
        })
    }

    /**
     * Downloads a chat file into the Send or Receive folder under Constants.fileLocation, names it
     * by message id plus the URL's extension, and reports progress and completion to
     * mDownloadListener. It touches the bar only to turn it off when offline.
     */
    fun downloadFile(
        mFireMessage: FireMessage,
        mDownloadListener: DownloadListener
    ) {
        Log.e("UserPresenter", mFireMessage.id.toString() + "")
        if (isNetworkAvailable().not()) {
            this@UserPresenter.getView().enableLoadingBar(false)
            this@UserPresenter.getView()
                .onError(context.getString(R.string.check_internet_connection))
            return
        }
        // chatIsMine is asserted non-null. Files the user sent go to Send and received ones go to
        // Receive.
        val file = if (mFireMessage.chatIsMine!!) "Send" else "Receive"
        val path = Constants.fileLocation + File.separator + file
        // A fileUrl without any dot is not downloaded, and no listener method runs.
        if (mFireMessage.fileUrl!!.contains(".")) {
            val extension =
                mFireMessage.fileUrl!!.substring(mFireMessage.fileUrl!!.lastIndexOf("."))
            // For id 42 and a URL ending in photo.png, the file name is 42.png.
            val fileName = mFireMessage.id.toString() + extension
            // Returns without downloading when the resolved file would not sit directly inside
            // path. For example, a URL whose last dot is in the host name and is followed by a
            // slash gives a name containing a separator, and so a different parent folder.
            if (File(path, fileName).canonicalFile.parentFile != File(path).canonicalFile) {
                return
            }
            // mkdirs creates the Send or Receive folder, and any missing parent folders, before
            // the download.
            if (!File(path).exists()) {
                File(path).mkdirs()
            }
            // DownloadProgressForwarder receives the progress updates and DownloadCallbackAdapter
            // the completion or error, and both wrap the same mDownloadListener.
            AndroidNetworking.download(
                mFireMessage.fileUrl,
                path,
                fileName
            )
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(DownloadProgressForwarder(mDownloadListener))
                .startDownload(DownloadCallbackAdapter(mDownloadListener))
        }
    }
}
