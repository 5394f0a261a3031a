/*
 * Collects the start point, end point and up to ten stopovers of a ride offer, then passes them to
 * the next offer step. Each tap records its target in isMap, asks for location permission and
 * opens LocationPickerActivity. onActivityResult then uses isMap to route the picked LocationModel
 * into offerRideModel or into the stopover adapter. City names arrive later through a Handler
 * passed to LocationAddress. validation needs both cities before OfferRide2Activity is started
 * with the model.
 */
package com.alnobex.activities.offerRide

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.recyclerview.widget.LinearLayoutManager
import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.adapter.StepOverAdapter
import com.alnobex.customView.CustomDialog
import com.alnobex.models.LocationModel
import com.alnobex.models.OfferRideModel
import com.alnobex.utility.Constants
import com.alnobex.utility.GooglePlacePicker
import com.alnobex.utility.LocationAddress
import com.github.florent37.runtimepermission.kotlin.askPermission
import kotlinx.android.synthetic.main.activity_offer_ride.*

class OfferRide1Activity : BaseActivity() {

    private var googlePlacePicker: GooglePlacePicker? = null
    // Remembers which field opened the picker, because the picker's result carries no such marker;
    // the values are "mFrom", "mTo" and "mToStepOver".
    internal var isMap: String = "mFrom"
    private var offerRideModel = OfferRideModel()
    // Matches the picker's result in onActivityResult; results with any other request code are
    // ignored.
    private var LOCATION_REQUEST_CODE = 500


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_ride)

        mRecyclerView.layoutManager = LinearLayoutManager(this)

        // The stopover addresses live in this adapter's mStringArrayList, which validation later
        // puts into the model.
        mRecyclerView.adapter = StepOverAdapter(this, false, null)

        mTitle.text = resources.getString(R.string.offer_ride)

        googlePlacePicker = GooglePlacePicker()
        onClick()
    }

    private fun onClick() {
        mFrom.setOnClickListener {
            // Clears the error shown by a failed validation, so it does not linger while a new
            // location is picked.
            mFrom.error = null
            isMap = "mFrom"
            fetchLocation()
        }

        mTo.setOnClickListener {
            mTo.error = null
            isMap = "mTo"
            fetchLocation()
        }

        mToStepOver.setOnClickListener {
            // Sizes 0 to 9 allow one more pick, so a size of 9 grows to 10, and any size of 10 or
            // more only shows a toast; this keeps the list at ten stops at most.
            if ((mRecyclerView.adapter as StepOverAdapter).mStringArrayList.size < 10) {
                isMap = "mToStepOver"
                fetchLocation()
            } else {
                toast(getString(R.string.step_over_error))
            }

        }
        mNext.setOnClickListener {
            // validation also copies the stopovers into offerRideModel, so it has to run before
            // the model is put into the Intent.
            if (validation()) {
                startActivity(
                    Intent(this, OfferRide2Activity::class.java)
                        .putExtra(Constants.NOTIFI_MODEL, offerRideModel)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
        mBack.setOnClickListener {
            this.onBackPressed()
        }

    }

    private fun fetchLocation() {
        // The picker opens only from the granted callback; declined requests fall through to the
        // dialogs below.
        this.askPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        { _ ->
            startActivityForResult(
                Intent(this, LocationPickerActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                ), LOCATION_REQUEST_CODE
            )
        }.onDeclined { e ->
            //Explain why the permission is needed and ask again
            if (e.hasDenied()) {
                // On a plain denial, the dialog's OK button runs the permission request again.
                CustomDialog(
                    this,
                    object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.askAgain()
                        }
                    }
                ).show(
                    "Afri Ride",
                    getString(R.string.please_accept_our_permission)
                )
            }

            //Go to settings screen
            if (e.hasForeverDenied()) {
                // After a permanent denial the app cannot ask again, so OK only opens the app's
                // settings screen.
                CustomDialog(
                    this,
                    object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.goToSettings()
                        }
                    }
                ).show(getString(R.string.please_accept_our_permission_from_app_setting))
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Turns the loading bar off for every result, including cancelled or unrelated ones.
        enableLoadingBar(false)
        // A cancelled pick leaves isMap and the model unchanged.
        if (resultCode == RESULT_OK && requestCode == LOCATION_REQUEST_CODE) {
            if (data == null) return
            val information: LocationModel = data.getParcelableExtra(Constants.NOTIFI_MODEL)
            // Any isMap value other than "mFrom" or "mTo" adds the address to the stopover list,
            // so an address string is appended there.
            when (isMap) {
                "mFrom" -> {
                    offerRideModel.source_latitude = information.latitude.toString()
                    offerRideModel.source_longitude = information.longitude.toString()
                    offerRideModel.source_location = information.address
                    // Resets the city so that a city from an earlier pick cannot pass validation;
                    // if the lookup never sends a "city" value, the field stays null and Next
                    // shows fill_city.
                    offerRideModel.source_city = null
                    // The no-argument Handler binds to the looper of the calling thread, so
                    // handleMessage runs on that thread.
                    val handler: Handler = object : Handler() {
                        override fun handleMessage(msg: Message?) {
                            super.handleMessage(msg)
                            val locationAddress = msg?.data?.getString("city")
                            if (locationAddress != null)
                                offerRideModel.source_city = locationAddress
                        }
                    }

                    // The !! throws if the picker returned a LocationModel without coordinates.
                    LocationAddress.getAddressFromLocation(
                        information.latitude!!,
                        information.longitude!!,
                        this, handler
                    )
                    mFrom.text = offerRideModel.source_location

                }
                "mTo" -> {
                    offerRideModel.destination_latitude = information.latitude.toString()
                    offerRideModel.destination_longitude = information.longitude.toString()
                    offerRideModel.destination_location = information.address
                    // Same reset as for the source city, so validation waits for the new
                    // destination's city.
                    offerRideModel.destination_city = null
                    val handler: Handler = object : Handler() {
                        override fun handleMessage(msg: Message?) {
                            super.handleMessage(msg)
                            val locationAddress = msg?.data?.getString("city")
                            if (locationAddress != null)
                                offerRideModel.destination_city = locationAddress
                        }
                    }
                    LocationAddress.getAddressFromLocation(
                        information.latitude!!,
                        information.longitude!!,
                        this, handler
                    )
                    mTo.text = offerRideModel.destination_location
                }
                else -> {
                    (mRecyclerView.adapter as StepOverAdapter).mStringArrayList.add(information.address.toString())
                    (mRecyclerView.adapter as StepOverAdapter).notifyDataSetChanged()
                }
            }

        }


    }

    private fun validation(): Boolean {

        // Checks the cities and not the address text, because only the Handler callback sets them;
        // picking a place is not enough until the lookup has answered.
        if (offerRideModel.source_city == null) {
            mFrom.error = getString(R.string.fill_city)
            return false
        }

        if (offerRideModel.destination_city == null) {
            mTo.error = getString(R.string.fill_city)
            return false
        }

        // When there are no stopovers, stopage is left as it was and no list is sent.
        if ((mRecyclerView.adapter as StepOverAdapter).mStringArrayList.size > 0) {
            offerRideModel.stopage = ArrayList()

            offerRideModel.stopage = (mRecyclerView.adapter as StepOverAdapter).mStringArrayList
        }

        return true

    }
}
