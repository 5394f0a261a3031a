/*
 * Loads the user's car with getCarDetails; when one comes back, setData fills the fields and takes
 * over its media list, which showImages draws. Upload asks for storage and camera permission,
 * picks an image with PickImageHelper, and crops it to 4:3; onActivityResult then appends the crop
 * as a new ImageModel. Save runs validation, which copies the fields into editCarModel, and sends
 * that model; any success message is shown and closes the screen. Delete empties the whole media
 * list, not a single photo.
 */
package com.alnobex.activities.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.CarModel
import com.alnobex.models.ImageModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_add_car_details.*
import java.io.File

/**
 * The user's own car (name, type, company, model year, colour, registration number and photos),
 * read with getCarDetails and saved with addCarDetails. Photos already on the server keep their
 * id; new ones hold the cropped file's uri in full_url and are uploaded.
 */
class AddCarDetailsActivity : BaseActivity() {

    private val userPresenter = UserPresenter(this)
    /**
     * Starts empty, so a first car can be entered when no car comes back; setData swaps in the
     * server's media list.
     */
    private var editCarModel = CarModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_car_details)
        disableAutofill()

        mTitle.text = "Car details"

        // Loading, errors and token expiry go on to this activity's BaseActivity handlers.
        userPresenter.setView(object : IUserView() {
            override fun enableLoadingBar(enable: Boolean) {
                this@AddCarDetailsActivity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@AddCarDetailsActivity.onError(reason)
            }

            override fun onTokenExpired() {
                this@AddCarDetailsActivity.onTokenExpired()
            }

            override fun onCarModel(mCarModel: CarModel?) {
                super.onCarModel(mCarModel)
                // A null car leaves the fields blank and editCarModel as it was created.
                if (mCarModel != null) setData(mCarModel)
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                // Any success closes the screen after its message is shown.
                toast(message)
                finish()
            }
        })
        userPresenter.getCarDetails()

        onClick()
    }

    private fun onClick() {
        mBack.setOnClickListener {
            onBackPressed()
        }
        mUpload.setOnClickListener {
            MyApplication.mAppInstance.setFirstTime(true)
            openForPicker()
        }
        mDelete.setOnClickListener {
            // Removes every photo, both stored and new, so only the upload button is drawn
            // afterwards.
            editCarModel.media.clear()
            showImages()
        }
        mSave.setOnClickListener {
            if (validation())
                userPresenter.addCarDetails(editCarModel)
        }
    }

    private fun setData(carModel: CarModel) {
        mName.setText(carModel.name ?: "")
        mType.setText(carModel.type ?: "")
        mCompany.setText(carModel.company ?: "")
        mModelYear.setText(carModel.model_year ?: "")
        mColor.setText(carModel.color ?: "")
        mRegistrationNumber.setText(carModel.regitration_number ?: "")
        // The server's own list object is kept, so later adds and the clear change it in place.
        editCarModel.media = carModel.media
        showImages()
    }

    private fun showImages() {
        // The upload button stays the last child; the photos are drawn before it.
        while (mImages.childCount > 1) mImages.removeViewAt(0)
        for (image in editCarModel.media) {
            val view = ImageView(this)
            // Each thumbnail takes the upload button's width and height so they line up; the 8
            // margin is in pixels.
            view.layoutParams = LinearLayout.LayoutParams(mUpload.layoutParams.width, mUpload.layoutParams.height).apply { marginEnd = 8 }
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            // full_url is a server address for stored photos or a file uri for new crops. Glide
            // loads either one at 200 by 200, falling back to ic_car_dummy on error.
            Glide.with(this).load(image.full_url)
                .apply(RequestOptions().error(R.drawable.ic_car_dummy).override(200))
                .into(view)
            // Inserting at childCount - 1 puts each photo just before the button, so the photos
            // keep list order.
            mImages.addView(view, mImages.childCount - 1)
        }
    }

    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {

        override fun onImagePicked(imagePath: String?) {
            // Released once it has given its result, so later results are no longer passed to it.
            pickImageHelper = null
            if (imagePath != null) {
                MyApplication.mAppInstance.setFirstTime(true)
                // The crop result comes back to onActivityResult under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(Uri.fromFile(File(imagePath)))
                    .setAspectRatio(4, 3)
                    .start(this@AddCarDetailsActivity)
            } else
                toast("Try Again")
        }
    }

    private var pickImageHelper: PickImageHelper? = null
    private fun openForPicker() {
        askPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA) {
            // Created only once both permissions are granted; pickImage(true) then starts the
            // pick.
            pickImageHelper = PickImageHelper(this, null, true, 800, 800, ImagePickListener())
            pickImageHelper?.pickImage(true)
        }
            .onDeclined { e ->
                if (e.hasDenied()) {
                    // After a plain denial the dialog explains why, and OK asks again.
                    val customDialog = CustomDialog(this, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.askAgain()
                        }
                    })
                    customDialog.show(getString(R.string.please_accept_our_permission))
                }

                if (e.hasForeverDenied()) {
                    // After a permanent denial the app cannot ask again, so OK opens the app's
                    // settings instead.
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
        // While a pick is open, every result, the crop's included, is first passed to the helper.
        if (pickImageHelper != null)
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)

        // Only a successful crop adds a photo; a cancelled crop leaves the list as it was.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val image = ImageModel()
            image.full_url = CropImage.getActivityResult(data).uri.toString()
            // Appended to the end, so the new photo is drawn last, just before the upload button.
            editCarModel.media.add(image)
            showImages()
        }
    }

    /**
     * Every field must be filled (the model year as four digits) and at least one photo added. The
     * trimmed inputs are copied into the edit model.
     */
    private fun validation(): Boolean {
        // The fields are copied before any check, so editCarModel holds the latest input even when
        // validation fails.
        editCarModel.name = mName.text.toString().trim()
        editCarModel.type = mType.text.toString().trim()
        editCarModel.company = mCompany.text.toString().trim()
        editCarModel.model_year = mModelYear.text.toString().trim()
        editCarModel.color = mColor.text.toString().trim()
        editCarModel.regitration_number = mRegistrationNumber.text.toString().trim()
        // Checks run in field order and stop at the first failure, so only one error shows at a
        // time.
        when {
            TextUtils.isEmpty(editCarModel.name) -> {
                mName.error = "Please enter the car name"
                return false
            }
            TextUtils.isEmpty(editCarModel.type) -> {
                mType.error = "Please enter the car type"
                return false
            }
            TextUtils.isEmpty(editCarModel.company) -> {
                mCompany.error = "Please enter the company"
                return false
            }
            // The template turns a null year into "null", which fails; "2019" passes, while "19"
            // and "2019a" fail.
            !"${editCarModel.model_year}".matches("^[0-9]{4}\$".toRegex()) -> {
                mModelYear.error = "Please enter the model year"
                return false
            }
            TextUtils.isEmpty(editCarModel.color) -> {
                mColor.error = "Please enter the colour"
                return false
            }
            TextUtils.isEmpty(editCarModel.regitration_number) -> {
                mRegistrationNumber.error = "Please enter the registration number"
                return false
            }
            // Photos are checked last, so this toast appears only once every text field is valid.
            editCarModel.media.isEmpty() -> {
                toast("Please add a photo of your car")
                return false
            }
        }
        return true
    }
}
