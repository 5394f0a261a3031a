/*
 * Collects four photos, an extra-details text and a yes/no confirmation into the OfferCarModel
 * received from the previous step, then submits it through UserPresenter as either a new car offer
 * or an edit of an existing one. Each photo passes through a runtime permission request,
 * PickImageHelper, a 4:3 crop screen and onActivityResult, which reads selectFor to know which of
 * the four slots the picture belongs to. Slot n on screen maps to index n-1 in both
 * offerCarModel.images and imageUrlList, and the two lists are kept aligned. A new offer may first
 * need an authorization payment: the server is asked, a web view takes the payment, and its
 * outcome comes back to onActivityResult under REQUEST_CODE_PAYMENT, where success triggers the
 * submission.
 */
package com.alnobex.activities.offerCar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.EdittextViewRobotoMedium
import com.alnobex.customView.RadioButtonViewRobotoMedium
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.ImageModel
import com.alnobex.models.OfferCarModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.utility.PickImageHelper
import com.alnobex.utility.SizeFromImage
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.stfalcon.imageviewer.StfalconImageViewer
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import org.json.JSONObject

class OfferCar4Activity : BaseActivity() {
    /**
     * Set from the intent in onCreate and read by every click handler, the crop result handler and
     * each presenter call; the screen edits this single instance in place.
     */
    lateinit var offerCarModel: OfferCarModel
    /**
     * Non-null only while a pick is in progress: openForPicker creates it and ImagePickListener
     * clears it, so onActivityResult forwards unmatched results to it only during that window.
     */
    private var pickImageHelper: PickImageHelper? = null
    /**
     * The slot (1 to 4) of the last upload tap; it stays 0 until the first tap, and
     * onActivityResult ignores a crop result while it is 0.
     */
    var selectFor = 0
    /**
     * Image addresses shown by the full-screen viewer, one entry per slot, with an empty string
     * for a slot that has never been filled.
     */
    var imageUrlList = ArrayList<String>()
    var isEdit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_car_four)

        // A missing extra means a new offer, so the screen starts empty and submits through
        // offerYourCar or checkAuthPayment rather than editOfferYourCar.
        isEdit = intent.getBooleanExtra("isEdit",false)

        // Four placeholder entries must exist before the first pick, because the crop handler and
        // setData write by index, and ArrayList.set fails on an index the list does not yet hold.
        imageUrlList.add("")
        imageUrlList.add("")
        imageUrlList.add("")
        imageUrlList.add("")

        // The model arrives parceled from the previous step of the flow, so changes made here
        // travel onward only through the presenter calls, not back to earlier screens.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            offerCarModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
        } else {
            onBackPressed()
        }

        // When the list does not hold exactly four entries, four empty ImageModel objects are
        // inserted at indices 0 to 3; an empty list becomes four slots with a null full_url, which
        // validation rejects until each slot gets a picture.
        if (offerCarModel.images.size != 4){
            offerCarModel.images.add(0,ImageModel())
            offerCarModel.images.add(1,ImageModel())
            offerCarModel.images.add(2,ImageModel())
            offerCarModel.images.add(3,ImageModel())
        }

        // Runs before onClick wires the listeners, so the previews, details and radio buttons
        // already show the saved offer when the user can first interact.
        if (isEdit) setData()


        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = resources.getString(R.string.offer_car)
        onClick()
    }

    private fun onClick() {
        findViewById<ImageView>(R.id.mBack).setOnClickListener { onBackPressed() }

        // Three routes after validation: an edit goes to editOfferYourCar; a new offer goes
        // straight to offerYourCar when the stored payment flag equals "1"; any other flag value
        // asks the server through checkAuthPayment first.
        findViewById<ButtonViewRobotoMedium>(R.id.submit_btn).setOnClickListener {
            if (validation()) {
                if (isEdit){
                    editOfferYourCar()
                }else {
                    if (MyApplication.mAppInstance.getPrefManager().getAuthPaymnet() == "1")
                        offerYourCar()
                    else
                        checkAuthPayment()
                }
            }
        }


        // The slot number is stored before the picker opens, because the cropped picture comes
        // back later through onActivityResult, which has only selectFor to tell the slots apart.
        findViewById<LinearLayout>(R.id.mUpload1).setOnClickListener {
            selectFor = 1
            openForPicker()
        }
        findViewById<LinearLayout>(R.id.mUpload2).setOnClickListener {
            selectFor = 2
            openForPicker()
        }
        findViewById<LinearLayout>(R.id.mUpload3).setOnClickListener {
            selectFor = 3
            openForPicker()
        }
        findViewById<LinearLayout>(R.id.mUpload4).setOnClickListener {
            selectFor = 4
            openForPicker()
        }

        // Clearing both id and full_url makes validation fail until the slot is filled again; the
        // preview and cancel icon are hidden and the upload area shown, returning the slot to its
        // empty look.
        findViewById<ImageView>(R.id.mCancel1).setOnClickListener {

            offerCarModel.images[0].id = null
            offerCarModel.images[0].full_url = null

            findViewById<ImageView>(R.id.mCancel1).visibility = View.GONE
            findViewById<ImageView>(R.id.mImage1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload1).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.mCancel2).setOnClickListener {

            offerCarModel.images[1].id = null
            offerCarModel.images[1].full_url = null

            findViewById<ImageView>(R.id.mCancel2).visibility = View.GONE
            findViewById<ImageView>(R.id.mImage2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload2).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.mCancel3).setOnClickListener {

            offerCarModel.images[2].id = null
            offerCarModel.images[2].full_url = null

            findViewById<ImageView>(R.id.mCancel3).visibility = View.GONE
            findViewById<ImageView>(R.id.mImage3).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload3).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.mCancel4).setOnClickListener {

            offerCarModel.images[3].id = null
            offerCarModel.images[3].full_url = null

            findViewById<ImageView>(R.id.mCancel4).visibility = View.GONE
            findViewById<ImageView>(R.id.mImage4).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload4).visibility = View.VISIBLE
        }

        // Thumbnails pass a 0-based index, so mImage1 shows imageUrlList[0].
        findViewById<ImageView>(R.id.mImage1).setOnClickListener {
            showImage(0)
        }
        findViewById<ImageView>(R.id.mImage2).setOnClickListener {
            showImage(1)
        }
        findViewById<ImageView>(R.id.mImage3).setOnClickListener {
            showImage(2)
        }
        findViewById<ImageView>(R.id.mImage4).setOnClickListener {
            showImage(3)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Three kinds of result arrive here: the crop screen, the payment web view, and everything
        // else, which belongs to the camera or gallery launched by PickImageHelper.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // The cropped picture's URI string becomes the slot's full_url; the slot's id is
                // left unchanged.
                val url = result.uri.toString()
                // For example, after a tap on mUpload3, selectFor is 3, so index 2 of both lists
                // is filled and the third preview is shown.
                when (selectFor) {
                    1 -> {
                        findViewById<ImageView>(R.id.mImage1).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.mCancel1).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.mUpload1).visibility = View.GONE

                        offerCarModel.images[0].full_url = url

                        Glide.with(applicationContext)
                            .load(offerCarModel.images[0].full_url)
                            .into(findViewById(R.id.mImage1))

                        imageUrlList[0] = offerCarModel.images[0].full_url.toString()
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.mImage2).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.mCancel2).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.mUpload2).visibility = View.GONE

                        offerCarModel.images[1].full_url = url

                        Glide.with(applicationContext)
                            .load(offerCarModel.images[1].full_url)
                            .into(findViewById(R.id.mImage2))

                        imageUrlList[1] = offerCarModel.images[1].full_url.toString()
                    }

                    3 -> {
                        findViewById<ImageView>(R.id.mImage3).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.mCancel3).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.mUpload3).visibility = View.GONE

                        offerCarModel.images[2].full_url = url

                        Glide.with(applicationContext)
                            .load(offerCarModel.images[2].full_url)
                            .into(findViewById(R.id.mImage3))

                        imageUrlList[2] = offerCarModel.images[2].full_url.toString()
                    }

                    4 -> {
                        findViewById<ImageView>(R.id.mImage4).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.mCancel4).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.mUpload4).visibility = View.GONE

                        offerCarModel.images[3].full_url = url

                        Glide.with(applicationContext)
                            .load(offerCarModel.images[3].full_url)
                            .into(findViewById(R.id.mImage4))

                        imageUrlList[3] = offerCarModel.images[3].full_url.toString()
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged, so the slot keeps whatever it showed before.
                val error = result.error
                Log.e("Exception Error", error.message)
            }
        } else if (requestCode == Constants.REQUEST_CODE_PAYMENT) {
            // A finished payment continues straight into submitting the new offer.
            if (resultCode == Activity.RESULT_OK) {
                offerYourCar()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled payment opens the failure screen; the web view's message is added
                // only when it is present and not blank, otherwise only the title is shown.
                var message = ""
                if (data != null && data.hasExtra(Constants.MESSAGE)) {
                    message = data.getStringExtra(Constants.MESSAGE)!!
                }

                startActivity(
                    Intent(this, BookCarDialogActivity::class.java)
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOKED_CAR_TYPE)
                        .putExtra(Constants.NOTIFI_BOOK, false)
                        .putExtra(
                            Constants.NOTIFI_TITLE,
                            String.format("%s", getString(R.string.payment_failed))
                        )
                        .apply {
                            if (message.isNotBlank())
                                putExtra(Constants.NOTIFI_MESSAGE, message)
                        })
            }
        } else {
            pickImageHelper?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openForPicker() {
        // The block runs only when both permissions are granted; a new PickImageHelper is built
        // for every pick, and ImagePickListener receives the chosen file path.
        askPermission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA") {
            pickImageHelper =
                PickImageHelper(
                    this@OfferCar4Activity,
                    null,
                    true,
                    800,
                    800,
                    ImagePickListener()
                )
            pickImageHelper?.pickImage(true)
        }.onDeclined { e: PermissionResult ->

            if (e.hasDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.askAgain()
                    }
                }).show("Afri Ride", getString(R.string.please_accept_our_permission))
            }
            if (e.hasForeverDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.goToSettings()
                    }
                }).show(getString(R.string.please_accept_our_permission_from_app_setting))
            }

        }
    }

    /**
     * Reads the extra-details field into the model before any check, so the text is saved even
     * when validation fails.
     */
    private fun validation(): Boolean {
        val mOtherDetails = findViewById<EdittextViewRobotoMedium>(R.id.mOtherDetials).text.toString().trim()
        offerCarModel.otherDetails = mOtherDetails
        if (offerCarModel.images.size != 4) {
            toast(getString(R.string.fill_images))
            return false
        }

        // Every one of the four slots needs a picture; a slot cleared by its cancel icon or never
        // filled has a null full_url and stops submission with the same toast.
        for (documents in offerCarModel.images){
            if (documents.full_url == null) {
                toast(getString(R.string.fill_images))
                return false
            }
        }

        // A checked yes button stores "1"; any other state, including neither button checked,
        // stores "2".
        if (findViewById<RadioButtonViewRobotoMedium>(R.id.radioYes).isChecked) {
            offerCarModel.confirmation = "1"
        } else {
            offerCarModel.confirmation = "2"
        }
        return true
    }


    /**
     * Called from the submit button, from a successful payment result and from checkAuthPayment;
     * each call builds its own presenter, and the view forwards loading, errors and token expiry
     * to BaseActivity's handlers.
     */
    internal fun offerYourCar() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@OfferCar4Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferCar4Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferCar4Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                // After the server's message is dismissed, every activity in the task is finished
                // and TabBarActivity starts in a fresh task with "open" set to 2, so back
                // navigation cannot return into the offer flow.
                CustomDialog(this@OfferCar4Activity, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        finishAffinity()
                        val intent = Intent(this@OfferCar4Activity, TabBarActivity::class.java).putExtra("open", 2)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        MyApplication.mAppInstance.setFirstTime(true)
                        startActivity(intent)
                    }
                }).show(message)
            }
        })
        presenter.offerYourCar(this@OfferCar4Activity, offerCarModel)
    }

    /**
     * Wired like offerYourCar but calls editOfferYourCar, and on success closes only this screen
     * instead of resetting the task.
     */
    private fun editOfferYourCar() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@OfferCar4Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferCar4Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferCar4Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                CustomDialog(this@OfferCar4Activity, object : CustomDialog.DialogListener() {
                    override fun dialogDismiss() {
                        super.dialogDismiss()
                        // The result goes back through the edit steps to the details screen.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }).show("Edit Successfully")
            }
        })
        presenter.editOfferYourCar(this@OfferCar4Activity, offerCarModel)
    }


    /**
     * Receives the chosen file path, clears pickImageHelper, then launches the 4:3 crop screen,
     * whose result comes back to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private inner class ImagePickListener : PickImageHelper.OnImagePickListener {
        override fun onImagePicked(imagePath: String?) {
            pickImageHelper = null
            if (imagePath == null) {
                // A null path ends the pick with a toast, and no slot changes.
                toast("Try Again")
            } else {
                // The file's byte length and pixel size are only logged; they do not affect the
                // crop.
                val image = SizeFromImage(imagePath)
                Log.e(
                    "TAG",
                    "IMAGE SIZE : " + File(imagePath).length() + "   -->  " + image.width() + " : " + image.height()
                )
                CropImage.activity(Uri.fromFile(File(imagePath.toString())))
                    .setAspectRatio(4, 3)
                    .start(this@OfferCar4Activity)
            }
        }
    }


    /**
     * The previews are filled only when the model holds exactly four images; otherwise only the
     * details text and the confirmation are restored.
     */
    private fun setData() {
        if (offerCarModel.images.size == 4){
            findViewById<LinearLayout>(R.id.mUpload1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload3).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mUpload4).visibility = View.GONE

            findViewById<ImageView>(R.id.mImage1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mCancel1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mImage2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mCancel2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mImage3).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mCancel3).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mImage4).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mCancel4).visibility = View.VISIBLE

            // Saved pictures load as 400-pixel centre-cropped thumbnails, with a placeholder car
            // drawable if loading fails.
            Glide.with(applicationContext)
                .load(offerCarModel.images[0].full_url)
                .apply(RequestOptions()
                    .centerCrop()
                    .error(R.drawable.ic_car_dummy)
                    .override(400)
                )
                .into(findViewById(R.id.mImage1))

            Glide.with(applicationContext)
                .load(offerCarModel.images[1].full_url)
                .apply(RequestOptions()
                    .centerCrop()
                    .error(R.drawable.ic_car_dummy)
                    .override(400)
                )
                .into(findViewById(R.id.mImage2))

            Glide.with(applicationContext)
                .load(offerCarModel.images[2].full_url)
                .apply(RequestOptions()
                    .centerCrop()
                    .error(R.drawable.ic_car_dummy)
                    .override(400)
                )
                .into(findViewById(R.id.mImage3))

            Glide.with(applicationContext)
                .load(offerCarModel.images[3].full_url)
                .apply(RequestOptions()
                    .centerCrop()
                    .error(R.drawable.ic_car_dummy)
                    .override(400)
                )
                .into(findViewById(R.id.mImage4))


            // the list already holds one empty slot per picture, fill those slots
            imageUrlList[0] = offerCarModel.images[0].full_url.toString()
            imageUrlList[1] = offerCarModel.images[1].full_url.toString()
            imageUrlList[2] = offerCarModel.images[2].full_url.toString()
            imageUrlList[3] = offerCarModel.images[3].full_url.toString()

            // The current image ids are recorded in oldMedia in slot order, giving the edit
            // request the media the offer already had.
            for (document in offerCarModel.images){
                offerCarModel.oldMedia.add(document.id.toString())
            }

        }

        // Restored only when the saved details are not null, so the field otherwise keeps its
        // layout default.
        if (offerCarModel.otherDetails != null){
            findViewById<EdittextViewRobotoMedium>(R.id.mOtherDetials).setText(offerCarModel.otherDetails)
        }

        // Only "1" and "2" are recognised; any other value leaves both radio buttons as the layout
        // sets them.
        when (offerCarModel.confirmation) {
            "1" -> {
                findViewById<RadioButtonViewRobotoMedium>(R.id.radioYes).isChecked = true
                findViewById<RadioButtonViewRobotoMedium>(R.id.radioNo).isChecked = false
            }
            "2" -> {
                findViewById<RadioButtonViewRobotoMedium>(R.id.radioYes).isChecked = false
                findViewById<RadioButtonViewRobotoMedium>(R.id.radioNo).isChecked = true
            }
        }

    }


    /**
     * Shows a single-picture viewer; the loader ignores the item it receives and reads
     * imageUrlList[position] directly, which is the same value it was given.
     */
    private fun showImage(position: Int) {
        StfalconImageViewer.Builder(this, listOf(imageUrlList[position])) { view, _ ->
            Glide.with(this@OfferCar4Activity)
                .load(imageUrlList[position])
                .into(view)
        }.show()
    }


    /**
     * Used only for a new offer whose stored payment flag is not "1"; here the success message is
     * parsed as JSON rather than shown as text.
     */
    private fun checkAuthPayment() {
        val presenter = UserPresenter(this)
        presenter.setView(object : IUserView() {

            override fun enableLoadingBar(enable: Boolean) {
                this@OfferCar4Activity.enableLoadingBar(enable)
            }

            override fun onError(reason: String) {
                this@OfferCar4Activity.onError(reason)
            }

            override fun onTokenExpired() {
                this@OfferCar4Activity.onTokenExpired()
            }

            override fun onSuccess(message: String) {
                super.onSuccess(message)
                val obj = JSONObject(message)
                // An auth_payment of "0" shows the server's message, and tapping OK opens the
                // payment page from payment_url, whose result returns under REQUEST_CODE_PAYMENT;
                // any other value submits at once; a response without the key does nothing.
                if (obj.has("auth_payment")) {
                    if (obj.getString("auth_payment") == "0") {
                        CustomDialog(
                            this@OfferCar4Activity,
                            object : CustomDialog.DialogListener() {
                                override fun okClick() {
                                    super.okClick()
                                    startActivityForResult(
                                        Intent(
                                            this@OfferCar4Activity,
                                            WebViewActivity::class.java
                                        )
                                            .putExtra(
                                                Constants.NOTIFI_TITLE,
                                                getString(R.string.payment)
                                            )
                                            .putExtra(
                                                Constants.NOTIFI_TYPE,
                                                Constants.AUTH_PAYMENT_TYPE
                                            )
                                            .putExtra(
                                                Constants.NOTIFI_URL,
                                                obj.getString("payment_url")
                                            ),
                                        Constants.REQUEST_CODE_PAYMENT
                                    )

                                }
                            }).show(
                            getString(R.string.app_name),
                            obj.getString("message")
                        )
                    } else {
                        offerYourCar()
                    }
                }
            }
        })
        presenter.checkAuthPayment()
    }
}
