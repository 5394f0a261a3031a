/*
 * Exercises the ride details screen for a rider and for an owner against the test backend. It
 * covers booking with seats and payment, messaging, profile, share and report, cancelling a
 * pending booking, listing riders, deleting the ride, and rating after the ride. Rides and other
 * members' bookings are set up through the API first. open then logs a member in and builds the
 * screen for a ride or booking id. started, parceled and row are small readers the tests share:
 * the next start with its class checked, an intent as its receiver gets it, and one date row of
 * the weekly list.
 */
package com.alnobex.rides

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import backend.*
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.models.BookRideModel
import com.alnobex.models.UserModel
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RideDetailsTest {
    @Before
    fun setUp() = useBackend()

    private val store get() = TestBackend.server.store
    private val app get() = MyApplication.mAppInstance

    /**
     * Books seats on one date through the API. The date is written with fmt and used both as the
     * booking_date[0] value and inside the seats key, so seats = 2 sends seats[<that date>] = "2".
     * A reply without response.id throws an AssertionError holding the whole reply.
     */
    private fun bookOnServer(token: String, ride: String, day: Calendar, seats: Int): String {
        val date = fmt(day.timeInMillis)
        val reply = rideApi(token, "POST", "book/ride", form = mapOf("ride_id" to ride, "booking_date[0]" to date, "seats[$date]" to "$seats"))
        return reply.getAsJsonObject("response")?.get("id")?.asString ?: throw AssertionError(reply.toString())
    }

    /** Opens the ride's details the way a search row or the trips lists do, and waits for the server's answer. */
    private fun open(member: Member, id: String, vararg flags: String): RideDetailsActivity {
        logInToTabs(member)
        val intent = Intent(app, RideDetailsActivity::class.java).putExtra(Constants.NOTIFI_ID, id)
        // Each flag becomes a boolean extra set to true.
        flags.forEach { intent.putExtra(it, true) }
        val details = Robolectric.buildActivity(RideDetailsActivity::class.java, intent).setup().get()
        // Every start-for-result made while opening is drained before the screen is read.
        while (shadowOf(details).nextStartedActivityForResult != null) Unit
        waitFor { details.findViewById<TextView>(R.id.mSourceAddress)!!.text.toString() == RidePlace.JOHANNESBURG.address }
        // the screen loads twice (onCreate and onResume): let the second answer arrive too
        val settled = System.currentTimeMillis() + 400
        waitFor { System.currentTimeMillis() > settled }
        return details
    }

    private fun <T : Activity> started(type: Class<T>): Intent {
        // Takes the next start off the application's record and fails when there is none or it
        // targets another class.
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(type.name, intent.component?.className)
        return intent
    }

    /** The intent as another activity receives it, written to a parcel and read back. */
    private fun parceled(intent: Intent): Intent = android.os.Parcel.obtain().run {
        // The position is reset to 0 before reading, and the parcel is recycled after the new
        // Intent is made.
        intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this).also { recycle() }
    }

    private fun row(details: Activity, i: Int): View {
        val dates = details.findViewById<RecyclerView>(R.id.mRecyclerViewWeekly)!!
        // Scrolling and then advancing the clock by 100 ms lets the list lay out row i; the !!
        // fails if the row is still not bound.
        dates.scrollToPosition(i)
        advanceClock(100)
        return dates.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun instantRideIsBookedForChosenDateAndSeatsAndPaidAFullDateIsRefused() {
        // The ride has two dates, days 4 and 5 at 07:00, with 2 seats and instant booking. Another
        // member takes both seats on day 4, so only day 5 is open.
        val owner = tokenOf(seedMember())
        val ride = offerRideOnServer(owner, listOf(dayAt(4, 7), dayAt(5, 7)), seats = 2, instant = true, to = RidePlace.DURBAN)
        bookOnServer(tokenOf(seedMember()), ride, dayAt(4, 7), 2)
        val rider = seedMember()
        val details = open(rider, ride)

        // refused: the first date has no seats left
        row(details, 0).findViewById<CheckBox>(R.id.mDateCheck)!!.performClick()
        // The full date's box cannot be ticked, and with no date ticked Book Ride is refused with
        // a toast.
        assertTrue(!row(details, 0).findViewById<CheckBox>(R.id.mDateCheck)!!.isChecked)
        details.click(R.id.mBookRide)
        assertEquals("Select a date for Book Ride", ShadowToast.getTextOfLatestToast())

        // Day 5 is ticked and one seat added, giving the 2 seats stored below.
        row(details, 1).findViewById<CheckBox>(R.id.mDateCheck)!!.performClick()
        row(details, 1).findViewById<View>(R.id.mSeatAdd)!!.performClick()
        details.click(R.id.mBookRide)
        // After confirming, payment runs as a start for result to the web page. Its start is also
        // drained from the application's record, the payment is confirmed on the server, and
        // RESULT_OK is handed back.
        clickInDialog(R.id.mOk)
        waitFor { shadowOf(details).peekNextStartedActivityForResult() != null }
        val payment = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, payment.component?.className)
        shadowOf(app).nextStartedActivity
        rideApi(null, "GET", payment.getStringExtra(Constants.NOTIFI_URL)!! + "/confirm")
        shadowOf(details).receiveResult(payment, Activity.RESULT_OK, null)
        idle()
        // A paid instant booking shows a dialog whose title ends with ride_book_confirm; the store
        // then holds 2 seats on day 5 with status BOOKED.
        assertTrue(started(BookCarDialogActivity::class.java).getStringExtra(Constants.NOTIFI_TITLE)!!.endsWith(details.getString(R.string.ride_book_confirm)))
        // The rider's booking is found by matching the borrower's email.
        val booking = synchronized(store) { store.rideBookings.values.last { store.users[it.borrowerId]!!.email == rider.email } }
        assertEquals(mapOf(dayAt(5, 7).timeInMillis to 2), booking.seats)
        assertEquals(BOOKED, booking.status)
    }

    @Test
    fun riderMessagesTheOwnerSeesTheProfileSharesAndReportsTheRide() {
        val ownerMember = seedMember()
        val ride = offerRideOnServer(tokenOf(ownerMember), listOf(dayAt(4, 8)), to = RidePlace.DURBAN)
        // The owner's server record gives the Firebase id and user id that the later screens must
        // carry.
        val owner = synchronized(store) { store.users.values.first { it.email == ownerMember.email } }
        val details = open(seedMember(), ride)

        details.click(R.id.mMessageToOwner)
        assertEquals(owner.fireId, started(ChatActivity::class.java).getStringExtra(Constants.NOTIFI_FIREUSER_ID))
        details.click(R.id.mRideDetails)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The owner's profile is opened with a UserModel whose id is the owner's server id as
        // text.
        assertEquals(owner.id.toString(), started(ProfileActivity::class.java).getParcelableExtra<UserModel>(Constants.NOTIFI_MODEL)!!.id)
        details.click(R.id.mShare)
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text ends with the ride's share path, share/ride/<id>.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("share/ride/$ride"))

        // Reporting with no comment is refused with a toast; with a comment, a report of kind ride
        // with that text is stored against the ride id.
        details.click(R.id.mReportRideLay)
        clickInDialog(R.id.mReport)
        assertEquals(details.getString(R.string.fill_report_comment), ShadowToast.getTextOfLatestToast())
        dialogWith(R.id.mCommentReport).findViewById<EditText>(R.id.mCommentReport)!!.setText("The car was unsafe")
        clickInDialog(R.id.mReport)
        waitFor { synchronized(store) { store.reports.any { it.targetId == ride } } }
        val report = synchronized(store) { store.reports.last { it.targetId == ride } }
        assertEquals(listOf("ride", "The car was unsafe"), listOf(report.kind, report.comment))
    }

    @Test
    fun pendingBookingIsCancelledByTheRider() {
        // This ride is offered without instant = true, and booking it yields the ride_book_pending
        // title.
        val ride = offerRideOnServer(tokenOf(seedMember()), listOf(dayAt(6, 8)), to = RidePlace.DURBAN)
        val rider = seedMember()
        val details = open(rider, ride)
        details.click(R.id.mBookRide)
        clickInDialog(R.id.mOk)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(details.getString(R.string.ride_book_pending), started(BookCarDialogActivity::class.java).getStringExtra(Constants.NOTIFI_TITLE))
        val booking = synchronized(store) { store.rideBookings.values.last { it.rideId.toString() == ride } }

        // The same screen opened with the booking id and NOTIFI_BOOK shows the rider's booking,
        // whose button reads cancel_ride.
        val mine = open(rider, booking.id.toString(), Constants.NOTIFI_BOOK)
        assertEquals(mine.getString(R.string.cancel_ride), mine.findViewById<TextView>(R.id.mBookRide)!!.text.toString())
        mine.click(R.id.mBookRide)
        clickInDialog(R.id.mOk)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        started(TabBarActivity::class.java)
        // The status is read from the same store object taken above.
        assertEquals(CANCELLED, booking.status)
    }

    @Test
    fun ownerListsTheRidersAndDeletesTheRide() {
        val ownerMember = seedMember()
        val ride = offerRideOnServer(tokenOf(ownerMember), listOf(dayAt(4, 9)), seats = 4, to = RidePlace.DURBAN)
        // riders[0] makes the first booking, and the first row must carry that rider's phone.
        val riders = (1..3).map { seedMember().also { m -> bookOnServer(tokenOf(m), ride, dayAt(4, 9), 1) } }
        val details = open(ownerMember, ride)

        val rows = details.findViewById<ViewGroup>(R.id.mBooking)!!
        waitFor { rows.childCount == 3 }
        rows.getChildAt(0).performClick()
        val profileIntent = started(ProfileActivity::class.java)
        val first = profileIntent.getParcelableExtra<BookRideModel>(Constants.NOTIFI_BOOK_RIDE_MODEL)!!
        assertEquals(riders[0].phone, first.borrower?.phone)
        // the rider's profile shows what the booking costs, in the ride's currency
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, parceled(profileIntent)).setup().get()
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.mAmountLay)!!.visibility)
        assertTrue(profile.findViewById<TextView>(R.id.mAmount)!!.text.startsWith(first.currency!!.symbol!!))
        // The third row starts ListUsersActivity, which lists all 3 riders.
        rows.getChildAt(2).performClick()
        val list = Robolectric.buildActivity(ListUsersActivity::class.java, parceled(started(ListUsersActivity::class.java))).setup().get()
        assertEquals(3, list.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter!!.itemCount)

        // Deleting, once confirmed, returns to the tabs; the stored ride is marked deleted and
        // every booking on it is CANCELLED.
        details.click(R.id.mDelete)
        clickInDialog(R.id.mOk)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        started(TabBarActivity::class.java)
        val stored = synchronized(store) { store.rides[ride.toInt()]!! }
        assertTrue(stored.deleted)
        assertTrue(synchronized(store) { store.rideBookings.values.filter { it.rideId == stored.id }.all { it.status == CANCELLED } })
    }

    @Test
    fun finishedRideIsRatedAndStarsAreRequired() {
        val ownerMember = seedMember()
        // One seat on the day-1 ride at 06:00 is booked and then paid through the payment_url the
        // API returns.
        val ride = offerRideOnServer(tokenOf(ownerMember), listOf(dayAt(1, 6)), instant = true, to = RidePlace.DURBAN)
        val rider = seedMember()
        val token = tokenOf(rider)
        val booking = bookOnServer(token, ride, dayAt(1, 6), 1)
        val pay = rideApi(token, "GET", "payment/2/$booking").getAsJsonObject("response").get("payment_url").asString
        rideApi(null, "GET", "$pay/confirm")
        // Shifts the server clock by 3 × 86,400,000 ms = 259,200,000 ms, three days, so the day-1
        // ride lies in the past; finally sets it back to 0 even when an assertion fails.
        store.clockOffset = 3 * 86_400_000L
        try {
            // Opened as a booking from history, the button reads rate_user and starts
            // RateUserActivity.
            val details = open(rider, booking, Constants.NOTIFI_BOOK, Constants.NOTIFI_HISTORY)
            assertEquals(details.getString(R.string.rate_user), details.findViewById<TextView>(R.id.mBookRide)!!.text.toString())
            details.click(R.id.mBookRide)
            val rate = Robolectric.buildActivity(RateUserActivity::class.java, started(RateUserActivity::class.java)).setup().get()
            // The rate screen has loaded once a name starting with Member is shown.
            waitFor { rate.findViewById<TextView>(R.id.mUsername)!!.text.startsWith("Member") }
            // refused: no stars
            rate.click(R.id.mSumbit)
            assertEquals(rate.getString(R.string.fill_rating), ShadowToast.getTextOfLatestToast())
            rate.findViewById<RatingBar>(R.id.mRatingNo)!!.rating = 4f
            rate.findViewById<EditText>(R.id.mRemark)!!.setText("On time")
            rate.click(R.id.mSumbit)
            waitFor { synchronized(store) { store.ratings.any { it.bookingId.toString() == booking } } }
            val rating = synchronized(store) { store.ratings.first { it.bookingId.toString() == booking } }
            // The rating is stored against the owner's user id, with 4 stars and the remark.
            assertEquals(listOf(ownerMember.email, 4.0, "On time"), listOf(store.users[rating.userId]!!.email, rating.rating, rating.comment))
        } finally {
            store.clockOffset = 0
        }
    }
}
