/*
 * Offers a ride with a return trip from the tabs and checks what the server stores. The test first
 * meets the add-a-car prompt and adds the car through the API. It then picks both ends in the
 * location picker and sets date, time, price and seats under an Arabic locale. Finally it passes
 * the payment page and offers the return ride with its own date. pick drives the picker and, for a
 * search, the places autocomplete screen, hands each result back with answer, and returns the
 * address the picker showed. The default locale is saved when the test instance is made and put
 * back after each test.
 */
package com.alnobex.rides

import android.app.Activity
import android.view.ViewGroup
import android.widget.*
import com.alnobex.R
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.offerRide.*
import com.alnobex.activities.profile.AddCarDetailsActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RidePlaceGeocoder::class])
class OfferRideTest {
    @Before
    fun setUp() = useBackend()

    private val phoneLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(phoneLocale)

    /**
     * The backend's in-memory store, where the posted rides are read back.
     */
    private val store get() = TestBackend.server.store

    /** Picks a place in the location picker [host] opened; the picker's map is centred by the fed fix, [search] moves it on. */
    private fun pick(host: Activity, field: Int, search: String? = null): String {
        host.click(field)
        val (started, picker) = startedForResult(host, LocationPickerActivity::class.java)
        // The picker's map is centred by the fix fed beforehand, so its address shows Johannesburg
        // before any search.
        waitFor { picker.findViewById<TextView>(R.id.mLocationAddress)!!.text.contains("Johannesburg") }
        if (search != null) {
            // Clicking the search box's EditText opens AutocompleteActivity for a result; the
            // query is typed, the first list row chosen, and that result answered back to the
            // picker.
            picker.findViewById<ViewGroup>(R.id.autocomplete_fragment)!!.descendants().first { it is EditText }.performClick()
            val (query, places) = startedForResult(picker, com.google.android.libraries.places.widget.AutocompleteActivity::class.java)
            (places.window.decorView as ViewGroup).descendants().first { it is EditText }.let { (it as EditText).setText(search) }
            val list = (places.window.decorView as ViewGroup).descendants().first { it is android.widget.ListView } as android.widget.ListView
            list.performItemClick(list, 0, 0)
            answer(picker, query, places)
        }
        // The address is read before Use this location is clicked, so it is what the picker showed
        // when it was answered to the host.
        val address = picker.findViewById<TextView>(R.id.mLocationAddress)!!.text.toString()
        picker.click(R.id.mUseThisLocation)
        answer(host, started, picker)
        return address
    }

    @Test
    fun rideWithReturnIsOfferedFromTheTabsWithPlacesPickedOnTheMap() {
        val owner = seedMember()
        val tabs = logInToTabs(owner)

        // no car on file: the app asks for one first
        tabs.click(R.id.mOfferRide)
        // With no car on file, Offer Ride opens a dialog instead of the first screen; its OK leads
        // to the add-car screen, which is closed without saving.
        assertEquals(tabs.getString(R.string.add_car), dialogText(R.id.mMessage))
        clickInDialog(R.id.btnOk)
        nextActivity(AddCarDetailsActivity::class.java).finish()
        // The car is added straight through the API, so the second tap finds it; the start of the
        // first screen is waited for rather than assumed.
        rideApi(tokenOf(owner), "POST", "cardetails", form = mapOf("name" to "Corolla", "company" to "Toyota", "model_year" to "2018", "regitration_number" to "GP 123"))
        tabs.click(R.id.mOfferRide)
        waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity()?.component?.className == OfferRide1Activity::class.java.name }
        val first = nextActivity(OfferRide1Activity::class.java)

        // "from": the first fix the host gives centres the map; "to": the places search box moves it
        feedLocation(RidePlace.JOHANNESBURG)
        val from = pick(first, R.id.mFrom)
        assertEquals(RidePlace.JOHANNESBURG.address, from)
        assertEquals(from, first.findViewById<TextView>(R.id.mFrom)!!.text.toString())
        // refused: no destination
        waitFor { first.click(R.id.mNext); first.findViewById<TextView>(R.id.mTo)!!.error != null }
        // The wait above clicked Next again on each poll until the destination field showed an
        // error.
        assertEquals(first.getString(R.string.fill_city), first.findViewById<TextView>(R.id.mTo)!!.error.toString())
        assertNull(shadowOf(MyApplication.mAppInstance).peekNextStartedActivity())
        val to = pick(first, R.id.mTo, search = "Pretoria")
        assertEquals(RidePlace.PRETORIA.address, to)
        // Next is clicked on each poll until some activity has been started.
        waitFor { first.click(R.id.mNext); shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }

        // the phone is set to Arabic: the dates still reach the server in Latin digits
        Locale.setDefault(Locale("ar", "EG"))
        val second = nextActivity(OfferRide2Activity::class.java)
        tapDay(second.findViewById(R.id.mCalendar)!!, dayAt(2, 9))
        second.click(R.id.mTimePicker)
        pickTime(9, 30)
        second.click(R.id.mNext)

        val third = nextActivity(OfferRide3Activity::class.java)
        third.findViewById<EditText>(R.id.mPricePerSeat)!!.setText("150")
        // Price 150 and two taps on plus give the 3 seats asserted below.
        third.click(R.id.mPlus); third.click(R.id.mPlus)
        third.click(R.id.mNext)

        val fourth = nextActivity(OfferRide4Activity::class.java)
        // refused: no vehicle type (private ticked, then unticked)
        val private = fourth.findViewById<CheckBox>(R.id.mCheckboxPrivate)!!
        // Ticking and then unticking private leaves no vehicle type, so Finish is refused with a
        // toast.
        private.isChecked = true; private.isChecked = false
        fourth.click(R.id.mFinish)
        assertEquals(fourth.getString(R.string.fill_vehicle_type), ShadowToast.getTextOfLatestToast())
        private.isChecked = true
        fourth.findViewById<CheckBox>(R.id.mReturn)!!.isChecked = true
        fourth.click(R.id.mFinish)
        // not yet authorised for payments: the payment page, paid there, then the ride is posted
        clickInDialog(R.id.mOk)
        // Confirming sends the owner to the payment page for a result. The same start is drained
        // from the application's record, the payment is confirmed on the server through its URL
        // plus /confirm, and RESULT_OK is then handed back.
        val payment = shadowOf(fourth).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, payment.intent.component?.className)
        shadowOf(MyApplication.mAppInstance).nextStartedActivity
        rideApi(null, "GET", payment.intent.getStringExtra(Constants.NOTIFI_URL)!! + "/confirm")
        shadowOf(fourth).receiveResult(payment.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity()?.component?.className == OfferReturnRideActivity::class.java.name }

        // The newest ride in the store is the one just posted, read under the store's lock.
        val ride = synchronized(store) { store.rides.values.last() }
        assertEquals(owner.email, store.users[ride.ownerId]!!.email)
        // ride_type is "1" with private ticked, and both locations keep the addresses the picker
        // showed.
        assertEquals(listOf(from, "Johannesburg", to, "Pretoria", "150", "1"),
            listOf("source_location", "source_city", "destination_location", "destination_city", "rent_per_seat", "ride_type").map { ride.data.get(it).asString })
        assertEquals(3, ride.seats)
        // The stored date is day 2 at 09:30: the tapped day with the picked time.
        assertEquals(dayAt(2, 9, 30).timeInMillis, ride.dates.single())

        // the return ride: ends swapped, its own date and time
        val back = nextActivity(OfferReturnRideActivity::class.java)
        // The return screen starts from the first ride's destination.
        assertEquals(to, back.findViewById<TextView>(R.id.mFrom)!!.text.toString())
        tapDay(back.findViewById(R.id.mCalendar)!!, dayAt(3, 17))
        back.click(R.id.mTimePicker)
        pickTime(17, 0)
        back.click(R.id.mNext)
        // The return counts as posted once the newest ride in the store is no longer the first
        // one.
        waitFor { synchronized(store) { store.rides.values.last() } !== ride }
        val returned = synchronized(store) { store.rides.values.last() }
        // Its ends are swapped and it keeps ride_type "1".
        assertEquals(listOf(to, from, "1"), listOf("source_location", "destination_location", "ride_type").map { returned.data.get(it).asString })
        assertEquals(dayAt(3, 17).timeInMillis, returned.dates.single())
        // Dismissing the closing dialog leads back to the tabs.
        dialogWith(R.id.btnOk).dismiss()
        idle()
        nextActivity(TabBarActivity::class.java)
    }
}
