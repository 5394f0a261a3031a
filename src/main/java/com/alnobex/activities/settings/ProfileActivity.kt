/*
 * Shows the user's profile screen and lets them replace their profile photo. setData paints the
 * name, photo, wallet balance, rating and driving-licence status from the app's preference
 * manager. It runs on every resume and after each successful UserPresenter callback. The presenter
 * fetches the profile when the screen is created and later uploads a new photo; its callbacks hide
 * the progress bar and refresh the view. A photo change runs from the permission request through
 * PickImageHelper and ImagePickListener to a square crop, then onActivityResult and the upload,
 * while the other rows only open their own screens.
 */
package com.alnobex.activities.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.profile.AddBankDetailsActivity
import com.alnobex.activities.profile.AddCarDetailsActivity
import com.alnobex.activities.profile.BasicDetailsActivity
import com.alnobex.activities.profile.DrivingLicenceActivity
import com.alnobex.activities.profile.FingerprintLockActivity
import com.alnobex.activities.profile.IdentificationActivity
import com.alnobex.activities.profile.WalletCheckPinActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.stfalcon.imageviewer.StfalconImageViewer
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.android.synthetic.main.activity_userprofile.*

import java.io.File

class ProfileActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the presenter and click listeners are created, since both use
     * it.
     */
    lateinit var mContext: Context
    /**
     * Holds the helper between pickImage and the activity result that onActivityResult forwards to
     * it; ImagePickListener sets it back to null once a pick is reported.
     */
    var pickImageHelper: PickImageHelper? = null
    private lateinit var userPresenter: UserPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userprofile)

        mContext = this

        userPresenter = UserPresenter(mContext)
        // The view callbacks keep the screen in step with the presenter; enableLoadingBar does
        // nothing, so mProgress is shown and hidden by hand around the photo upload.
        userPresenter.setView(object : IUserView() {
            override fun onError(reason: String) {
                mProgress.visibility = View.GONE
                this@ProfileActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@ProfileActivity.onTokenExpired()
            }

            // setData ignores mUser and reads only the preference manager, so the screen shows
            // whatever values are stored there.
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                setData()
            }

            override fun enableLoadingBar(enable: Boolean) {

            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                mProgress.visibility = View.GONE
                toast(message)
                setData()
            }
        })


        // Runs once per creation; until it answers, onResume's setData shows the values already
        // stored in preferences.
        userPresenter.getProfile()

         onClick()

    }

    override fun onResume() {
        super.onResume()
        setData()
    }

    private fun setData(){
        val pref = MyApplication.mAppInstance.prefManager
        pref.firstName?.let {
            mUsername.text  = it
        }
        // The second block overwrites the text set by the first, so the full name wins whenever
        // lastName is present.
        pref.lastName?.let {
            // Appends to the first name. For example, "Ama" and "Mensah" become
            // "Ama Mensah". If firstName is null, only the last name is shown.
            mUsername.text = pref.firstName?.let { f -> String.format("%s %s",f,it) } ?: it
        }
        // Skipped when no picture is stored, leaving the layout's own image; a failed load shows
        // the dummy drawable, centre-cropped at 400 pixels.
        if(pref.profiePicture != null)
            Glide.with(applicationContext).load(pref.profiePicture).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(400)).into(mProfileIcon)

        val sybmol = pref.currencySymbol
        val amount = pref.walletBalance
        // Both symbol and balance must be present to show a formatted amount; otherwise the text
        // is the symbol followed by "0", or just "0" when the symbol is also missing.
        if(sybmol != null && amount != null)
            mWalletMoney.text = String.format("%s%s",sybmol,decimalFormat.format(amount.toDouble()))
             else
            mWalletMoney.text =  String.format("%s0",sybmol ?: "")

        pref.rating?.let {
            mRatingNo.text = it
        }
        // Maps the stored status string to an icon: "0" is pending, "1" is verified, "2" and "4"
        // are unverified, and any other value, null included, falls back to the plain licence
        // icon.
        mVerifyDriving.setImageDrawable(ContextCompat.getDrawable(mContext,
            when(pref.drivingVerified){
                "0"-> R.drawable.ic_pending
                "1" -> R.drawable.ic_verified
                "2"-> R.drawable.ic_unverified
                "4" -> R.drawable.ic_unverified
                else -> R.drawable.ic_driving_license
            }))
    }

    fun onClick() {

        mTitle.text = resources.getString(R.string.profile)
        mBack.setOnClickListener { onBackPressed() }

        mProfileIcon.setOnClickListener {

            val photo = MyApplication.mAppInstance.prefManager.profiePicture
            // A null or empty stored picture gives a toast instead of opening an empty viewer.
            if (photo == null || photo.isEmpty()){
                toast(getString(R.string.no_profile_photo))
                return@setOnClickListener
            }

            StfalconImageViewer.Builder<String>(this@ProfileActivity,
                listOf(MyApplication.mAppInstance.prefManager.profiePicture)){view, image ->
                Glide.with(this).load(MyApplication.mAppInstance.prefManager.profiePicture).into(view)
            }.show()

        }

        mProfileImgChange.setOnClickListener {
            // The helper is created only after both storage and camera permissions are granted,
            // and pickImage starts the pick whose result comes back through onActivityResult.
            askPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ) {
                pickImageHelper = PickImageHelper(mContext, null, true, 800, 800, ImagePickListener())
                pickImageHelper?.pickImage(true)

            }.onDeclined { e ->
                if (e.hasDenied()) {
                    CustomDialog(this@ProfileActivity,object :CustomDialog.DialogListener(){
                        override fun okClick() {
                            super.okClick()
                            e.askAgain()
                        }
                    }).show(  "Demo Cabs",getString(R.string.please_accept_our_permission))
                }
                if (e.hasForeverDenied()) {
                    CustomDialog(this@ProfileActivity,object :CustomDialog.DialogListener(){
                        override fun okClick() {
                            super.okClick()
                            e.goToSettings()
                        }
                    }).show(getString(R.string.please_accept_our_permission_from_app_setting))
                }
            }

        }

        mBasicDetails.setOnClickListener { startActivity(Intent(mContext, BasicDetailsActivity::class.java)) }

        mDrivingLicense.setOnClickListener { startActivity(Intent(mContext, DrivingLicenceActivity::class.java)) }

        mIdentification.setOnClickListener {
            startActivity(Intent(mContext, IdentificationActivity::class.java))
        }

        mCarDetails.setOnClickListener {
            startActivity(Intent(mContext, AddCarDetailsActivity::class.java))
        }

        mBankDeatils.setOnClickListener {
            startActivity(Intent(mContext, AddBankDetailsActivity::class.java))
        }

        mWallet.setOnClickListener {
            startActivity(Intent(mContext, WalletCheckPinActivity::class.java))
        }

        mChangePassword.setOnClickListener {
            startActivity(Intent(mContext, ChangePasswordActivity::class.java))
        }

        mFingerprintLock.setOnClickListener {
            startActivity(Intent(mContext, FingerprintLockActivity::class.java))
        }

        mCardManager.setOnClickListener {

            val managePaymentUrl = MyApplication.mAppInstance.prefManager.managePayment

            // With no network, the error is shown and the web view is not opened.
            if (MyApplication.mAppInstance.isNetworkAvailable()) {
                startActivity(Intent(mContext, WebViewActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.card_manager))
                    .putExtra(
                        Constants.NOTIFI_URL,
                       MyApplication.mAppInstance.prefManager.managePayment))
            } else {
                onError(getString(R.string.check_internet_connection))
            }
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the crop screen's result is handled here; every other request code, such as the
        // camera or gallery pick, goes to pickImageHelper, which reports through
        // ImagePickListener.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // For example, a 1:1 crop of a gallery photo comes back here as a local URI, which
                // is shown at once and then sent for upload.
                val resultUri = result.uri

                Glide.with(applicationContext).load(resultUri).into(mProfileIcon)

                // The upload model carries only profile_pic, set to the local URI of the cropped
                // file.
                val model = UserModel()
                model.profile_pic = resultUri.toString()
                // Hidden again in onSuccess or onError.
                mProgress.visibility = View.VISIBLE

                userPresenter.updateProfileImage(model)
                Glide.with(applicationContext).load(resultUri).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(400)).into(mProfileIcon)

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop is only logged; the old photo stays and no upload starts.
                Log.e("Exception Error", result.error.message)
            }
        } else {
            // Does nothing once the helper has been cleared.
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)

        }
    }

    inner class ImagePickListener : PickImageHelper.OnImagePickListener {
        /**
         * A non-null path is wrapped as a file URI and cropped to a 1:1 square, and the crop
         * screen returns to onActivityResult; a null path only shows a toast.
         */
        override fun onImagePicked(imagePath: String?) {
            // Cleared first, so a later result that is not from the crop screen is no longer
            // forwarded to this helper.
            pickImageHelper = null
            if (imagePath != null) {
                val imageFile = Uri.fromFile(File(imagePath.toString()))
                CropImage.activity(imageFile)
                    .setAspectRatio(1, 1)
                    .start(this@ProfileActivity)
            } else {

                toast("Try Again")
            }
        }
    }

}
