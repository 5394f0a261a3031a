/*
 * Receives location batches sent as broadcasts with the ACTION_PROCESS_UPDATES action. It hands
 * the whole batch to LocationResultHelper.saveResults, sends the first location to
 * FireHelper.updateLiveLocation, and then logs the saved result. Intents with any other action, or
 * with no extractable LocationResult, are ignored.
 */
package com.alnobex.locationUpdates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.alnobex.utility.FireHelper
import com.google.android.gms.location.LocationResult

/**
 * BroadcastReceiver for handling ACTION_PROCESS_UPDATES intents.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {
    private val TAG = "LUBroadcastReceiver"
    private lateinit var mContext: Context
    override fun onReceive(context: Context, intent: Intent?){
        mContext = context
        if (intent != null) {
            val action = intent.action
                if (ACTION_PROCESS_UPDATES == action) {
                    val result = LocationResult.extractResult(intent)
                    if (result != null) {
                        val locations = result.locations
                        LocationResultHelper(mContext
                                , locations).saveResults()
                        // UPDATE USER'S LIVE POSITION
                        if (!locations.isEmpty()) {
                            // The emptiness check protects locations[0], which would throw on an
                            // empty batch. With a batch of three fixes, only the first is sent.
                            val fireHelper = FireHelper(mContext, null)
                            fireHelper.updateLiveLocation(locations[0])
                        }
                        Log.i(TAG, LocationResultHelper.getSavedLocationResult(context))
                    }
                }
        }
    }

    companion object {
        /**
         * This is the same string as the intent service's action, so intents with this one action
         * are accepted by both components.
         */
        val ACTION_PROCESS_UPDATES = "com.alnobex.service.UPDATE_LOCATION"
    }
}
