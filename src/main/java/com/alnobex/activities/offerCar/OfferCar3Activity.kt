/*
 * Third step of the car-offer flow, which fills pickup and return locations, city and driving mode
 * into the OfferCarModel received from the intent. Each location comes from
 * LocationPickerActivity, opened only after location permission is granted; isFrom records which
 * field the next result fills. A pickup result also starts a reverse-geocode lookup whose city
 * arrives later through a Handler. Only after validation passes is the model forwarded to
 * OfferCar4Activity. In edit mode the fields are prefilled from the model first.
 */
package com.alnobex.activities.offerCar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.LocationModel
import com.alnobex.models.OfferCarModel
import com.alnobex.utility.Constants
import com.alnobex.utility.LocationAddress
import com.github.florent37.runtimepermission.kotlin.askPermission
import kotlinx.android.synthetic.main.activity_offer_car_third.*

class OfferCar3Activity : BaseActivity() {
    var isEdit: Boolean = false

    var offerCarModel: OfferCarModel? = null
    // Set by the pickup or return click just before fetchLocation and read in onActivityResult:
    // true sends the result to the pickup fields and city lookup, false to the return fields.
    internal var isFrom = true
    private var LOCATION_REQUEST_CODE: Int = 500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_car_third)

        isEdit = intent.getBooleanExtra("isEdit", false)
        // The listeners and result handling reach the model through ?., so they do nothing when no
        // model was passed.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            offerCarModel = intent.getParcelableExtra(Constants.NOTIFI_MODEL)
        }else{
            onBackPressed()
        }
        // Prefill runs before onClick attaches the checkbox listeners, so checking a box here does
        // not fire them; is_driver already holds that value.
        if (isEdit){
            setData()
        }
        mTitle.text =
            resources.getString(R.string.offer_car)
        onClick()
    }

    private fun onClick() {
        mBack.setOnClickListener {
            onBackPressed()
        }

        mPickUp.setOnClickListener {
            isFrom = true
            fetchLocation()
        }
        mReturn.setOnClickListener {
            isFrom = false
            fetchLocation()
        }
        next_btn.setOnClickListener {
            if(validation()){
                // Request code 100 is the one onActivityResult treats as step four finishing.
                startActivityForResult(Intent(this, OfferCar4Activity::class.java)
                    .putExtra(Constants.NOTIFI_MODEL, offerCarModel)
                    .putExtra("isEdit",isEdit), 100)
            }
        }
        // is_driver: "1" = with driver, "2" = without driver
        mCheckboxWithDriver.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                mCheckboxWithoutDriver.isChecked=false
                offerCarModel?.is_driver = "1"
            }else{
                offerCarModel?.is_driver = "2"
            }
        }
        mCheckboxWithoutDriver.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                mCheckboxWithDriver.isChecked=false
                offerCarModel?.is_driver = "2"
            }else{
                offerCarModel?.is_driver = "1"
            }
        }
    }

    private fun fetchLocation() {
        askPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) {
            // The loading bar stays on while the picker is open and is turned off in
            // onActivityResult.
            enableLoadingBar(true)
            val intent = Intent(this, LocationPickerActivity::class.java)
            startActivityForResult(intent, LOCATION_REQUEST_CODE)
        }.onDeclined { e ->
            if (e.hasDenied()) {
                // Plain denial: the dialog's OK asks for the permission again.
                CustomDialog(this, object : CustomDialog.DialogListener() {


                    override fun okClick() {
                        super.okClick()
                        e.askAgain()
                    }
                }).show("Afri Ride",resources.getString(R.string.please_accept_our_permission))
            }

            // Permanent denial cannot be re-asked, so OK opens the app settings instead.
            if (e.hasForeverDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {


                    override fun okClick() {
                        super.okClick()
                        e.goToSettings()
                    }
                }).show(resources.getString(R.string.please_accept_our_permission_from_app_setting))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every request and result code, including a cancelled picker.
        enableLoadingBar(false)
        // A finished edit is passed back down the steps to the details screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        if (resultCode == Activity.RESULT_OK && requestCode == LOCATION_REQUEST_CODE) {
            // A successful result without data is ignored.
            data ?: return
            val locationModel = data.getParcelableExtra<LocationModel>(Constants.NOTIFI_MODEL)
            if (isFrom){
                mPickUp.setText(locationModel!!.address)
                mPickUp.error = null

                offerCarModel?.pickupAddress = locationModel.address
                offerCarModel?.pickupLatitude = locationModel.latitude.toString()
                offerCarModel?.pickupLongitude = locationModel.longitude.toString()

                // A Handler made here uses the main looper, so handleMessage can update mCity
                // directly. Only a non-null "city" string in the message bundle changes the field.
                var locationAddress = object : Handler() {
                    override fun handleMessage(message: Message?) {
                        super.handleMessage(message)
                        if (message?.data?.getString("city") != null){
                            mCity.text =  message?.data?.getString("city").toString().capitalize()
                        }

                    }
                }

                LocationAddress.getAddressFromLocation(
                    locationModel.latitude!!,
                    locationModel.longitude!!,
                    this, locationAddress
                )
            }else{
                mReturn.setText(locationModel!!.address)
                mReturn.error = null
                offerCarModel?.returnAddress = locationModel.address
                offerCarModel?.returnLatitude = locationModel.latitude.toString()
                offerCarModel?.returnLongitude = locationModel.longitude.toString()
            }
        }
    }

    private fun validation(): Boolean {
        // The city is copied from the view into the model before any check, so it is stored even
        // when validation fails.
        offerCarModel?.city = mCity.text.toString().trim()
        return when {
            TextUtils.isEmpty(mPickUp.text.toString()) -> {
                mPickUp.error = getString(R.string.fill_address)
                false
            }
            TextUtils.isEmpty(mReturn.text.toString()) -> {
                mReturn.error = getString(R.string.fill_address)
                false
            }
            // Only ASCII letters and spaces are accepted: "New York" passes, while "São Paulo" or
            // "Zone 2" sets the city error.
            TextUtils.isEmpty(offerCarModel?.city) || !offerCarModel?.city.toString()
                .matches(Regex("^[a-zA-Z ]+$")) -> {
                mCity.error = getString(R.string.fill_city)
                false
            }
            // This is null only if neither checkbox was ever toggled and the model arrived without
            // a value.
            offerCarModel?.is_driver == null -> {
                toast(getString(R.string.fill_driving_mode))
                false
            }
            else -> true
        }
    }
    private fun setData() {
        offerCarModel?.let {
            if (it.pickupAddress != null){
                mPickUp.setText(it.pickupAddress)
            }
            if (it.returnAddress != null){
                mReturn.setText(it.returnAddress)
            }
            if (it.city != null){
                mCity.text = it.city
            }
            // Any value other than "1" or "2" leaves both boxes unchecked.
            when (it.is_driver) {
                "1" -> mCheckboxWithDriver.isChecked = true
                "2" -> mCheckboxWithoutDriver.isChecked = true
            }

        }
    }
}
