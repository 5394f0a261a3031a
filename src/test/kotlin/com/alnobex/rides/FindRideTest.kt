/*
 * Searches for a ride from the tabs through the three find-ride screens and on to the ride
 * details. Rides are first offered on the server. The test then picks the places, the day and the
 * time, pages the results, applies a seat filter and opens the one ride left. picked answers each
 * location picker the way the picker itself would, with a LocationModel as the result.
 */
package com.alnobex.rides

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.RideDetailsActivity
import com.alnobex.activities.findRide.*
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.models.LocationModel
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FindRideTest {
    @Before
    fun setUp() = useBackend()

    /** Answers the location picker [host] opened with [place], as the picker returns it. */
    private fun picked(host: Activity, field: Int, place: RidePlace) {
        host.click(field)
        // The picker start is taken from the host's for-result record and also drained from the
        // application's record, so later peeks of started activities see nothing from it.
        val started = shadowOf(host).nextStartedActivityForResult
        shadowOf(MyApplication.mAppInstance).nextStartedActivity
        val model = LocationModel().apply { address = place.address; latitude = place.lat; longitude = place.lng }
        // The result carries the place's address and coordinates under NOTIFI_MODEL with
        // RESULT_OK; idle lets the host handle it before the next step.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Constants.NOTIFI_MODEL, model))
        idle()
    }

    @Test
    fun ridesFoundFromTheTabsByPlaceDayAndTimeArePagedFilteredAndOpen() {
        val token = tokenOf(seedMember())
        // Thirteen rides share the places and day: one at 08:00, eleven at 14:00 with 2 seats, and
        // one at 15:00 with 4 seats, whose id the filter must return.
        offerRideOnServer(token, listOf(dayAt(1, 8)), from = RidePlace.DURBAN, to = RidePlace.PRETORIA)
        repeat(11) { offerRideOnServer(token, listOf(dayAt(1, 14)), seats = 2, from = RidePlace.DURBAN, to = RidePlace.PRETORIA) }
        val roomy = offerRideOnServer(token, listOf(dayAt(1, 15)), seats = 4, from = RidePlace.DURBAN, to = RidePlace.PRETORIA)

        val tabs = logInToTabs(seedMember())
        tabs.click(R.id.mFindRide)
        val first = nextActivity(FindRide1Activity::class.java)
        feedLocation(RidePlace.DURBAN)
        picked(first, R.id.mFrom, RidePlace.DURBAN)
        // refused: no destination
        first.click(R.id.mNext)
        assertEquals(first.getString(R.string.fill_city), first.findViewById<TextView>(R.id.mTo)!!.error.toString())
        // The refusal starts no screen.
        assertNull(shadowOf(MyApplication.mAppInstance).peekNextStartedActivity())
        picked(first, R.id.mTo, RidePlace.PRETORIA)
        first.click(R.id.mNext)

        val second = nextActivity(FindRide2Activity::class.java)
        tapDay(second.findViewById(R.id.mCalendar)!!, dayAt(1, 0))
        second.click(R.id.mTimePicker)
        pickTime(12, 0)
        second.click(R.id.mNext)

        // the 08:00 ride leaves before the chosen time: 12 rides, 10 a page
        val results = nextActivity(FindRide3Activity::class.java)
        val list = results.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val adapter = list.adapter as ListItemAdapter
        // The first page holds 10 of the 12 rides and the server reports last_page 2. Position 10,
        // one past those rows, holds the control whose mNext loads the next page, which replaces
        // the list with the remaining 2.
        waitFor { adapter.mSearchRideList.size == 10 }
        assertEquals("2", adapter.mPageDetails?.last_page)
        list.scrollToPosition(10)
        idle()
        list.findViewHolderForAdapterPosition(10)!!.itemView.findViewById<View>(R.id.mNext)!!.performClick()
        waitFor { adapter.mSearchRideList.size == 2 }

        // filter: at least 3 seats
        results.click(R.id.mFilter)
        val sheet = dialogWith(R.id.mApply)
        // The seat filter is switched on and raised twice before it is applied.
        sheet.findViewById<CheckBox>(R.id.mSeatCheck)!!.isChecked = true
        sheet.findViewById<View>(R.id.mSeatAdd)!!.performClick()
        sheet.findViewById<View>(R.id.mSeatAdd)!!.performClick()
        sheet.findViewById<View>(R.id.mApply)!!.performClick()
        waitFor { adapter.mSearchRideList.size == 1 }
        assertEquals(roomy, adapter.mSearchRideList[0].ride_id)

        // Tapping the only row opens its details, which must show the Durban source and the
        // Pretoria destination once loaded.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = nextActivity(RideDetailsActivity::class.java)
        waitFor { details.findViewById<TextView>(R.id.mSourceAddress)!!.text.toString() == RidePlace.DURBAN.address }
        assertEquals(RidePlace.PRETORIA.address, details.findViewById<TextView>(R.id.mDestinationAddress)!!.text.toString())
    }
}
