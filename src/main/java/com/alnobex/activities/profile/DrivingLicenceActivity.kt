/*
 * Shows and edits the user's driving licence: its verification status, expiry date and two side
 * images. onCreate attaches a view to UserPresenter and fetches the profile, which setUserData
 * renders and whose image list is copied into editUserModel. An image upload goes through a
 * permission request, PickImageHelper, the cropper and then onActivityResult, which inserts the
 * cropped URI into editUserModel according to selectFor. Three pieces of state link the handlers:
 * editUserModel, selectFor, and the Boolean in mDelete.tag that unlocks the date field. Save sends
 * editUserModel only after validation passes and something new has been picked.
 */
package com.alnobex.activities.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.utility.SizeFromImage
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.stfalcon.imageviewer.StfalconImageViewer
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_driving_licence.*
import java.io.File
import java.util.Calendar

class DrivingLicenceActivity : BaseActivity() {

    private val userPresenter = UserPresenter(this)
    val prefManager = MyApplication.mAppInstance.prefManager
    /**
     * Model sent on save; its licence image list is filled from the fetched profile and then
     * changed by picks and deletes.
     */
    private var editUserModel = UserModel()
    /**
     * Slot that the next cropped image fills: 1 for the first side, 2 for the second; 0 until an
     * upload button is pressed.
     */
    var selectFor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driving_licence)

        mTitle.text = getString(R.string.driving_licence)

        // The tag serves as the date lock: true lets mDate open the picker, and setUserData sets
        // it to false once the profile has licence images.
        mDelete.tag = true

        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@DrivingLicenceActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@DrivingLicenceActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@DrivingLicenceActivity.onTokenExpired()
            }

            // Result of getProfile; the !! on the fetched image list requires the profile to carry
            // a licence image list.
            override fun onUserModel(mUser: UserModel) {
                super.onUserModel(mUser)
                setUserData(mUser)

                editUserModel.driving_licence?.image = mUser.driving_licence?.image!!
                // isOld stays true until a crop result arrives, so saving an unchanged licence
                // only closes the screen.
                editUserModel.driving_licence?.isOld = true
            }

            // Result of editDrivingLicence, which comes with a server message; the screen closes
            // after showing it.
            override fun onUserModel(mUser: UserModel, message: String) {
                super.onUserModel(mUser, message)
                setUserData(mUser)
                toast(message)
                finish()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                toast(message)
                finish()
            }
        })


        // Called after setView so the profile result reaches the callbacks above.
        userPresenter.getProfile()

        onClick()
    }

    private fun onClick() {
        mBack.setOnClickListener {
            onBackPressed()
        }
        mDate.setOnClickListener {
            if (mDelete.tag as Boolean)
                datePicker()
        }
        // Clears the expiry text and the model's image list and brings back both upload buttons,
        // which returns the screen to the empty state and unlocks the date again.
        mDelete.setOnClickListener {
            mDelete.tag = true
            mExpire.text = ""
            editUserModel.driving_licence?.image?.clear()
            mImage1.visibility = View.GONE
            mUpload1.visibility = View.VISIBLE
            mImage2.visibility = View.GONE
            mUpload2.visibility = View.VISIBLE
        }
        mUpload1.setOnClickListener {
            selectFor = 1
            MyApplication.mAppInstance.setFirstTime(true)
            openForPicker()
        }
        mUpload2.setOnClickListener {
            selectFor = 2
            MyApplication.mAppInstance.setFirstTime(true)
            openForPicker()
        }
        mSave.setOnClickListener {
            if (validation()) {
                // isOld is true when nothing was picked since loading, so no request is sent.
                if (editUserModel.driving_licence?.isOld!!) {
                    finish()
                } else {
                    userPresenter.editDrivingLicence(editUserModel)
                }
            }
        }
        mImage1.setOnClickListener {
            showImage(0)
        }
        mImage2.setOnClickListener {
            showImage(1)
        }
    }

    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {

        /**
         * Called with the path from the camera or the gallery, or with null if nothing usable came
         * back.
         */
        override fun onImagePicked(imagePath: String?) {
            // Clearing the helper stops onActivityResult from forwarding later results, including
            // the crop result, back to it.
            pickImageHelper = null
            if (imagePath != null) {
                val imageDimensions = SizeFromImage(imagePath)
                val file = File(imagePath)
                Log.e("TAG", "IMAGE SIZE : ${file.length()}   -->  ${imageDimensions.width()} : ${imageDimensions.height()}")

                MyApplication.mAppInstance.setFirstTime(true)
                // The crop result comes back through onActivityResult under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE, and selectFor tells which slot it fills.
                CropImage.activity(Uri.fromFile(File(imagePath.toString())))
                    .setAspectRatio(4, 3)
                    .start(this@DrivingLicenceActivity)
            } else
                toast("Try Again")
        }
    }

    private var pickImageHelper: PickImageHelper? = null
    private fun openForPicker() {
        // The picker opens only once both camera and storage permission are granted; the helper is
        // kept in a field so onActivityResult can pass results to it.
        askPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA) {
            pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
            pickImageHelper?.pickImage(true)
        }
            .onDeclined { e ->
                if (e.hasDenied()) {

                    val customDialog = CustomDialog(this, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.askAgain()
                        }
                    })
                    customDialog.show("Afri Ride", getString(R.string.please_accept_our_permission))
                }

                if (e.hasForeverDenied()) {
                    val customDialog = CustomDialog(this, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.goToSettings()
                        }
                    })
                    customDialog.show(getString(R.string.please_accept_our_permission_from_app_setting))
                }

            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first because the helper started the camera or gallery request and handles its
        // own result codes.
        if (pickImageHelper != null)
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            val imageURI = result.uri.toString()
            if (selectFor == 1) {
                mImage1.visibility = View.VISIBLE
                mUpload1.visibility = View.GONE
                // Inserting at 0 puts side 1 ahead of anything already there: [b] becomes [a, b].
                // Picking side 1 again on [a, b] gives [a2, a, b], which fails the size check in
                // validation until delete clears the list.
                editUserModel.driving_licence?.image?.add(0, imageURI)
                editUserModel.driving_licence?.isOld = false
                Glide.with(this)
                    .load(editUserModel.driving_licence!!.image!![0])
                    .into(mImage1)
            } else
                if (selectFor == 2) {
                    mImage2.visibility = View.VISIBLE
                    mUpload2.visibility = View.GONE
                    // Goes after the first image, or first when the second side is picked first.
                    editUserModel.driving_licence?.image?.add(minOf(1, editUserModel.driving_licence!!.image.size), imageURI)
                    editUserModel.driving_licence?.isOld = false
                    Glide.with(this)
                        .load(imageURI)
                        .into(mImage2)
                }
        }
    }

    /**
     * Opens on today's date but only allows dates from tomorrow on, so the expiry is always in the
     * future.
     */
    private fun datePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // The lambda's year shadows the outer one. monthOfYear is zero-based, hence the +1, and
        // nothing is zero-padded: day 5 with monthOfYear 2 gives "5-3-" followed by the year.
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val date = String.format("%s-%s-%s", dayOfMonth.toString(), monthOfYear + 1, year)
            mExpire.text = date
        }, year, month, day)

        val tomorrow = Calendar.getInstance()
        tomorrow.setTimeInMillis(System.currentTimeMillis())
        tomorrow.add(Calendar.DATE, 1)
        datePickerDialog.datePicker.minDate = tomorrow.getTimeInMillis()

        datePickerDialog.show()
    }

    private fun setUserData(mUser: UserModel) {
        // The status is compared as a string, so a null status becomes "null" and, like any
        // unlisted code, falls to the else branch.
        when (mUser.driving_licence?.verified.toString()) {
            "0" -> {
                mVerifyDrivingIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_pending))
                mVerifyDrivingText.text = getString(R.string.driving_status_pending)
            }
            "1" -> {
                mVerifyDrivingIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_verified))
                mVerifyDrivingText.text = getString(R.string.driving_status_verified)
            }
            "2" -> {
                // A rejection adds the server's reason on a second line in parentheses when one is
                // given.
                if (mUser.driving_licence?.reason != null) {
                    mVerifyDrivingText.text = String.format("%s\n(%s)", getString(R.string.driving_status_reject), mUser.driving_licence?.reason.toString())
                } else {
                    mVerifyDrivingText.text = getString(R.string.driving_status_reject)
                }
                mVerifyDrivingIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_unverified))
            }
            "4" -> {
                mVerifyDrivingIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_unverified))
                mVerifyDrivingText.text = getString(R.string.driving_status_expiry)
            }
            else -> {
                mVerifyDrivingIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_driving_license))
                mVerifyDrivingText.text = getString(R.string.driving_status_null)
            }
        }

        // Only a present expiry date shows the delete button and fills the field; otherwise both
        // stay as they were.
        if (mUser.driving_licence?.expiry_date != null) {
            mDelete.visibility = View.VISIBLE

            mExpire.text = mUser.driving_licence?.expiry_date
        }

        if (mUser.driving_licence?.image != null) {
            // Any non-empty image list locks the date and hides both upload buttons, even when
            // only one image exists. Index 0 goes to mImage1, index 1 to mImage2, and any later
            // index is ignored.
            for (i in mUser.driving_licence?.image?.indices!!) {
                mDelete.tag = false
                mUpload1.visibility = View.GONE
                mUpload2.visibility = View.GONE
                if (i == 0) {
                    // override(400) makes Glide resize the image, and a failed load shows the
                    // upload icon instead.
                    Glide.with(applicationContext).load(mUser.driving_licence?.image!![i])
                        .apply(RequestOptions().error(R.drawable.ic_upload).override(400))
                        .into(mImage1)
                }
                if (i == 1) {
                    Glide.with(applicationContext).load(mUser.driving_licence?.image!![i])
                        .apply(RequestOptions().error(R.drawable.ic_upload).override(400))
                        .into(mImage2)
                }
            }
        }
    }

    /**
     * Needs a non-blank expiry and exactly two images, and only then writes the trimmed expiry
     * into editUserModel. An empty list, one image or three images all show the fill-image
     * message.
     */
    private fun validation(): Boolean {
        if (TextUtils.isEmpty(mExpire.text.toString().trim())) {
            toast(getString(R.string.fill_expire_date))
            return false
        }
        if (editUserModel.driving_licence?.image?.size == 2) {
            editUserModel.driving_licence?.expiry_date = mExpire.text.toString().trim()
        } else {
            toast(getString(R.string.fill_image))
            return false
        }
        return true
    }

    /**
     * Opens a full-screen viewer over editUserModel's images at the tapped index; the !! requires
     * the list to exist.
     */
    private fun showImage(position: Int) {
        if (editUserModel.driving_licence?.image?.size!! > 0) {
            StfalconImageViewer.Builder<String>(this, editUserModel.driving_licence?.image!!) { view, image ->
                Glide.with(this)
                    .load(image)
                    .into(view)
            }.withStartPosition(position).show()
        }
    }
}
