/*
 * Tests borrowing a car through the screens against the test backend. Cars are first offered
 * through TripsApi; a second member then signs in, searches by city with the Places autocomplete,
 * pages and filters the results, and books. Location permissions are granted in setUp, and
 * CarCityGeocoder is installed as a Robolectric shadow. The booking test ends by reading the
 * booking from the backend store to check its status and destination.
 */
package com.alnobex.cars

import android.Manifest
import android.content.Intent
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.activities.findCar.*
import com.alnobex.activities.profile.DrivingLicenceActivity
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.support.*
import com.alnobex.utility.*
import com.google.android.libraries.places.widget.AutocompleteActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarCityGeocoder::class])
class CarBookingTest {
    @Before
    fun setUp() {
        useBackend()
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @Test
    fun borrowFindsCarsByCityAndDriverWithPagingAndFilters() {
        val t = TripsApi.apiToken(seedMember())
        // Eleven Polokwane cars with two images each, three of them automatic. After the Automatic
        // filter exactly those three must remain, and the Durban car lies in another city.
        repeat(11) { TripsApi.offerCarAs(t, "Car$it", "Polokwane", -23.90, 29.46, gear = if (it < 3) "Automatic" else "Manual", images = 2) }
        TripsApi.offerCarAs(t, "SelfDrive", "Polokwane", -23.90, 29.46, isDriver = "2")
        TripsApi.offerCarAs(t, "Far", "Durban", -29.85, 31.02)
        // The searcher is seeded with "254", and prices in the filter sheet are then expected in
        // KSh.
        val tabs = signInAs(seedMember("254"))
        tabs.click(R.id.mBorrowCar)
        val b1 = nextActivity(BorrowCar1Activity::class.java)
        b1.click(R.id.mFindCar)
        // Searching before a city is chosen must show the select_city toast.
        assertEquals(b1.getString(R.string.select_city), ShadowToast.getTextOfLatestToast())

        // Clicking the autocomplete fragment's view launches AutocompleteActivity for a result.
        // The test types into its first child, picks the first suggestion and hands the result
        // back to b1.
        b1.supportFragmentManager.findFragmentById(R.id.autocomplete_fragment)!!.requireView().performClick()
        val (request, search) = b1.launchedForResult(AutocompleteActivity::class.java)
        val form = search.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("Polok")
        (form.getChildAt(1) as ListView).performItemClick(null, 0, 0)
        b1.receiveFrom(request, search)
        b1.click(R.id.mCheckboxWithoutDriver)
        // on a phone set to Arabic the search window still goes out in Latin digits
        val phone = Locale.getDefault()
        Locale.setDefault(Locale("ar", "EG"))
        b1.click(R.id.mFindCar)

        val b2 = nextActivity(BorrowCar2Activity::class.java)
        // The phone's locale is restored as soon as the results screen is up, so later steps and
        // tests run in the default locale.
        Locale.setDefault(phone)
        // The From text must be day-month-year and time, written only in ASCII digits even though
        // the search ran under an Arabic locale.
        assertTrue(b2.findViewById<TextView>(R.id.mTextFrom)!!.text.matches(Regex("[0-9]+-[0-9]+-[0-9]{4} [0-9]{2}:[0-9]{2}")))
        val rv = b2.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val cars = (rv.adapter as ListItemAdapter).mSearchCarList
        waitFor { cars.size == 10 }
        // Position 10 is the row after the ten cars and holds the pager; 11 cars make 2 pages, and
        // Next loads the second page of 1.
        assertEquals("Page 1 of 2", rv.rowAt(10).findViewById<TextView>(R.id.mPage)!!.text.toString())
        rv.rowAt(10).findViewById<View>(R.id.mNext)!!.performClick()
        waitFor { cars.size == 1 }

        b2.click(R.id.mFilter)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<CheckBox>(R.id.mAutomaticCheck)!!.performClick()
        sheet.findViewById<CheckBox>(R.id.mPriceCheck)!!.performClick()
        repeat(4) { sheet.findViewById<View>(R.id.mPriceAdd)!!.performClick() }
        // Four taps on the price plus button must bring the shown limit to KSh50.
        assertEquals("KSh50", sheet.findViewById<TextView>(R.id.mPrice)!!.text.toString())
        sheet.findViewById<View>(R.id.mApply)!!.performClick()
        // Automatic plus the price limit must leave the three automatic Polokwane cars.
        waitFor { cars.size == 3 }
        assertTrue(cars.all { it.gear_type == "Automatic" && it.city == "Polokwane" })

        rv.rowAt(0).performClick()
        val details = nextActivity(CarDetailsActivity::class.java)
        // The details pager holds one page per image, so the car's 2 images give 2 pages and 2
        // indicator dots.
        waitFor { details.findViewById<ViewPager>(R.id.mViewPager)!!.adapter?.count == 2 }
        assertEquals(2, details.findViewById<ViewGroup>(R.id.mIndicator)!!.childCount)
    }

    /**
     * Opens car details straight from an intent with a title and the car id. It waits for the Book
     * button to become visible, which is when the car has loaded.
     */
    private fun details(id: String): CarDetailsActivity {
        val intent = Intent(MyApplication.mAppInstance, CarDetailsActivity::class.java)
            .putExtra(Constants.NOTIFI_TITLE, "Car details").putExtra(Constants.NOTIFI_ID, id)
        val d = Robolectric.buildActivity(CarDetailsActivity::class.java, intent).setup().get()
        waitFor { d.findViewById<View>(R.id.mBookButton)!!.visibility == View.VISIBLE }
        return d
    }

    @Test
    fun selfDriveNeedsALicenceAndAnInstantBookingIsPaidOnThePaymentPage() {
        val t = TripsApi.apiToken(seedMember())
        // Both cars need confirmation "1". The Golf is self-drive (is_driver "2"), while the
        // Quantum comes with a driver at rent 100.
        val selfDrive = TripsApi.offerCarAs(t, "Golf", "Pretoria", -25.74, 28.22, isDriver = "2", confirmation = "1")
        val withDriver = TripsApi.offerCarAs(t, "Quantum", "Pretoria", -25.74, 28.22, isDriver = "1", confirmation = "1", rent = "100")
        val booker = seedMember()
        signInAs(booker)

        val d1 = details(selfDrive)
        d1.click(R.id.mBookButton)
        // Booking the self-drive car with no licence on file shows the driving_status_null dialog,
        // and confirming it opens DrivingLicenceActivity.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.mMessage)?.text == d1.getString(R.string.driving_status_null) }
        tapDialog()
        awaitStarted(DrivingLicenceActivity::class.java)

        val book = openBookingForm(withDriver)
        book.click(R.id.mBook)
        // An empty form is refused with the fill_address toast before anything is paid.
        assertEquals(book.getString(R.string.fill_address), ShadowToast.getTextOfLatestToast())
        fillBookingForm(book, 1, 3)
        payOnPage(book)

        val done = awaitActivity(BookCarDialogActivity::class.java)
        // At rent 100, the form values set above must lead to a successful payment of 200.00.
        assertEquals("Payment of 200.00 successful", done.findViewById<TextView>(R.id.mTitle)!!.text.toString())
        // The booking is found in the store by car id. It must be BOOKED and carry the destination
        // entered in the form.
        val booking = TestBackend.server.store.carBookings.values.single { it.carId == withDriver.toInt() }
        assertEquals(backend.BOOKED, booking.status)
        assertEquals("Menlyn Mall", booking.fields["destination_location"])
        done.click(R.id.mOk)
        awaitStarted(TabBarActivity::class.java)
    }
}
