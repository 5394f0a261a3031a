/*
 * Handles location batches delivered to an IntentService, which runs onHandleIntent on a worker
 * thread, one intent at a time. For the ACTION_PROCESS_UPDATES action, it extracts the
 * LocationResult. On API 26 and above, it saves the result and shows a notification through
 * LocationResultHelper. On every API level, it sends the first location to
 * FireHelper.updateLiveLocation and logs the saved result.
 */
package com.alnobex.locationUpdates

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.alnobex.utility.FireHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class LocationUpdatesIntentService : IntentService(TAG) {
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private lateinit var mContext: Context
    override fun onHandleIntent(intent: Intent?) {
        mContext = this
        if (intent != null) {
            val action = intent.action
            if (ACTION_PROCESS_UPDATES == action) {
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    val locations = result.locations
                    // On API 25 and below, the save and notification steps are skipped, but the
                    // live-location update and the log below still run.
                    if (Build.VERSION.SDK_INT >= 26) {
                        val notification = LocationResultHelper(this, locations)
                        notification.saveResults()
                        notification.showNotification()
                    }
                    // UPDATE USER'S LIVE POSITION
                    if (!locations.isEmpty()) {
                        // Only locations[0] is sent, and only for a non-empty batch, because
                        // indexing an empty list would throw.
                        val fireHelper = FireHelper(mContext, null)
                        fireHelper.updateLiveLocation(locations[0])
                    }
                    Log.i(TAG, LocationResultHelper.getSavedLocationResult(this))
                }
            }
        }
    }

    companion object {
        private val TAG = LocationUpdatesIntentService::class.java.simpleName
        /**
         * Captured once, when the companion object is first initialised; it is not re-read for
         * each intent.
         */
        var mFirUser: FirebaseUser? = FirebaseAuth.getInstance().getCurrentUser()
        private val mReference: DatabaseReference = FirebaseDatabase.getInstance().getReference()
        internal val ACTION_PROCESS_UPDATES = "com.alnobex.service.UPDATE_LOCATION"
    }
}
