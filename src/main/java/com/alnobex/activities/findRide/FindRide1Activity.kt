/*
 * Collects a start and a destination for a ride search and hands them to FindRide2Activity.
 * Tapping From or To records which end is being edited, asks for location permissions and opens
 * LocationPickerActivity; onActivityResult writes the picked coordinates and address into
 * searchRideModel and shows the address. Next runs validation and forwards the filled model. A
 * separate chain (inItLocation, displayLocationSettingsRequest, startLocationUpdates,
 * stopLocationUpdates) checks device location settings, takes one location fix, looks up its city
 * and writes it into both fields, sharing the lateinit location fields below.
 */
package com.alnobex.activities.findRide

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.LocationModel
import com.alnobex.models.SearchRideModel
import com.alnobex.utility.Constants
import com.alnobex.utility.GooglePlacePicker
import com.alnobex.utility.LocationAddress
import com.alnobex.utility.MyApplication
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.android.synthetic.main.activity_find_ride.*

class FindRide1Activity : BaseActivity() {
    // Says which end the next picker result fills: set by the From or To click just before
    // fetchLocation, and read in onActivityResult.
    private var isFrom = true
    // onActivityResult compares against this code to recognise results coming back from
    // LocationPickerActivity.
    private var LOCATION_REQUEST_CODE = 500
    private var googlePlacePicker: GooglePlacePicker? = null
    // Holds the search being built: s_ fields are the start and d_ fields the destination, with
    // coordinates kept as strings. The whole model is passed to the next screen under
    // Constants.NOTIFI_MODEL.
    private var searchRideModel = SearchRideModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_ride)
        googlePlacePicker = GooglePlacePicker()

        onClick()
    }

    // Sets the title, shows the women-only checkbox only when the saved gender is "f", and wires
    // every button.
    private fun onClick() {
        mTitle.text = resources.getString(R.string.find_ride)
        if (MyApplication.mAppInstance.prefManager.gender == "f") {
            mCheckboxWomen.visibility = View.VISIBLE
        } else {
            mCheckboxWomen.visibility = View.GONE
        }
        mFrom.setOnClickListener {
            // Clears any error left by an earlier failed validation before the user picks again.
            isFrom = true
            mFrom.error = null
            fetchLocation()
        }
        mTo.setOnClickListener {
            isFrom = false
            mTo.error = null
            fetchLocation()
        }
        // The next screen starts only when validation passes; on failure the field errors set by
        // validation stay visible.
        mNext.setOnClickListener {
            if (validation()) {
                startActivity(
                    Intent(
                        this,
                        FindRide2Activity::class.java
                    ).putExtra(Constants.NOTIFI_MODEL, searchRideModel)
                )
            }
        }
        mBack.setOnClickListener { onBackPressed() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as backing out of the picker, leaves the model and
        // both fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == LOCATION_REQUEST_CODE) {
                if (data == null) {
                    return
                }
                // Each coordinate is stored as its string form, for example 12.5 becomes "12.5".
                val resultModel = data.getParcelableExtra<LocationModel>(Constants.NOTIFI_MODEL)
                // Only the end chosen by the last click is overwritten, so picking From does not
                // disturb an already set destination.
                if (isFrom) {
                    searchRideModel.s_latitude = resultModel.latitude.toString()
                    searchRideModel.s_longitude = resultModel.longitude.toString()
                    searchRideModel.s_address = resultModel.address
                    mFrom.text = searchRideModel.s_address
                } else {
                    searchRideModel.d_latitude = resultModel.latitude.toString()
                    searchRideModel.d_longitude = resultModel.longitude.toString()
                    searchRideModel.d_address = resultModel.address
                    mTo.text = searchRideModel.d_address
                }
            }
        }
    }

    // The lambda runs once both permissions are granted, whether earlier or just now, and opens
    // the picker. onDeclined separates a plain denial, whose dialog's OK asks again, from a
    // permanent one, whose OK opens the app settings; both checks run independently.
    private fun fetchLocation() {
        this.askPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        {
            //all permissions already granted or just granted
            startActivityForResult(
                Intent(
                    this,
                    LocationPickerActivity::class.java
                ), LOCATION_REQUEST_CODE
            )

        }.onDeclined { e ->
            if (e.hasDenied()) {
                CustomDialog(
                    this,
                    object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.askAgain();
                        }
                    }).show(
                    "Afri Ride",
                    getString(R.string.please_accept_our_permission)
                )
            }

            if (e.hasForeverDenied()) {
                CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        e.goToSettings();
                    }
                }).show(getString(R.string.please_accept_our_permission_from_app_setting))
            }
        }
    }

    // If fine location is not granted it requests coarse location with code 100 and skips the
    // settings check; otherwise it starts the settings check. In both cases it then builds the
    // callback that turns the first non-null location result into a city name.
    private fun inItLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 100
        ) else displayLocationSettingsRequest(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    val mLatitude = locationResult!!.lastLocation.latitude
                    val mLongitude = locationResult!!.lastLocation.longitude

                    // Receives the reverse-geocoding reply and writes the "city" value into both
                    // From and To, but only when the reply carries that key. These fields get text
                    // but no coordinates.
                    val locationHandler = object : Handler() {
                        override fun handleMessage(msg: Message?) {
                            super.handleMessage(msg)
                            val cityString = msg?.data?.getString("city")
                            if (cityString != null) {
                                mFrom.text = msg?.data?.getString("city").toString()
                                mTo.text = msg?.data?.getString("city").toString()
                            }
                        }
                    }
                    LocationAddress.getAddressFromLocation(
                        mLatitude,
                        mLongitude, this@FindRide1Activity,
                        locationHandler
                    )

                    // Stopping right after the first result means only one fix is used per run;
                    // the address lookup still finishes through the handler.
                    stopLocationUpdates()
                }
            }
        }
    }

    // Builds a high-accuracy request, stored in locationRequest for startLocationUpdates, and asks
    // the settings client whether the device meets it. On success updates start; on
    // RESOLUTION_REQUIRED the system dialog is shown with request code 1001; any other status code
    // does nothing.
    private fun displayLocationSettingsRequest(context: Context) {
        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(builder.build()).addOnCompleteListener(
                object : OnCompleteListener<LocationSettingsResponse> {
                    override fun onComplete(task: Task<LocationSettingsResponse>) {
                        // The client is only needed for the check itself, so it is released as
                        // soon as the check completes, whatever the outcome.
                        googleApiClient.disconnect()
                        try {
                            val response =
                                task.getResult(ApiException::class.java)

                            startLocationUpdates()
                        } catch (exception: ApiException) {
                            when (exception.statusCode) {
                                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                                    // Location settings are not satisfied. But could be fixed by showing the
                                    // user a dialog.
                                    try {
                                        // Cast to a resolvable exception.
                                        val resolvable = exception as ResolvableApiException
                                        // Show the dialog by calling startResolutionForResult().

                                        resolvable.startResolutionForResult(
                                            this@FindRide1Activity,
                                            1001
                                        )
                                    } catch (e: IntentSender.SendIntentException) {
                                        // Ignore the error.
                                    } catch (e: ClassCastException) {
                                        // Ignore, should be an impossible error.
                                    }
                            }
                        }

                    }
                })
    }

    // These are lateinit, so reading one before it is assigned throws. locationCallback is set in
    // inItLocation, locationRequest in displayLocationSettingsRequest and
    // fusedLocationProviderClient in startLocationUpdates, so stopLocationUpdates needs
    // startLocationUpdates to have run first.
    private lateinit var locationCallback: LocationCallback
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest

    private fun startLocationUpdates() {
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this)
        // Without coarse permission no updates are requested and nothing is reported. The null
        // looper makes the callback run on the calling thread's looper.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) fusedLocationProviderClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            null
        )

    }

    internal fun stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
    }

    // Checks in a fixed order (From text, To text, start latitude, destination latitude) and marks
    // only the first failing field. The coordinate checks catch text without a picked location,
    // for example a city written in by the location lookup while s_latitude is still null.
    private fun validation(): Boolean {
        if (TextUtils.isEmpty(mFrom.text.toString().trim())) {
            mFrom.error = getString(R.string.fill_city)
            return false;
        } else if (TextUtils.isEmpty(mTo.text.toString().trim())) {
            mTo.error = getString(R.string.fill_city)
            return false;
        } else if (searchRideModel.s_latitude == null) {
            mFrom.error = getString(R.string.fill_city)
            return false;
        } else if (searchRideModel.d_latitude == null) {
            mTo.error = getString(R.string.fill_city)
            return false;
        }
        // women_only is "1" when the box is checked and cleared otherwise.
        if (mCheckboxWomen.isChecked) {
            searchRideModel.women_only = "1"
        } else {
            searchRideModel.women_only = null
        }
        return true;
    }

}
