/*
 * Covers three location screens: sharing a live location from the picker and following it on the
 * map, the picker's prompt to turn location on, and the use-location prompt when GPS is off. The
 * live test wires up the pieces a chat would. It posts the picker's result as a live-location
 * message through FireHelper. It stores that message's id, end time, chat type and chat id in
 * LocationRequestHelper. It then feeds new fixes and watches the map's marker follow them until
 * the sharer stops. RidePlaceGeocoder is installed as a shadow for every test here.
 */
package com.alnobex.rides

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.activities.UseLocationActivity
import com.alnobex.activities.profile.MapActivity
import com.alnobex.locationUpdates.LocationRequestHelper
import com.alnobex.models.*
import com.alnobex.support.*
import com.alnobex.utility.*
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RidePlaceGeocoder::class])
class LocationTest {
    @Before
    fun setUp() = useBackend()

    private val app get() = MyApplication.mAppInstance

    /**
     * Reads the map's private mMarker by reflection; it is null until the map has placed a marker.
     */
    private fun marker(map: MapActivity): Marker? =
        MapActivity::class.java.getDeclaredField("mMarker").apply { isAccessible = true }.get(map) as Marker?

    @Test
    fun liveLocationSharedFromAChatMovesTheMarkerOnTheMapUntilStopped() {
        logInToTabs(seedMember())
        val fireId = app.firebaseUserId
        // The sharer's Firebase user record supplies the first name the map later uses as the
        // marker title.
        FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(fireId)
            .setValue(FireUser().apply { id = fireId; first_name = "Sharer"; last_name = "One"; phone_code = "27"; phone = "711000000"; gender = "Male" })
        feedLocation(RidePlace.JOHANNESBURG)

        // the picker in live mode, as the chat opens it: 15 minutes, send
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java,
            Intent(app, LocationPickerActivity::class.java).putExtra(Constants.NOTIFI_SHARE_LIVE, true)).setup().get()
        waitFor { picker.findViewById<TextView>(R.id.mLocationAddress)!!.text.contains("Johannesburg") }
        picker.click(R.id.mShareLive)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.mShareTimeLay)!!.visibility)
        picker.click(R.id.m15)
        picker.click(R.id.mSend)
        clickInDialog(R.id.mOk)
        // The result must be a running live share that ends about 15 minutes from now: 15 × 60,000
        // ms = 900,000 ms ahead, within 5,000 ms.
        val shared = shadowOf(picker).resultIntent.getParcelableExtra<LocationModel>(Constants.NOTIFI_MODEL)!!
        assertTrue(shared.isLive && shared.isRunning == true)
        assertEquals(System.currentTimeMillis() + 15 * 60_000.0, shared.endTime!!.toDouble(), 5_000.0)

        // the chat posts it as a live-location message and keeps its id for the updates
        val room = "room-$fireId"
        val message = FireMessage().apply {
            type = Constants.MESSAGE_TYPE_LIVE_LOCATION
            location = shared.apply { chatId = room; isGroup = false }
        }
        // onMessageId hands back the id the message was stored under; the test waits for it before
        // storing it for the updates.
        FireHelper(app, object : FireListener() {
            override fun onMessageId(mMessage: String) { message.id = mMessage }
        }).sendMessage(room, message, false)
        waitFor { message.id != null }
        // These four values are set before the next fix is fed, so an update after them finds the
        // message, its end time, its chat type and its chat.
        LocationRequestHelper.setMessageId(app, message.id)
        LocationRequestHelper.setEndTime(app, shared.endTime!!)
        LocationRequestHelper.setChatType(app, Constants.FIRE_MSG_PRIVATE)
        LocationRequestHelper.setChatId(app, room)

        // the device moves; the host's fix goes through the receiver to the message
        advanceClock(6000)
        // The clock is moved on before each new fix, and the map is built only after the first
        // moved fix is fed.
        feedLocation(RidePlace.JOHANNESBURG, -26.15, 28.01)
        val map = Robolectric.buildActivity(MapActivity::class.java, Intent(app, MapActivity::class.java).putExtra(Constants.NOTIFI_MODEL, message)).setup().get()
        waitFor { marker(map)?.position == LatLng(-26.15, 28.01) }
        assertEquals("Sharer", marker(map)!!.title)
        advanceClock(6000)
        feedLocation(RidePlace.JOHANNESBURG, -26.10, 28.00)
        // After the second fix the clock is advanced again before the wait for the marker to reach
        // it.
        advanceClock(3500)
        waitFor { marker(map)?.position == LatLng(-26.10, 28.00) }

        // the sharer stops
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.mStopSharing)!!.visibility)
        // Stopping, once confirmed, finishes the map and clears the sharing state: requesting goes
        // false and the chat id is removed.
        map.click(R.id.mStopSharing)
        clickInDialog(R.id.mOk)
        waitFor { map.isFinishing }
        assertFalse(LocationRequestHelper.getRequesting(app))
        assertNull(LocationRequestHelper.getChatId(app))
    }

    @Test
    fun thePickerShowsTheCurrentPlaceOnceLocationIsTurnedOnFromItsPrompt() {
        logInToTabs(seedMember())
        feedLocation(RidePlace.JOHANNESBURG)
        // With GPS off, the picker asks to change the location settings through an intent sender
        // under REQUEST_LOCATION_SETTINGS, and shows no place yet.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        idle()
        assertEquals(LocationPickerActivity.REQUEST_LOCATION_SETTINGS, shadowOf(picker).lastIntentSenderRequest.requestCode)
        assertFalse(picker.findViewById<TextView>(R.id.mLocationAddress)!!.text.contains("Johannesburg"))

        // A fresh fix is fed before the settings result is delivered; RESULT_OK for that request
        // makes the picker show the place.
        feedLocation(RidePlace.JOHANNESBURG)
        shadowOf(picker).callOnActivityResult(LocationPickerActivity.REQUEST_LOCATION_SETTINGS, android.app.Activity.RESULT_OK, null)
        waitFor { picker.findViewById<TextView>(R.id.mLocationAddress)!!.text.contains("Johannesburg") }
    }

    @Test
    fun useLocationPromptOpensTheLocationSettingsWhenGpsIsOff() {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val prompt = Robolectric.buildActivity(UseLocationActivity::class.java).setup().get()
        // nextStartedActivity removes what it returns, so each check sees one new start: one on
        // create and one on skip.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity?.action)
        prompt.click(R.id.mSkip)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity?.action)

        // Once GPS is on, a new prompt starts nothing.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildActivity(UseLocationActivity::class.java).setup()
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
