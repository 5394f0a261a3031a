/*
 * Exercises booking requests end to end on Robolectric against the in-process test backend: seeded
 * members book through the app or the API, owners answer from the notifications tab, and borrowers
 * pay from that tab. Checks read the backend's store directly, so the UI outcome and the
 * server-side booking status and wallet balance are asserted together. Each test runs in order:
 * book, respond as the owner, then pay as the booker. Paying is checked twice, once partly from
 * the wallet with the rest on the payment page, and once wholly from the wallet, where no page
 * opens.
 */
package com.alnobex.trips

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.activities.findCar.BookCarDialogActivity
import com.alnobex.support.*
import com.alnobex.utility.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarCityGeocoder::class])
class BookingRequestsTest {
    @Before
    fun setUp() {
        // The backend must be in place before any helper reads the store or signs in.
        useBackend()
        // Both location permissions are granted on the application's shadow before any screen
        // starts.
        shadowOf(MyApplication.mAppInstance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * A getter rather than a stored value, so every read goes through the server that useBackend
     * set up for the current test.
     */
    private val store get() = TestBackend.server.store
    /**
     * Matches the backend user by email; first throws if the member was never seeded.
     */
    private fun user(m: Member) = store.users.values.first { it.email == m.email }

    /** The notifications tab's list, once it shows [count] rows. */
    private fun notifications(tabs: TabBarActivity, count: Int): RecyclerView {
        // Tab index 1 holds the notifications list; opening it triggers the load that the wait
        // below polls.
        tabs.openTab(1)
        val rv = tabs.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        // Blocks until the adapter reports exactly count rows, so callers can rely on rows being
        // bound before they search them.
        waitFor { rv.adapter!!.itemCount == count }
        return rv
    }

    /**
     * Finds the row whose name view shows the member's stored name; the view id is passed in
     * because request rows use mUsernameR and payment rows use mUsernameP.
     */
    private fun rowOf(rv: RecyclerView, from: Member, name: Int): View =
        (0 until rv.adapter!!.itemCount).map { rv.rowAt(it) }.first { it.findViewById<TextView>(name)?.text == store.name(user(from)) }

    /** [booker], whose wallet holds 100, pays [owner]'s approved booking on [screen] wholly from the wallet: no payment page opens. */
    private fun payFromWallet(booker: Member, owner: Member, screen: Class<out android.app.Activity>): String {
        // Tops the wallet up by 100 and follows the returned payment_url, so the money is credited
        // before the booking is paid.
        TripsApi.payUrl(TripsApi.postForm(TripsApi.apiToken(booker), "add-money", listOf("money" to "100")).getAsJsonObject("response").get("payment_url").asString)
        rowOf(notifications(signInAs(booker), 1), owner, R.id.mUsernameP).findViewById<View>(R.id.mPayment)!!.performClick()
        val pay = nextActivity(screen)
        waitFor { pay.findViewById<TextView>(R.id.mPayableAmount)!!.text.isNotEmpty() }
        pay.click(R.id.mWalletCheck)
        // With the wallet covering the whole amount, the payable figure drops to R0.00 before
        // confirming.
        waitFor { pay.findViewById<TextView>(R.id.mPayableAmount)!!.text.endsWith("R0.00") }
        pay.click(R.id.mConfirm)
        tapDialog()
        val confirmed = awaitStarted(BookCarDialogActivity::class.java)
        // A wallet-only payment must both flag the confirmation screen as a booking and finish the
        // payment screen.
        assertTrue(confirmed.getBooleanExtra(Constants.NOTIFI_BOOK, false) && pay.isFinishing)
        // The title is returned so each caller can compare it with its own confirmation string.
        return confirmed.getStringExtra(Constants.NOTIFI_TITLE)!!
    }

    @Test
    fun ownerAcceptsOrRejectsRequestsAndTheBorrowerPaysPartlyFromTheWallet() {
        val owner = seedMember()
        // Rent is 50; together with the dates filled in below, it yields the 100.00 payable
        // checked later.
        val car = TripsApi.offerCarAs(TripsApi.apiToken(owner), "Corsa", "Gqeberha", -33.96, 25.60, rent = "50")
        val booker = seedMember()
        signInAs(booker)
        fillBookingForm(openBookingForm(car), 1, 3)
        val pending = awaitActivity(BookCarDialogActivity::class.java)
        assertEquals(pending.getString(R.string.car_book_pending), pending.findViewById<TextView>(R.id.mTitle)!!.text.toString())
        // Kept as a live store object, so later status checks and edits act on the booking the
        // server itself sees.
        val asked = store.carBookings.values.single { it.borrowerId == user(booker).id }
        val other = seedMember()
        // A second member's request for the same car, later rejected by the owner.
        val refused = TripsApi.bookCarAs(TripsApi.apiToken(other), car, startInDays = 5).toInt()

        val tabs = signInAs(owner)
        // Both pending requests, from booker and other, show in the owner's list.
        var rv = notifications(tabs, 2)
        rowOf(rv, other, R.id.mUsernameR).findViewById<View>(R.id.mViewProfileR)!!.performClick()
        val profile = awaitStarted(ProfileActivity::class.java)
        assertEquals(user(other).id.toString(), (profile.getParcelableExtra<com.alnobex.models.UserModel>(Constants.NOTIFI_MODEL))!!.id)
        rowOf(rv, booker, R.id.mUsernameR).findViewById<View>(R.id.mAccept)!!.performClick()
        tapDialog()
        // Accepting removes the request from the owner's list, so two rows fall to one.
        waitFor { asked.status == backend.APPROVED && rv.adapter!!.itemCount == 1 }
        rowOf(rv, other, R.id.mUsernameR).findViewById<View>(R.id.mReject)!!.performClick()
        tapDialog()
        waitFor { store.carBookings[refused]!!.status == backend.REJECTED && rv.adapter!!.itemCount == 0 }
        // The rejected borrower is told through their own notifications feed.
        assertTrue(TripsApi.get(TripsApi.apiToken(other), "notifications").toString().contains("declined your booking"))

        val bt = TripsApi.apiToken(booker)
        // A 30 top-up, less than the 100 owed, so the payment must be split.
        TripsApi.payUrl(TripsApi.postForm(bt, "add-money", listOf("money" to "30")).getAsJsonObject("response").get("payment_url").asString)
        rv = notifications(signInAs(booker), 1)
        rowOf(rv, owner, R.id.mUsernameP).findViewById<View>(R.id.mPayment)!!.performClick()
        val pay = nextActivity(CarBookingDetailsActivity::class.java)
        val payable = pay.findViewById<TextView>(R.id.mPayableAmount)!!
        waitFor { payable.text.endsWith("100.00") }
        // a tick the server refuses (the booking is no longer open) leaves the box unticked
        val walletBox = pay.findViewById<android.widget.CompoundButton>(R.id.mWalletCheck)!!
        // Setting the booking to cancelled makes the server refuse the wallet tick; the status is
        // restored afterwards so the real payment can go ahead.
        asked.status = backend.CANCELLED
        walletBox.performClick()
        // The box is disabled while the request is in flight; waiting for it to re-enable means
        // the refusal has arrived.
        waitFor { walletBox.isEnabled }
        tapDialog()
        assertFalse(walletBox.isChecked)
        asked.status = backend.APPROVED
        pay.click(R.id.mWalletCheck)
        // 100 owed minus the 30 wallet balance leaves 70 for the payment page.
        waitFor { payable.text.endsWith("70.00") }
        assertTrue(pay.findViewById<TextView>(R.id.mPaidFromAmount)!!.text.endsWith("30.00"))
        pay.click(R.id.mConfirm)
        tapDialog()
        payOnPage(pay)
        val done = awaitActivity(BookCarDialogActivity::class.java)
        assertEquals("Payment of 70.00 successful", done.findViewById<TextView>(R.id.mTitle)!!.text.toString())
        assertEquals(backend.BOOKED, asked.status)
        assertEquals(30.0, asked.walletPaid, 0.0)
        // The whole 30 was drawn from the wallet.
        assertEquals(0.0, user(booker).balance, 0.0)

        val rich = seedMember()
        val whole = store.carBookings[TripsApi.bookCarAs(TripsApi.apiToken(rich), car, startInDays = 10).toInt()]!!
        // The trailing 1 on the response endpoint approves the booking as the owner, without going
        // through the UI.
        TripsApi.get(TripsApi.apiToken(owner), "carbooking/response/${whole.id}/1")
        assertEquals(pay.getString(R.string.car_book_confirm), payFromWallet(rich, owner, CarBookingDetailsActivity::class.java))
        assertEquals(backend.BOOKED, whole.status)
        // The rich member started with 100 from the wallet top-up, so the balance falls by exactly
        // the booking total.
        assertEquals(100.0 - whole.total, user(rich).balance, 0.0)
    }

    @Test
    fun payingAnApprovedRideConfirmsTheRide() {
        val owner = seedMember()
        val ot = TripsApi.apiToken(owner)
        // Two days ahead in the d-MM-yyyy HH:mm form that the share/ride request sends.
        val day = java.text.SimpleDateFormat("d-MM-yyyy HH:mm", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis() + 2 * 86_400_000L))
        val ride = TripsApi.postJson(ot, "share/ride", """{"source_location":"Pretoria","source_city":"Pretoria","destination_location":"Durban","destination_city":"Durban",
            "seats":"3","rent_per_seat":"40","start_date":"$day","confirmation":"2","ride_type":"1","women_only":"2","weekly":"0"}""").getAsJsonObject("response")
        // The booking has to use the date string the server stored, not the one sent.
        val date = ride.getAsJsonArray("ride_data")[0].asJsonObject.get("start_date").asString
        val booker = seedMember()
        val booking = TripsApi.postForm(TripsApi.apiToken(booker), "book/ride", listOf("ride_id" to ride.get("ride_id").asString,
            "booking_date[0]" to date, "seats[$date]" to "2")).getAsJsonObject("response").get("id").asString
        TripsApi.get(ot, "ridebooking/response/$booking/1")

        val rv = notifications(signInAs(booker), 1)
        rowOf(rv, owner, R.id.mUsernameP).findViewById<View>(R.id.mPayment)!!.performClick()
        val pay = nextActivity(RideBookingDetailsActivity::class.java)
        // Two seats at 40 each gives 80.00.
        waitFor { pay.findViewById<TextView>(R.id.mPayableAmount)!!.text.endsWith("80.00") }
        pay.click(R.id.mConfirm)
        tapDialog()
        payOnPage(pay)
        val confirmed = awaitStarted(BookCarDialogActivity::class.java)
        assertTrue(confirmed.getStringExtra(Constants.NOTIFI_TITLE)!!.endsWith(pay.getString(R.string.ride_book_confirm)))
        assertEquals(backend.BOOKED, store.rideBookings[booking.toInt()]!!.status)

        val rich = seedMember()
        val whole = store.rideBookings[TripsApi.postForm(TripsApi.apiToken(rich), "book/ride", listOf("ride_id" to ride.get("ride_id").asString,
            "booking_date[0]" to date, "seats[$date]" to "1")).getAsJsonObject("response").get("id").asInt]!!
        TripsApi.get(ot, "ridebooking/response/${whole.id}/1")
        assertEquals(pay.getString(R.string.ride_book_confirm), payFromWallet(rich, owner, RideBookingDetailsActivity::class.java))
        assertEquals(backend.BOOKED, whole.status)
        assertEquals(100.0 - whole.total, user(rich).balance, 0.0)
    }
}
