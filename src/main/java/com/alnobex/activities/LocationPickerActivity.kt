/*
 * Lets the user pick a point on a Google map and returns it to the caller as a LocationModel in
 * the result intent. The camera centre after panning, a Places autocomplete pick and the first
 * fused location fix all go through setLocation. setLocation keeps the chosen coordinates in
 * mLatitude and mLongitude and fills the address views from a background geocoder lookup. On start
 * the activity asks for permission if needed, checks location settings, requests updates through
 * locationCallback and stops them after the first fix. The send button instead calls FireHelper's
 * stopLiveLocation, then starts fused updates sent by PendingIntent to
 * LocationUpdatesBroadcastReceiver and returns a live model that ends after 15, 60 or 480 minutes.
 */
package com.alnobex.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.alnobex.R
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.EdittextViewRobotoMedium
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.locationUpdates.LocationRequestHelper
import com.alnobex.locationUpdates.LocationUpdatesBroadcastReceiver
import com.alnobex.models.LocationModel
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

import java.util.ArrayList
import java.util.Arrays

/**
 * The activity is also the map's OnMapReadyCallback, so getMapAsync in inItMap delivers the map to
 * onMapReady here.
 */
class LocationPickerActivity : BaseActivity(), OnMapReadyCallback {

    lateinit var mContext: Context
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    /**
     * Holds the last device fix from locationCallback; it stays null until one arrives, and
     * setCurrentLocationBound does nothing while it is null.
     */
    private var mCurrentLatLng: LatLng? = null
    private var mMap: GoogleMap? = null
    private lateinit var autocompleteFragment: AutocompleteSupportFragment
    /**
     * Holds the currently chosen point. Both stay 0.0 until setLocation runs, which
     * sendDataToReturn reads as nothing picked yet; the geocoder thread also compares against them
     * to drop stale addresses.
     */
    private var mLatitude = 0.0
    private var mLongitude = 0.0
    private var isFirstTime = false
    /**
     * Read from the launching intent's NOTIFI_SHARE_LIVE extra in onCreate; it decides whether the
     * live-sharing row is shown and which text the send dialog uses.
     */
    var isShareLive = false

    /**
     * Holds the 15, 60 and 480 minute buttons in that order, so a list index is the same number
     * passed to setShareTime: m15 is 0, m60 is 1, m480 is 2.
     */
    private var shareTimeList = ArrayList<TextView>()
    /**
     * Minutes a live share lasts; the default of 15 matches the first button before any button is
     * tapped.
     */
    private var mShareMin = 15

    companion object {
        /**
         * Request codes: 1001 is for the settings resolution dialog handled in onActivityResult,
         * and 100 is for the permission request handled in onRequestPermissionsResult.
         */
        const val REQUEST_LOCATION_SETTINGS = 1001
        const val RC_LOCATION_PERMISSION = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_location)
        mContext = this@LocationPickerActivity
        // Must be read before inItMap runs, because inItMap shows or hides the live-sharing row
        // from isShareLive.
        if (intent.hasExtra(Constants.NOTIFI_SHARE_LIVE)) {
            isShareLive = intent.getBooleanExtra(Constants.NOTIFI_SHARE_LIVE, false)
            findViewById<TextViewRobotoLight>(R.id.mSendThisLocationTitle).text = getString(R.string.send_this_location)
        }
        inItMap()
        inItControl()
        inItAutoCompleteFragment()
        inItLocation()

        shareTimeList.add(findViewById(R.id.m15))
        shareTimeList.add(findViewById(R.id.m60))
        shareTimeList.add(findViewById(R.id.m480))

        findViewById<TextViewRobotoMedium>(R.id.m15).setOnClickListener {
            setShareTime(0)
        }
        findViewById<TextViewRobotoMedium>(R.id.m60).setOnClickListener {
            setShareTime(1)
        }
        findViewById<TextViewRobotoMedium>(R.id.m480).setOnClickListener {
            setShareTime(2)
        }
        // Only okClick is handled. Confirming stops any running live share through FireHelper and,
        // on success, starts live updates and returns a live model.
        findViewById<ImageView>(R.id.mSend).setOnClickListener {
            CustomDialog(mContext, object : CustomDialog.DialogListener() {
                override fun okClick() {
                    super.okClick()
                    stopIfAnyLiveLocation()
                }
            })
                    .show("Demo Transit", "" +
                            getString(if (isShareLive) R.string.share_live_loaction else R.string.share_current_loaction))
        }
    }

    /**
     * Restyles every button as unselected, then fills only the one at index value. For example,
     * setShareTime(1) fills m60 and sets mShareMin to 60; any index other than 0 or 1 gives 480.
     */
    private fun setShareTime(value: Int) {
        shareTimeList.forEachIndexed { i, view ->
            view.setBackgroundResource(R.drawable.rounded_corner_border_button)
            view.setTextColor(ContextCompat.getColor(mContext, R.color.black))
            if (i == value) {
                view.setBackgroundResource(R.drawable.rounded_corner_fill_button)
                view.setTextColor(ContextCompat.getColor(mContext, R.color.white))
            }
            mShareMin = when (value) {
                0 -> 15
                1 -> 60
                else -> 480
            }
        }
    }

    private fun inItMap() {
        // The map itself arrives later in onMapReady, so nothing here can use it yet.
        var mapFragment: SupportMapFragment = supportFragmentManager.findFragmentById(R.id.mMap) as SupportMapFragment
        mapFragment.getMapAsync(this)

        if (isShareLive) {
            findViewById<LinearLayout>(R.id.mShareLive).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.mShareLive).visibility = View.GONE
        }
    }

    private fun inItControl() {
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.location)

        findViewById<ImageView>(R.id.mBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<ButtonViewRobotoMedium>(R.id.mUseThisLocation).setOnClickListener {
            sendDataToReturn(false)
        }

        findViewById<LinearLayout>(R.id.mSendThis).setOnClickListener {
            sendDataToReturn(false)
        }

        // Tapping live share first needs coarse location; once it is granted, the share row is
        // swapped for the duration picker. A plain denial offers to ask again and finishes the
        // activity from dialogDismiss, while a permanent denial only offers the app settings.
        findViewById<LinearLayout>(R.id.mShareLive).setOnClickListener {
            askPermission(Manifest.permission.ACCESS_COARSE_LOCATION) { //all permissions already granted or just granted
                findViewById<LinearLayout>(R.id.mShareLay).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mShareTimeLay).visibility = View.VISIBLE
            }.onDeclined { e ->
                if (e.hasDenied()) {
                    CustomDialog(this@LocationPickerActivity, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.askAgain()
                        }

                        override fun dialogDismiss() {
                            super.dialogDismiss()
                            finish()
                        }
                    }).show("Demo Transit", getString(R.string.please_accept_our_permission))
                } else if (e.hasForeverDenied()) {
                    CustomDialog(this@LocationPickerActivity, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            e.goToSettings()
                        }
                    }).show(getString(R.string.please_accept_our_permission_from_app_setting))
                }
            }
        }
    }

    /**
     * Enables the my-location layer only if coarse permission is already granted, since that call
     * throws a SecurityException without it. After that, each time the camera stops, its centre
     * becomes the chosen point.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        if (mMap != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap?.isMyLocationEnabled = true
            }
            // Fires after each pan and also after the animateCamera in setLocation ends, so the
            // centre the camera settles on becomes the picked point. It passes false so it never
            // starts another camera animation.
            mMap?.setOnCameraIdleListener {

                val cameraPosition = mMap?.cameraPosition

                val target = cameraPosition?.target

                Log.e("Middle Points", target.toString())
                if (target != null)
                    setLocation(target.latitude, target.longitude, false)
            }
        }

        // Uses the map fragment's own view to move the built-in location button; the let skips
        // this while that view is still null.
        val fragment = supportFragmentManager
                .findFragmentById(R.id.mMap) as Fragment

        fragment.view?.let {
            //Get the view of the location button by using the findViewById() method
            val locationButton = (it.findViewById<View>(Integer.parseInt("1"))
                    .parent as View).findViewById<View>(Integer.parseInt("2"))

            //Adjust location Button
            val layoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams

            //Position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, -1)
            // A value of -1 equals RelativeLayout.TRUE, so both rules are switched on.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1)
        }

    }

    /**
     * When fine permission is missing, asks for coarse permission; the answer goes to
     * onRequestPermissionsResult, which starts the settings check. When fine permission is already
     * granted, the settings check starts directly.
     */
    private fun inItLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    RC_LOCATION_PERMISSION)
        } else {
            displayLocationSettingsRequest(mContext)
        }

        // Assigned after the settings check starts, which is still in time. The check's completion
        // listener runs on the main thread after onCreate returns, and only then can
        // startCurrentLocationUpdates read this callback.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    val latitude = locationResult.lastLocation.latitude
                    val longitude = locationResult.lastLocation.longitude

                    mCurrentLatLng = LatLng(latitude, longitude)

                    setLocation(latitude, longitude, true)
                    // Only the first fix is used: updates stop right after it, so the map is not
                    // pulled back to the device while the user pans.
                    stopLocationUpdates()

                    setCurrentLocationBound()
                }
            }
        }
    }

    /**
     * Records the point before starting the lookup, so the UI-thread check below can tell whether
     * a newer point has replaced it. Only calls with isAnimateCamera set move the camera, zooming
     * to level 14.
     */
    private fun setLocation(lat: Double, longitude: Double, isAnimateCamera: Boolean) {

        mLatitude = lat
        mLongitude = longitude

        // Geocoding runs off the main thread, and the views are touched only inside runOnUiThread.
        // A null or empty result leaves the previous address text in place.
        Thread {
            val addressLine = Constants.getAddressesFromGeoCoder(mContext, lat, longitude)
            if (addressLine != null && addressLine.size > 0) {
                val address = addressLine[0]

                runOnUiThread {
                    // A later point's own lookup sets the text, even when this one ends last.
                    if (mLatitude == lat && mLongitude == longitude) {
                        val finalAddress = address.getAddressLine(0)
                        findViewById<TextViewRobotoMedium>(R.id.mLocationAddress).text = finalAddress
                        findViewById<TextViewRobotoLight>(R.id.mThisLocation).text = finalAddress
                    }
                }
            }
        }.start()

        if (isAnimateCamera) {
            val latLang = LatLng(lat, longitude)
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 14.toFloat()))
            isFirstTime = true
        }
    }

    private fun inItAutoCompleteFragment() {
        // Requests only id, name and coordinates for a picked place; a place without coordinates
        // is ignored.
        autocompleteFragment = supportFragmentManager.findFragmentById(R.id.autocomplete_fragment) as AutocompleteSupportFragment
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG))
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(p0: Place) {
                if (p0.latLng != null)
                    setLocation(p0.latLng!!.latitude, p0.latLng!!.longitude, true)
            }

            override fun onError(status: Status) {

            }
        })
    }

    /**
     * Uses the fix as both corners, so the bias is a single point at the device rather than an
     * area.
     */
    private fun setCurrentLocationBound() {
        val currentLatLng = mCurrentLatLng
        if (currentLatLng != null) {

            val bounds = RectangularBounds.newInstance(currentLatLng, currentLatLng)

            autocompleteFragment.setLocationBias(bounds)
        }
    }

    /**
     * Builds the request that startCurrentLocationUpdates uses: high accuracy, every 5 s, and no
     * faster than every 3 s. If the settings already fit, updates start. If they need a change,
     * the system resolution dialog opens and its answer returns to onActivityResult. Any other
     * failure ends here silently.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        // The client is connected only for the length of the check and is disconnected in its
        // completion listener.
        googleApiClient.connect()

        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 5000L //5 sec
        locationRequest.fastestInterval = 3000L  //3 sec

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result = LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(builder.build())

        result.addOnCompleteListener(OnCompleteListener<LocationSettingsResponse> { task ->
            googleApiClient.disconnect()
            try {
                // getResult throws ApiException when the settings do not fit; the response itself
                // is not used.
                val response = task.getResult(ApiException::class.java)
                startCurrentLocationUpdates()
            } catch (ex: ApiException) {
                when (ex.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        val resolvableApiException = ex as ResolvableApiException
                        resolvableApiException
                                .startResolutionForResult(this@LocationPickerActivity, REQUEST_LOCATION_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                    } catch (e: ClassCastException) {
                    }
                }
            }

        })
    }

    /**
     * An empty result array does nothing. A grant continues to the settings check, and a denial
     * only shows a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_LOCATION_PERMISSION -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    displayLocationSettingsRequest(mContext)
                } else {
                    Toast.makeText(this, "Location permission is required for current location\n" +
                            getString(R.string.please_accept_our_permission_from_app_setting), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Location was turned on from the settings prompt: the fix it waited for is requested now.
        if (requestCode == REQUEST_LOCATION_SETTINGS && resultCode == Activity.RESULT_OK)
            startCurrentLocationUpdates()
    }

    /**
     * Relies on locationRequest from displayLocationSettingsRequest and locationCallback from
     * inItLocation, which both reaching paths set first. The null Looper delivers results on the
     * calling thread's looper, here the main thread.
     */
    @SuppressLint("MissingPermission")
    private fun startCurrentLocationUpdates() {
        fusedLocationProviderClient = LocationServices
                .getFusedLocationProviderClient(mContext)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback
                    , null)
    }

    /**
     * fusedLocationProviderClient and locationRequest are created here if no earlier step set them.
     * Updates go to the broadcast receiver, so they keep arriving after this activity finishes.
     */
    @SuppressLint("MissingPermission")
    private fun startLiveLocationUpdates() {
        // Without coarse permission nothing happens: no updates start, no result is set and the
        // activity stays open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (!::fusedLocationProviderClient.isInitialized)
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)
            if (!::locationRequest.isInitialized)
                locationRequest = LocationRequest.create().apply {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    interval = 5000L
                    fastestInterval = 3000L
                }
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, getPendingIntent())
            // Records through LocationRequestHelper that updates are being requested, before the
            // result is returned and the activity finishes.
            LocationRequestHelper.setRequesting(mContext, true)
            sendDataToReturn(true)
        }
    }

    /**
     * Uses the same receiver, action and request code 0 on every call, with FLAG_UPDATE_CURRENT,
     * so each call yields the same PendingIntent with refreshed extras. FLAG_MUTABLE lets the
     * location provider add its results to the intent it sends.
     */
    private fun getPendingIntent(): PendingIntent? {
        val intent = Intent(mContext, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Reached only from locationCallback, which can fire only after startCurrentLocationUpdates
     * has set fusedLocationProviderClient.
     */
    private fun stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Both coordinates must differ from their initial 0.0, or the user gets a toast and stays
     * here. Otherwise the model goes back on the activity's own launching intent with RESULT_OK.
     */
    private fun sendDataToReturn(isLive: Boolean) {
        if (mLatitude != 0.0 && mLongitude != 0.0) {
            val model = LocationModel()
            model.address = findViewById<TextViewRobotoMedium>(R.id.mLocationAddress).text.toString()
            model.latitude = mLatitude
            model.longitude = mLongitude
            model.isLive = isLive
            if (model.isLive) {
                model.isRunning = true
                // The end time is in epoch milliseconds. With 60 minutes it is 60 * 60 * 1000 =
                // 3,600,000 ms after now; 480 minutes gives 28,800,000, which still fits in an Int
                // before the Long addition.
                model.endTime = System.currentTimeMillis() + mShareMin * 60 * 1000
                val message = findViewById<EdittextViewRobotoMedium>(R.id.mMessageEditBox).text.toString()
                // A blank or whitespace-only message leaves model.message unset; otherwise the
                // trimmed text is stored.
                if (message.trim().isNotEmpty())
                    model.message = findViewById<EdittextViewRobotoMedium>(R.id.mMessageEditBox).text.toString().trim()
            } else {
                // Non-live picks carry null rather than false for isRunning.
                model.isRunning = null
            }
            val intent = intent
            intent.putExtra(Constants.NOTIFI_MODEL, model)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            toast(getString(R.string.please_pick_a_location))
        }
    }

    /**
     * Live updates start only after FireHelper reports through onSuccess, whatever Boolean it
     * passes; if that listener is never called, no updates start.
     */
    fun stopIfAnyLiveLocation() {
        FireHelper(this, object : FireListener() {
            override fun onSuccess(result: Boolean) {
                super.onSuccess(result)
                startLiveLocationUpdates()
            }
        }).stopLiveLocation()
    }

    /**
     * Slides the view up from one view-height below its place over 800 ms, making it visible as
     * the slide starts. It then slides the view back down over another 800 ms and hides it;
     * fillAfter keeps each end position drawn until the next animation.
     */
    private fun slideUp(view: View) {
        val animate = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        animate.duration = 800
        animate.fillAfter = true
        view.startAnimation(animate)
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
                view.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(arg0: Animation) {

            }

            override fun onAnimationEnd(arg0: Animation) {
                //Animation goes down
                val animate = TranslateAnimation(0f, 0f, 0f, view.height.toFloat())
                animate.duration = 800
                animate.fillAfter = true
                view.startAnimation(animate)
                animate.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(arg0: Animation) {

                    }

                    override fun onAnimationRepeat(arg0: Animation) {

                    }

                    override fun onAnimationEnd(arg0: Animation) {
                        view.visibility = View.GONE
                    }
                })
            }
        })
    }
}
