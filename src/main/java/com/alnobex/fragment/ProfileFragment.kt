/*
 * Shows the signed-in user's profile from values stored in the app's preference manager: name,
 * picture, wallet balance, rating and driving-licence status. It links to the detail, wallet and
 * card-manager screens. It also lets the user pick, crop and upload a new profile picture. A
 * UserPresenter loads the profile and uploads the picture, and its callbacks redraw the screen
 * through setData. The picture flow runs from the change-image click through the permission
 * request, PickImageHelper, ImagePickListener and the crop screen, and ends in onActivityResult,
 * which sends the cropped image to the presenter.
 */
package com.alnobex.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.profile.AddBankDetailsActivity
import com.alnobex.activities.profile.AddCarDetailsActivity
import com.alnobex.activities.profile.BasicDetailsActivity
import com.alnobex.activities.profile.DrivingLicenceActivity
import com.alnobex.activities.profile.IdentificationActivity
import com.alnobex.activities.profile.WalletActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.utility.SizeFromImage
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.android.synthetic.main.fragment_profile.view.*

import java.io.File

class ProfileFragment : BaseFragment() {

  /**
   * Set in onCreateView; setData, onClick and the presenter callbacks all read it, so none of them
   * may run before inflation.
   */
  lateinit var fragmentView: View
  /**
   * Holds the helper between the pick request and its result; non-crop activity results are
   * forwarded to it, and it is cleared once an image is picked.
   */
  var pickImageHelper: PickImageHelper? = null
  private lateinit var userPresenter: UserPresenter

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    fragmentView = inflater.inflate(R.layout.fragment_profile, container, false)
    userPresenter = UserPresenter(activity!!)
    // Presenter callbacks: errors and success messages hide the progress bar, and a loaded profile
    // or a successful update redraws the screen from stored values.
    userPresenter.setView(object : IUserView() {
      override fun onError(reason: String) {
        fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
        this@ProfileFragment.onError(reason)
      }

      override fun onTokenExpired() {
        this@ProfileFragment.onTokenExpired()
      }

      // Left empty; the progress bar is shown and hidden by explicit calls instead.
      override fun enableLoadingBar(enable: Boolean) {}

      override fun onUserModel(mUser: UserModel) {
        super.onUserModel(mUser)
        // setData reads prefManager, not mUser, so only values already stored appear on screen.
        setData()
      }

      override fun onSuccess(message: String) {
        super.onSuccess(message)
        fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
        toast(message)
        setData()
      }

    })
    userPresenter.getProfile()
    onClick()
    return fragmentView
  }

  override fun onResume() {
    super.onResume()
    // Redraws each time the fragment returns to the foreground, for example after one of the
    // detail activities closes.
    setData()
  }

  private fun setData() {
    val prefManager = MyApplication.mAppInstance.prefManager
    if (prefManager.firstName != null) {
      fragmentView.mUsername.text = prefManager.firstName
    }
    // The last name is appended to the first name, e.g. "Ada" and "Obi" give "Ada Obi". Without
    // a first name only the last name is shown.
    if (prefManager.lastName != null) {
      fragmentView.mUsername.text =
        prefManager.firstName?.let { String.format("%s %s", it, prefManager.lastName) } ?: prefManager.lastName
    }

    if (prefManager.profiePicture != null) {
      // Glide.with(fragment) needs an attached fragment, so loading is skipped while it is
      // detached.
      if (isAdded)
        Glide.with(this@ProfileFragment)
          .load(prefManager.profiePicture)
          .apply(
            RequestOptions()
              .centerCrop().error(R.drawable.dummy).override(400)
          )
          .into(fragmentView.mProfileIcon)
    }

    // With symbol "$" and balance "12.50" this shows "$12.50"; if either is missing it shows the
    // symbol followed by 0, e.g. "$0", or just "0" with no symbol.
    if (prefManager.currencySymbol != null && prefManager.walletBalance != null) {
      fragmentView.mWalletMoney.text = String.format(
        "%s%s",
        prefManager.currencySymbol.toString(), prefManager.walletBalance.toString()
      )
    } else {
      fragmentView.mWalletMoney.text = String.format("%s0", prefManager.currencySymbol ?: "")
    }

    prefManager.rating?.let {
      fragmentView.mRatingNo.text = it
    }

    // Status "1" shows verified, "0" pending, "2" or "4" unverified, and any other value,
    // including null, the plain licence icon.
    if (isAdded) {
      fragmentView.mVerifyDriving.setImageDrawable(
        ContextCompat.getDrawable(
          activity!!,
          when (prefManager.drivingVerified) {
            "1" -> R.drawable.ic_verified
            "0" -> R.drawable.ic_pending
            "4", "2" -> R.drawable.ic_unverified
            else -> R.drawable.ic_driving_license
          }
        )
      )
    }

  }

  fun onClick() {
    fragmentView.mProfileImgChange.setOnClickListener {
      // Both permissions are requested; the block that creates the picker and starts the pick runs
      // only after they are granted.
      askPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
      ) {
        pickImageHelper = PickImageHelper(activity!!, null, true, 800, 800, ImagePickListener())
        pickImageHelper?.pickImage(true)
      }
    }

    fragmentView.mBasicDetails.setOnClickListener {
      startActivity(Intent(activity!!, BasicDetailsActivity::class.java))
    }

    fragmentView.mDrivingLicense.setOnClickListener {
      startActivity(Intent(activity!!, DrivingLicenceActivity::class.java))
    }

    fragmentView.mIdentification.setOnClickListener {
      startActivity(Intent(activity!!, IdentificationActivity::class.java))
    }

    fragmentView.mCarDetails.setOnClickListener {
      startActivity(Intent(activity!!, AddCarDetailsActivity::class.java))
    }

    fragmentView.mBankDeatils.setOnClickListener {
      startActivity(Intent(activity!!, AddBankDetailsActivity::class.java))
    }

    fragmentView.mWallet.setOnClickListener {
      startActivity(Intent(activity!!, WalletActivity::class.java))
    }

    fragmentView.mCardManager.setOnClickListener {
      // The URL is read at click time, and the web view opens only when a network is available;
      // otherwise an error is shown.
      val url = MyApplication.mAppInstance.prefManager.managePayment
      if (MyApplication.mAppInstance.isNetworkAvailable()) {
        startActivity(
          Intent(activity!!, WebViewActivity::class.java)
            .putExtra(Constants.NOTIFI_TITLE, getString(R.string.card_manager))
            .putExtra(Constants.NOTIFI_URL, url)
        )
      } else {
        onError(getString(R.string.check_internet_connection))
      }
    }

  }

  @SuppressLint("LongLogTag")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Crop results are handled here; every other request code goes to the picker helper, and a
    // null helper simply drops the result.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      val result = CropImage.getActivityResult(data)
      if (resultCode == Activity.RESULT_OK) {
        val resultUri = result.uri
        Log.e("ProfileFragment", "$resultUri  ww")
        Glide.with(this@ProfileFragment).load(resultUri)
          .into(fragmentView.mProfileIcon)
        // The upload model carries only the local cropped image's URI as its picture.
        val mUser = UserModel()
        mUser.profile_pic = resultUri.toString()
        // The bar shown here is hidden again in the presenter's onSuccess or onError callback.
        fragmentView.mProgress.visibility = View.VISIBLE
        userPresenter.updateProfileImage(mUser)
        // Reloads the cropped image with the same centre-crop, fallback and size options that
        // setData uses for the stored picture.
        Glide.with(this@ProfileFragment)
          .load(resultUri)
          .apply(
            RequestOptions()
              .centerCrop().error(R.drawable.dummy).override(400)
          )
          .into(fragmentView.mProfileIcon)
      } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        val error = result.error
        // A crop error is only logged; the user sees no message.
        Log.e("Exception Error", error.message)
      }
    } else {
      pickImageHelper?.onActivityResult(requestCode, resultCode, data)
    }
  }

  /**
   * An inner class, so it can clear the fragment's picker field and start the crop screen from the
   * host activity.
   */
  inner class ImagePickListener : PickImageHelper.OnImagePickListener {
    override fun onImagePicked(imagePath: String?) {
      // Cleared first, so later activity results are no longer forwarded to this finished helper.
      pickImageHelper = null
      if (imagePath != null) {
        val image = SizeFromImage(imagePath)
        Log.e("TAG", "IMAGE SIZE : ${File(imagePath).length()}   -->  ${image.width()} : ${image.height()}")
        Log.e("TAG", "IMAGE SIZE : ${File(imagePath).exists()}   -->  $imagePath")
        Log.e("TAG", "IMAGE SIZE : ${File(imagePath).exists()}   -->  ${Uri.fromFile(File(imagePath))}")
        MyApplication.mAppInstance.setFirstTime(true)

        // Opens the crop screen on the picked file through the host activity; its result is
        // handled by the crop branch of onActivityResult.
        CropImage.activity(Uri.fromFile(File(imagePath)))
          .start(activity!!)
      } else {
        // A null path means nothing was picked, so the user is asked to retry.
        toast("Try Again")
      }
    }
  }
}
