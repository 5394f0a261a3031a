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

class UserPresenter(private val context: Context, var mAccessToken: String = MyApplication.mAppInstance.prefManager.accessToken) : BasePresenter<IUserView>() {
    private val TAG: String = UserPresenter::class.java.name

    fun checkAppUpdate() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            MyApplication.mAppInstance.apiService.checkUpdate().enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        view.enableLoadingBar(false)
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                if (jsonObject.has(Constants.LOGOUT)) {
                                    if (jsonObject.getString(Constants.LOGOUT) == "true") {
                                        view.onTokenExpired()
                                    }
                                } else {
                                    view.onError(jsonObject.getString(Constants.MESSAGE))
                                }
                            } else {
                                jsonObject.getJSONObject(Constants.RESPONSE).apply {
                                    if (has("android_version")) view.onSuccess(getString("android_version"))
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

    fun checkEmailAndPhone(userModel: UserModel) {
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            Log.e(TAG, "IN Registration : $userModel")
            view.enableLoadingBar(true)
            MyApplication.mAppInstance.apiService.checkEmailAndPhone(userModel).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    view.enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "checkEmailAndPhone Failed")
                            } else {
                                Log.e(TAG, "checkEmailAndPhone Successfully")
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

    fun register(userModel: UserModel) {
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            Log.e(TAG, "IN Registration : $userModel")
            view.enableLoadingBar(true)
            MyApplication.mAppInstance.apiService.register(userModel).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Log.e("ASDASDASDASDASDASD", response.toString())
                    view.enableLoadingBar(false)
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Registration Failed")
                            } else {
                                Log.e(TAG, "Registration Successfully")
                                view.onSuccess(jsonObject.getString(Constants.MESSAGE), Gson().fromJson(jsonObject.getJSONObject(Constants.RESPONSE).toString(), UserModel::class.java))
                            }

                        } catch (e: JSONException) {
                            onSomethingWentWrong(e)
                        }
                    } else {
                        onServerError()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    onServerError()
                }
            })
        }
    }

    fun login(email: String, password: String) {
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            view.enableLoadingBar(true)
            val builder = SystemUtility.createBuilder(arrayOf("email", "password", "device"), arrayOf(email, password, "android"))
            MyApplication.mAppInstance.apiService.login(builder.build()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.enableLoadingBar(false)
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Login Failed")
                            } else {
                                Log.e(TAG, "Login Successful")
                                jsonObject.getJSONObject(Constants.RESPONSE)?.apply {
                                    if (has("accessToken")) {
                                        MyApplication.mAppInstance.prefManager.apply {
                                            accessToken = jsonObject.getJSONObject(Constants.RESPONSE).getString("accessToken")
                                            this@UserPresenter.mAccessToken = accessToken
                                        }
                                        loginWithFirebase("+" + jsonObject.getJSONObject(Constants.RESPONSE).getString("phone_code") + jsonObject.getJSONObject(Constants.RESPONSE).getString("phone"))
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
    }

    private fun loginWithFirebase(phone: String) {
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            Log.e(TAG, phone + Constants.EMAIL_ALNOBEX)
            FirebaseAuth.getInstance().signInWithEmailAndPassword(phone + Constants.EMAIL_ALNOBEX, phone).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        Log.e(TAG, task.isSuccessful.toString())
                        MyApplication.mAppInstance.prefManager.login = true
                        getProfile()
                    } else {
                        Log.e(TAG, task.exception!!.message!!)
                        view.enableLoadingBar(false)
                        view.onError(context.getString(R.string.something_went_wrong))
                    }
                }
            })
        }
    }

    fun forgot(email: String) {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable) {
            view.enableLoadingBar(false)
            view.onError(context.getString(R.string.check_internet_connection))
        } else {
            val builder = SystemUtility.createBuilder(arrayOf("email"), arrayOf(email))
            MyApplication.mAppInstance.apiService.forgot(builder.build()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.code() == 200) {
                        view.enableLoadingBar(false)
                        val stringResponse = SystemUtility.bodyToString(response.body())
                        try {
                            val jsonObject = JSONObject(stringResponse)
                            if (jsonObject.getString(Constants.STATUS).equals("false", ignoreCase = true)) {
                                view.onError(jsonObject.getString(Constants.MESSAGE))
                                Log.e(TAG, "Forgot Failed")
                            } else {
                                Log.e(TAG, "Forgot Successfully")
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

    fun listCountry() {
        view.enableLoadingBar(true)
        if (!isNetworkAvailable) {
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

                                val jsonarr: JSONArray = jsonObject.getJSONArray(Constants.RESPONSE)
                                val userModelListType = object : TypeToken<ArrayList<UserModel?>?>() {}.type
                                val countryModels = gson.fromJson<ArrayList<UserModel>>(jsonarr.toString(), userModelListType)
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
}
