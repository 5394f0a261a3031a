package com.alnobex.presenter

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap

import com.alnobex.R
import com.alnobex.models.CallModel
import com.alnobex.models.FireMessage
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.FileUtils
import com.alnobex.utility.FireHelper
import com.alnobex.utility.MyApplication
import com.alnobex.utility.SystemUtility
import com.alnobex.views.IUserView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadProgressListener
import com.google.firebase.database.FirebaseDatabase

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserPresenter(context: Context) : BasePresenter<IUserView>() {

    private val context: Context = context
    private val TAG: String = UserPresenter::class.java.simpleName
    /**
     * This must be assigned before uploadImage or sendNotification runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAccessToken: String

    /**
     * profile_pic, country and currencyModel must be non-null. A null throws midway, after the
     * earlier fields are already stored and before the login flag is set.
     */
    private fun saveUserIntoSharedPerf(userModel: UserModel) {
        val prefHelper = MyApplication.mAppInstance.prefManager
        prefHelper.setId(userModel.id)
        prefHelper.setFirstName(userModel.first_name)
        prefHelper.setLastName(userModel.last_name)
        prefHelper.setAge(userModel.age)
        prefHelper.setGender(userModel.gender)
        prefHelper.setPhone(userModel.phone)
        prefHelper.setPhoneCode(userModel.phone_code)
        prefHelper.setLastLogin(userModel.user_last_login)
        prefHelper.setEmail(userModel.email)
        prefHelper.setProfilePicture(userModel.profile_pic!!)
        prefHelper.setCountryCode(userModel.country!!.iso)
        prefHelper.setCountryName(userModel.country!!.nicename)
        prefHelper.setCountryISO(userModel.country!!.iso)
        prefHelper.setCurrencyName(userModel.currencyModel!!.currency)
        prefHelper.setCurrencyCode(userModel.currencyModel!!.code)
        prefHelper.setCurrencySymbol(userModel.currencyModel!!.symbol)
        prefHelper.setCurrencyId(userModel.currencyModel!!.id)
        prefHelper.setManagePayment(userModel.manage_payment)
        prefHelper.setWalletBalance(userModel.wallet_balance)
        prefHelper.setRating(userModel.rating)
        prefHelper.setFirebaseUserId(userModel.firebaseUid)
        prefHelper.setAuthPaymnet(userModel.auth_payment)
        prefHelper.setLogin(true)
        FireHelper(this.context, null).setFirebaseOnline(true)
        FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(prefHelper.getFirebaseUserId().toString()).child("device").setValue("android")
        // A null verified value leaves any previously stored driving-verified value in place.
        if (userModel.driving_licence?.verified != null) {
            prefHelper.setDrivingVerified(
                userModel.driving_licence?.verified.toString()
            )
        }
        getView().onUserModel(userModel)
    }

    private fun updateOnFirebase(
        userModel: UserModel,
        message: String
    ) {
        val mDatabaseReference = FirebaseDatabase.getInstance().reference
        // The user is stored first because the Firebase uid below is read back from the
        // preferences just written.
        saveUserIntoSharedPerf(userModel)
        val firebaseUid = MyApplication.mAppInstance.prefManager.getFirebaseUserId()
        if (firebaseUid != null) {
            mDatabaseReference.child(Constants.FIRE_USER)
                .child(firebaseUid)
                .child(Constants.PROFILE_PIC)
                .setValue(userModel.profile_pic)
                .addOnCompleteListener {
                    // This runs when the write completes, whether it succeeded or failed. With no
                    // stored uid, onSuccess is never called.
                    getView().onSuccess(message)
                }
        }
    }

    private fun prepareFilePart(
        context: Context,
        partName: String,
        fileUri: Uri
    ): MultipartBody.Part {
        val file = File(FileUtils.getPath(context, fileUri))
        Log.e("ASDASDASDASDASD", fileUri.toString() + "   ")
        Log.e("ASDASDASDASDASD", file.name.toString() + "   ")
        var fileNew = file.name.toString()
        // The body is built from the file before any renaming, so a rename only changes the
        // form-data filename, not the content or MIME type.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse(
            getMimeType(file)
        ), file)
        // Long file names are replaced by a timestamp that keeps the extension
        if (file.name.length > 20) {
            var fileNewName: String? = null
            try {
                // The extension comes from the file name, or else from the URI string. When
                // neither has a ".", substring(-1) throws, the catch swallows it, and the original
                // long name is kept.
                fileNewName = if (file.name.toString().contains(".")) {
                    file.name.substring(
                        file.name.lastIndexOf(".")
                    )
                } else {
                    fileUri.toString().substring(fileUri.toString().lastIndexOf("."))
                }
                // For example, "a_very_long_photo_name.jpeg" (27 chars) is sent as "<current
                // millis>.jpeg".
                fileNew = System.currentTimeMillis().toString().plus(fileNewName)
            } catch (e: Exception) {
            }
        }
        return MultipartBody.Part.createFormData(
            partName,
            fileNew,
            requestFile
        )
    }

    /**
     * A null value throws NullPointerException.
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

    internal fun onServerError() {
        getView().enableLoadingBar(false)
        getView().onError(this.context.getString(R.string.something_went_wrong))
    }

    private fun onSomethingWentWrong(e: JSONException) {
        e.printStackTrace()
        Log.e(this.TAG, "JSON Exception : " + e.message)
        getView().enableLoadingBar(false)
        getView().onError(this.context.getString(R.string.something_went_wrong))
    }

    private fun onTokenExpired(response: Response<ResponseBody>) {
        getView().enableLoadingBar(false)
        // Only the HTTP reason phrase "Unauthorized" counts as an expired token. Any other failure
        // shows a generic retry message.
        if (response.message() == "Unauthorized") {
            getView().onTokenExpired()
        } else {
            getView().onError(
                this@UserPresenter.context.getString(R.string.something_went_wrong_please_try_again)
            )
        }
    }

    fun getName(mUri: Uri, context: Context): String? {
        val returnCursor =
            context.contentResolver.query(mUri, null, null, null, null)
        val nameIndex = returnCursor?.getColumnIndex("_display_name")
        returnCursor?.moveToFirst()
        // Returns null only when the resolver gives no cursor. Otherwise the URI must yield a row
        // with a "_display_name" column.
        val name = if (nameIndex != null) returnCursor?.getString(
            nameIndex
        ) else null
        returnCursor?.close()
        return name
    }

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
        var uri2 = if (isPath) {
            Uri.fromFile(File(uri))
        } else {
            Uri.parse(uri)
        }
        val filePart =
            prepareFilePart(this@UserPresenter.context, "data", uri2)
        // fname is the name reported with the uploaded URL. For a path it is the file name,
        // otherwise the content resolver's display name.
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
                this@UserPresenter.getView().enableLoadingBar(false)
                val body =
                    SystemUtility.bodyToString(response.body())
                try {
                    val responseObj =
                        JSONObject(body)
                    // The status is compared without case. A "logout" key whose value is not
                    // "true" produces no callback at all.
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
                        // A response object with "url" hands the URL and display name to the view.
                        // Without it, only the server message is shown.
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


    fun sendNotification(mCallModel: CallModel) {
        getView().enableLoadingBar(true)
        Log.e("ASDASDASDASDSAD", "send Notification")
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
                // The response body is only logged, so the view gets no success or error for a
                // completed call.
                this@UserPresenter.getView().enableLoadingBar(false)
                Log.e(
                    "ASDASDASDASDSAD",
                    SystemUtility.bodyToString(response.body()).toString()
                )
            }
        })
    }

    fun downloadFile(
        mFireMessage: FireMessage,
        mDownloadListener: DownloadListener
    ) {
        Log.e("ASDASDASDASD", mFireMessage.id.toString() + "")
        // The loading bar is hidden even though this method never shows it.
        if (isNetworkAvailable().not()) {
            this@UserPresenter.getView().enableLoadingBar(false)
            this@UserPresenter.getView()
                .onError(context.getString(R.string.check_internet_connection))
            return
        }
        // chatIsMine must be non-null. The message's own files go under "Send" and others under
        // "Receive".
        val file = if (mFireMessage.chatIsMine!!) "Send" else "Receive"
        val path = Constants.fileLocation + File.separator + file
        // A file URL with no "." is never downloaded, and neither the view nor the listener hears
        // of it.
        if (mFireMessage.fileUrl!!.contains(".")) {
            val extension =
                mFireMessage.fileUrl!!.substring(mFireMessage.fileUrl!!.lastIndexOf("."))
            val fileName = mFireMessage.id.toString() + extension
            // The download runs only when the target file resolves directly inside the Send or
            // Receive folder. If the extension cut from the URL holds path separators, the method
            // returns here and the listener is never called.
            if (File(path, fileName).canonicalFile.parentFile != File(path).canonicalFile) {
                return
            }
            // mkdir creates only the last level, so Constants.fileLocation must already exist for
            // this folder to be made.
            if (!File(path).exists()) {
                File(path).mkdir()
            }
            AndroidNetworking.download(
                mFireMessage.fileUrl,
                path,
                fileName
            )
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(object : DownloadProgressListener {
                    override fun onProgress(bytesDownloaded: Long, totalBytes: Long) {
                        mDownloadListener.onProgress(bytesDownloaded, totalBytes)
                    }
                })
                .startDownload(object : com.androidnetworking.interfaces.DownloadListener {
                    override fun onDownloadComplete() {
                        mDownloadListener.onDownloadComplete()
                    }

                    override fun onError(error: ANError) {
                        mDownloadListener.onError(error)
                    }
                })
        }
    }
}
