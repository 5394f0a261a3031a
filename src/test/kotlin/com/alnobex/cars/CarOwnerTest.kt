/*
 * Exercises the car-owner and borrower flows end to end under Robolectric, against the test
 * backend. Each test first seeds members, cars and bookings through TripsApi calls. It then signs
 * in through the screens, walks tabs and detail activities, and checks both what the views show
 * and what the backend store holds. The second test moves the store's clock forward so that one
 * booking counts as finished, and it puts the clock back in a finally block so other tests see the
 * normal clock.
 */
package com.alnobex.cars

import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.support.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CarOwnerTest {
    @Before
    fun setUp() = useBackend()

    // This is a getter, so each access reads whatever server useBackend set up for the current
    // test instead of one captured when the class was built.
    private val store get() = TestBackend.server.store

    // This checks the message view of the most recent dialog. With no dialog, or no mMessage view,
    // the ?. chain gives null, so the condition stays false rather than throwing.
    private fun dialogSays(text: String) = waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.mMessage)?.text == text }

    @Test
    fun ownerSeesWhoBookedThenDeletesTheCar() {
        val owner = seedMember()
        val car = TripsApi.offerCarAs(TripsApi.apiToken(owner), "Hilux", "Kimberley", -28.73, 24.75)
        // Each booking comes from a new member and starts 1, 2 and 3 days out, so the owner later
        // sees three different bookers.
        val bookings = (1..3).map { TripsApi.bookCarAs(TripsApi.apiToken(seedMember()), car, startInDays = it) }
        val tabs = signInAs(owner)
        tabs.openTab(2)
        val offered = tabs.findViewById<ViewGroup>(R.id.mOfferCar)!!
        // The offered-cars row fills in asynchronously, and one offered car means one child view.
        waitFor { offered.childCount == 1 }
        offered.getChildAt(0).findViewById<View>(R.id.mTopLay)!!.performClick()
        val details = nextActivity(CarDetailsActivity::class.java)
        val bookers = details.findViewById<ViewGroup>(R.id.mBookUserLay)!!
        waitFor { bookers.childCount == 3 }
        // Index 2 is the third booker, yet the list that opens is expected to hold all 3 bookings,
        // not only the clicked one.
        bookers.getChildAt(2).performClick()
        val list = nextActivity(ListUsersActivity::class.java)
        assertEquals(3, list.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter!!.itemCount)

        // Deleting goes through a confirmation dialog. The result is then checked in the store as
        // well: the car is flagged deleted and every one of the three bookings is CANCELLED.
        details.click(R.id.mDelete)
        tapDialog()
        dialogSays("Car deleted")
        assertTrue(store.cars[car.toInt()]!!.deleted)
        assertTrue(bookings.all { store.carBookings[it.toInt()]!!.status == backend.CANCELLED })
        // The second tap dismisses the "Car deleted" dialog, after which the app is expected to
        // return to the tab bar.
        tapDialog()
        awaitStarted(TabBarActivity::class.java)
    }

    @Test
    fun borrowerCancelsABookingAndRatesTheOwnerAfterTheTrip() {
        val owner = seedMember()
        val ot = TripsApi.apiToken(owner)
        val car = TripsApi.offerCarAs(ot, "Jazz", "East London", -33.01, 27.91)
        val booker = seedMember()
        val bt = TripsApi.apiToken(booker)
        val toCancel = TripsApi.bookCarAs(bt, car, startInDays = 6)
        val toRate = TripsApi.bookCarAs(bt, car, startInDays = 1)
        // Only toRate is accepted by the owner and paid by the booker; toCancel stays as booked.
        TripsApi.get(ot, "carbooking/response/$toRate/1")
        TripsApi.payUrl(TripsApi.get(bt, "payment/1/$toRate").getAsJsonObject("response").get("payment_url").asString)
        // 3 × 86,400,000 ms is three days. The booking starting in 1 day is then in the past and
        // can be rated, while the one starting in 6 days is still upcoming and can be cancelled.
        store.clockOffset = 3 * 86_400_000L
        try {
            val tabs = signInAs(booker)
            tabs.openTab(2)
            val booked = tabs.findViewById<ViewGroup>(R.id.mBookCar)!!
            waitFor { booked.childCount == 1 }
            booked.getChildAt(0).performClick()
            val current = nextActivity(CarDetailsActivity::class.java)
            val cancel = current.findViewById<Button>(R.id.mBookButton)!!
            // The button's label is set once the booking loads, so its cancel text is awaited
            // before clicking.
            waitFor { cancel.text == current.getString(R.string.cancel_booking) }
            current.click(R.id.mBookButton)
            tapDialog()
            waitFor { store.carBookings[toCancel.toInt()]!!.status == backend.CANCELLED && ShadowToast.getTextOfLatestToast() == "Booking cancelled" }

            // Page 1 of the tab pager holds the booking history.
            tabs.findViewById<ViewPager>(R.id.mViewPager)!!.currentItem = 1
            val past = tabs.historyView().findViewById<ViewGroup>(R.id.mBookCar)!!
            val completed = tabs.getString(R.string.status_completed)
            // Rows are looked up again on each call, so a list rebuilt while loading is still
            // searched, and only the row whose status reads completed is taken.
            fun row() = (0 until past.childCount).map { past.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.mStatus)!!.text == completed }
            waitFor { row() != null }
            val row = row()!!
            row.performClick()
            val done = nextActivity(CarDetailsActivity::class.java)
            val rate = done.findViewById<Button>(R.id.mBookButton)!!
            waitFor { rate.text == done.getString(R.string.rate_user) }
            done.click(R.id.mBookButton)
            val rating = nextActivity(RateUserActivity::class.java)
            waitFor { rating.findViewById<TextView>(R.id.mUsername)!!.text.isNotEmpty() }
            // Submitting with no stars set must be refused with the fill_rating toast before any
            // rating is stored.
            rating.click(R.id.mSumbit)
            assertEquals(rating.getString(R.string.fill_rating), ShadowToast.getTextOfLatestToast())
            rating.findViewById<RatingBar>(R.id.mRatingNo)!!.rating = 4f
            rating.findViewById<EditText>(R.id.mRemark)!!.setText("Friendly and on time")
            rating.click(R.id.mSumbit)
            dialogSays("Thanks for your rating")
            val r = store.ratings.single { it.bookingId == toRate.toInt() }
            // The rating targets the car's owner, found through the stored car, not the booker who
            // wrote it.
            assertEquals(store.cars[car.toInt()]!!.ownerId, r.userId)
            assertEquals(4.0, r.rating, 0.0)
        } finally {
            // The offset is reset even when an assertion fails, so the shifted clock does not leak
            // into other tests.
            store.clockOffset = 0
        }
    }
}
