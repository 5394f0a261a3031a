/*
 * Shows a location that a chat message shares live on a Google Map, with one avatar marker that
 * follows updates from the Firebase Realtime Database. onCreate reads the FireMessage from the
 * intent, and updateUI sets the stopped or active panel from the location in that message.
 * updateUI then calls getMarkerUserData, which reads the sender's profile once and only then calls
 * updateLocationOnMap to attach a lasting listener to the message's location node. Each non-null
 * snapshot recomputes the stopped state, places or animates the marker through
 * addCustomMarkerFromURL, and refreshes the time labels. The listener and its reference are kept
 * in fields so that onDestroy can detach them.
 */
package com.alnobex.activities.profile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.locationUpdates.LocationRequestHelper
import com.alnobex.models.FireMessage
import com.alnobex.models.LocationModel
import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.alnobex.utility.FireHelper
import com.alnobex.utility.FireListener
import com.alnobex.utility.LatLngInterpolator
import com.alnobex.utility.MarkerAnimation
import com.alnobex.utility.MyApplication
import com.alnobex.utility.TimeAgo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_map.*

@SuppressLint("SetTextI18n")
class MapActivity : BaseActivity() {

    // Stays true until the first location update that finds the map ready; after that, updates
    // move the existing marker instead of adding a new one.
    private var isFirstTime = true

    // Zoom level used only for the first camera move, in addCustomMarkerFromURL.
    private var mapDefaultZoom = 16f
    // True when sharing is not running or its endTime has passed; it picks the visible panel and
    // which time label a snapshot writes.
    private var isStop = false
    // Lateinit because it is only set in updateLocationOnMap, so onDestroy checks isInitialized
    // before removing it.
    private lateinit var locationListener : ValueEventListener
    private var TAG = MapActivity::class.java.name
    private lateinit var mContext: Context

    private var mGoogleMap: GoogleMap? = null
    private var mFirebaseUser: FirebaseUser? = null
    private var mReference: DatabaseReference? = null
    private var mLocationRef: DatabaseReference? = null
    // Filled by getMarkerUserData before the location listener starts, so the marker's title and
    // picture are known when the first location arrives.
    private var markerUserModel = UserModel()
    private lateinit var mLocationModel : LocationModel
    private lateinit var mMessageModel : FireMessage
    // The single map marker, which stays null until addUserMarker runs; later updates animate it.
    private var mMarker: Marker? = null
    private var mCurrentLocation : LatLng? = null
    // Taken from the snapshot's time, or from endTime when time is null.
    private var mLastUpdateTime: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        mContext = this

        // Initialize Google Map
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { p0 ->
            mGoogleMap = p0
            // The my-location layer is turned on only if coarse location permission was already
            // granted; no permission is requested here.
            if (ContextCompat.checkSelfPermission(this@MapActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap!!.isMyLocationEnabled = true
            }
        }

        // Initialize Firebase
        val mFirebaseAuth = FirebaseAuth.getInstance()
        mFirebaseUser = mFirebaseAuth.currentUser
        val mFirebaseDB = FirebaseDatabase.getInstance()
        mReference = mFirebaseDB.reference

        // Listeners
        mBack.setOnClickListener { onBackPressed() }
        // Asks for confirmation and then calls stopLiveLocation with the loading bar shown; either
        // success callback hides the bar and closes the screen, and cancellation hides it and
        // toasts the message.
        mStopSharing.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val dialog = CustomDialog(mContext, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        enableLoadingBar(true)
                        FireHelper(
                            mContext,
                            object : FireListener() {
                                override fun onSuccess(mMessage: String) {
                                    super.onSuccess(mMessage)
                                    enableLoadingBar(false)
                                    finish()
                                }

                                override fun onSuccess(value: Boolean) {
                                    super.onSuccess(value)
                                    enableLoadingBar(false)
                                    finish()
                                }

                                override fun onCancelled(mMessage: String) {
                                    super.onCancelled(mMessage)
                                    enableLoadingBar(false)
                                    toast(mMessage)
                                }
                            }
                        ).stopLiveLocation()
                    }
                })
                dialog.show("Afri Ride", getString(R.string.stop_live_location))
            }
        })

        // The models are set and the load chain starts only when this extra is present; without it
        // the map shows no marker.
        if (intent.hasExtra(Constants.NOTIFI_MODEL)) {
            mMessageModel = intent.getParcelableExtra<Parcelable>(Constants.NOTIFI_MODEL) as FireMessage
            // Asserts that the message carries a location; a message without one throws here.
            mLocationModel = mMessageModel!!.location!!
            updateUI()
        }
    }

    // Sets the initial panel from the location carried in the intent, before any database read. If
    // isRunning is null, no user data is loaded, so the live listener is never attached.
    private fun updateUI() {

        Log.e(TAG, LocationRequestHelper.getRequesting(mContext).toString())
        mTitle.text = getString(R.string.live_location)
        if (mLocationModel.isRunning != null) {

            // isRunning false gives stopped without reading endTime. isRunning true with an
            // endTime 1000 ms in the past also gives stopped. isRunning true with a null endTime
            // throws.
            isStop = if (!mLocationModel.isRunning!!) true else mLocationModel.endTime!! < System.currentTimeMillis()
            if (isStop) {
                mLocationEnd.visibility = View.VISIBLE
                mUserInfo.visibility = View.GONE
            }
            else {
                mLocationEnd.visibility = View.GONE
                mUserInfo.visibility = View.VISIBLE
            }

            // Get Marker User Data
            if (mMessageModel.chatIsMine!!) getMarkerUserData(mMessageModel.senderId!!) else
                getMarkerUserData(mMessageModel.senderId!!)
        }
    }

    // Listens on FIRE_MESSAGE / group or private type / chatId / message id / FIRE_LOCATION.
    // addValueEventListener delivers the current value and then every change until it is removed.
    private fun updateLocationOnMap(fireMessage: FireMessage) {

        val mLocation = fireMessage.location

        // Listen for Responses
        val mType = if (mLocation!!.isGroup!!) Constants.FIRE_MSG_GROUP else Constants.FIRE_MSG_PRIVATE
        val mChild = mReference!!.child(Constants.FIRE_MESSAGE).child(mType).child(mLocation.chatId.toString())
            .child(fireMessage.id.toString()).child(Constants.FIRE_LOCATION)
        // Kept so that onDestroy can remove the listener from the same reference.
        mLocationRef = mChild

        locationListener = mChild.addValueEventListener(object : ValueEventListener {

            override fun onCancelled(mError: DatabaseError) {
                toast(getString(R.string.something_went_wrong))
            }

            override fun onDataChange(mSnapshot: DataSnapshot) {


                // A missing node yields null, and then the snapshot is ignored with no UI change.
                if (mSnapshot.getValue(LocationModel::class.java) != null) {
                    val mData = mSnapshot.getValue(LocationModel::class.java)

                    Log.e("SADASDASDASDAasdSD", mData.toString())
                    if (mData!!.isRunning != null) {
                        isStop = if (!mData.isRunning!!) true else mData.endTime!! < System.currentTimeMillis()
                        if (isStop) {
                            mLocationEnd.visibility = View.VISIBLE
                            mUserInfo.visibility = View.GONE
                        }
                        else {
                            mLocationEnd.visibility = View.GONE
                            mUserInfo.visibility = View.VISIBLE
                        }
                    }

                    // Latitude and longitude are asserted non-null; a snapshot that lacks either
                    // throws.
                    val mMarkerLocation = LatLng(mData.latitude!!, mData.longitude!!)
                    addCustomMarkerFromURL(mMarkerLocation)

                    mLastUpdateTime = mData.time
                    // For example, time null and endTime 5000 give a last update time of 5000, so
                    // a stopped share still shows a time.
                    if (mData.time == null) mLastUpdateTime = mData.endTime
                    // When stopped, shows how long ago the last update was. Any exception, such as
                    // a null time, is swallowed and leaves the label unchanged.
                    if (isStop) {
                        try {
                            Log.e(TAG, mLastUpdateTime.toString())
                            mLastUpdated.text = String.format("%s %s", getString(R.string.last_updated), "" + TimeAgo.getTimeUpdateDifference(mLastUpdateTime!!))
                        } catch (ex: Exception) {}
                    }
                    else {
                        // If the viewer is the sender, the label shows time left from the locally
                        // stored end time, and Stop Sharing is shown only while the local
                        // requesting flag is true. Other viewers see how long ago the last update
                        // was.
                        if (fireMessage.senderId == MyApplication.mAppInstance.firebaseUserId) {
                            val mRequesting = LocationRequestHelper.getRequesting(mContext)
                            val mEndTime = LocationRequestHelper.getEndTime(mContext)
                            mUpdateTime.text = String.format("%s %s", getString(R.string.last_updated), "" + TimeAgo.getTimeLeft(mEndTime!!))
                            Log.e("SADASDASDASDAasdSD", mRequesting.toString())

                            if (mRequesting!!) mStopSharing.visibility = View.VISIBLE
                        }
                        else {
                            mUpdateTime.text = String.format("%s %s", getString(R.string.last_updated), "" + TimeAgo.getTimeAgo(mLastUpdateTime!!))

                        }
                    }
                }
            }

        })
    }

    /** Adds the user's marker at [mLocation], with [picture] in the marker view. */
    private fun addUserMarker(mLocation: LatLng, picture: Bitmap) {
        mMarker = mGoogleMap!!.addMarker(
            MarkerOptions()
                .title(markerUserModel.first_name)
                .position(mLocation)
                .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(picture)))
        )
    }

    // The first call adds the marker and centers the camera; later calls animate the marker along
    // a spherical path. If the map is not ready yet, the update is dropped and isFirstTime stays
    // true, so the next update creates the marker. isFirstTime turns false before Glide finishes,
    // so updates that arrive while the image loads find mMarker null and are skipped.
    private fun addCustomMarkerFromURL(mLocation: LatLng) {

        if (mGoogleMap != null) {
            if (isFirstTime) {

                val mURL = markerUserModel.profile_pic
                // A null or blank URL uses the bundled dummy drawable at once, with no network
                // load.
                if (mURL != null && mURL.isNotEmpty() && !mURL.isBlank()) {
                    Glide.with(applicationContext).asBitmap().load(markerUserModel.profile_pic)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(mResource: Bitmap, transition: Transition<in Bitmap>?) {
                                addUserMarker(mLocation, mResource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}

                            // A failed load also falls back to the dummy drawable, so a marker is
                            // still created.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                addUserMarker(mLocation, BitmapFactory.decodeResource(resources, R.drawable.dummy))
                            }

                        })

                } else {
                    addUserMarker(mLocation, BitmapFactory.decodeResource(resources, R.drawable.dummy))
                }
                // The camera moves to the first position right away, even while the marker image
                // is still loading.
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, mapDefaultZoom))
                isFirstTime = false
                mCurrentLocation = mLocation

            } else if (mMarker != null) {
                MarkerAnimation().animateMarkerToGB(mMarker!!, mLocation, LatLngInterpolator.Spherical())
                mCurrentLocation = mLocation
            }
        }
    }

    // Renders view_custom_marker with the picture into a bitmap for the marker icon. The view is
    // inflated with no parent, measured UNSPECIFIED so it takes its natural size, laid out at the
    // origin, and then drawn with its background onto an ARGB canvas of that size. The suppression
    // covers the deprecated buildDrawingCache.
    @Suppress("DEPRECATION")
    private fun getMarkerBitmapFromView(mBitmap: Bitmap?): Bitmap {

        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mMarker = mInflater.inflate(R.layout.view_custom_marker, null)
        val iconView = mMarker.findViewById<CircleImageView>(R.id.mProfileIcon)
        iconView.setImageBitmap(mBitmap)
        // Measure and layout must run before drawing; without them the measured size is zero and
        // createBitmap throws for a zero width.
        mMarker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        mMarker.layout(0, 0, mMarker.measuredWidth, mMarker.measuredHeight)
        mMarker.buildDrawingCache()
        val mReturnedBitmap = Bitmap.createBitmap(mMarker.measuredWidth, mMarker.measuredHeight, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(mReturnedBitmap)
        mCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val mDrawable = mMarker.background
        if (mDrawable != null) mDrawable.draw(mCanvas)
        mMarker.draw(mCanvas)
        return  mReturnedBitmap
    }

    // Reads the user node once, copies its fields into markerUserModel, shows the name and avatar,
    // and only then starts the live location listener. On cancellation no listener is attached.
    private fun getMarkerUserData(markerUserUid: String) {

        // Load the marker user's data
        mReference?.child(Constants.FIRE_USER)?.child(markerUserUid)?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(mUserDataSnapSshot: DataSnapshot) {
                // toString on a missing value gives the text "null". profile_pic uses a safe call
                // instead, so it stays null and triggers the dummy fallback.
                markerUserModel.first_name = mUserDataSnapSshot.child(Constants.FIRST_NAME).value.toString()
                markerUserModel.last_name = mUserDataSnapSshot.child(Constants.LAST_NAME).value.toString()
                markerUserModel.phone_code = mUserDataSnapSshot.child(Constants.PHONE_CODE).value.toString()
                markerUserModel.phone = mUserDataSnapSshot.child(Constants.PHONE).value.toString()
                markerUserModel.gender = mUserDataSnapSshot.child(Constants.GENDER).value.toString()
                markerUserModel.profile_pic = mUserDataSnapSshot.child(Constants.PROFILE_PIC).value?.toString()

                mUsername.text = markerUserModel.first_name + " " + markerUserModel.last_name

                // The avatar is cropped and capped at 200 px, and the dummy drawable is shown if
                // the load fails.
                Glide.with(applicationContext).load(markerUserModel.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(mProfileIcon)

                    updateLocationOnMap(mMessageModel)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "Users Error : " + error.message)
                toast(getString(R.string.something_went_wrong))
            }
        })
    }

    override fun onDestroy() {
        // The isInitialized check covers screens where updateLocationOnMap never ran, for example
        // after a failed user read.
        if (::locationListener.isInitialized) mLocationRef?.removeEventListener(locationListener)
        super.onDestroy()
    }
}
