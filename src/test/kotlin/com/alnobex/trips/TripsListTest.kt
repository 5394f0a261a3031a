/*
 * Covers the Trips tab's current and history sections. Each section previews two entries and
 * offers a view-all list, paged ten at a time with a footer row. Offers and bookings are created
 * through the API. History is reached by shifting the backend store's clock forward. That shift is
 * always undone in a finally block so later tests see the real time.
 */
package com.alnobex.trips

import android.view.*
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.activities.*
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.support.*
import com.alnobex.utility.Constants
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripsListTest {
    @Before
    fun setUp() = useBackend()

    @Test
    fun currentPreviewsTwoAndViewAllPagesThroughEveryOffer() {
        val owner = seedMember()
        val t = TripsApi.apiToken(owner)
        // Twelve offers give one full page of 10 and a second page of 2.
        repeat(12) { TripsApi.offerCarAs(t, "Fleet$it", "Johannesburg", -26.20, 28.04) }
        val tabs = signInAs(owner)
        tabs.openTab(2)
        // The current section of tab 2; history is read through historyView in the next test.
        val page = tabs.currentView()
        val offered = page.findViewById<ViewGroup>(R.id.mOfferCar)!!
        waitFor { offered.childCount == 2 }
        assertEquals(tabs.getString(R.string.my_offer_cars), page.findViewById<TextView>(R.id.mOfferCarHeader)!!.text.toString())
        assertEquals(tabs.getString(R.string.my_book_car), page.findViewById<TextView>(R.id.mBookCarHeader)!!.text.toString())
        // This member has booked nothing, so the booking section hides its view-all link.
        assertEquals(View.GONE, page.findViewById<View>(R.id.mBookCarViewAll)!!.visibility)
        page.findViewById<View>(R.id.mOfferCarViewAll)!!.performClick()

        val all = nextActivity(ListItemActivity::class.java)
        val rv = all.findViewById<RecyclerView>(R.id.mRecyclerView)!!
        val items = (rv.adapter as ListItemAdapter).mOfferCarList
        waitFor { items.size == 10 }
        // On the first page the footer is the row after the ten items, at position 10.
        assertEquals("Page 1 of 2", rv.rowAt(10).findViewById<TextView>(R.id.mPage)!!.text.toString())
        rv.rowAt(10).findViewById<View>(R.id.mNext)!!.performClick()
        waitFor { items.size == 2 }
        // On the last page, holding 2 items, the footer sits at position 2 and Next is disabled.
        assertTrue(!rv.rowAt(2).findViewById<View>(R.id.mNext)!!.isEnabled)
        rv.rowAt(2).findViewById<View>(R.id.mPrevious)!!.performClick()
        waitFor { items.size == 10 }
        val next = rv.rowAt(10).findViewById<TextView>(R.id.mNext)!!
        assertTrue(next.isEnabled)
        // Back on page 1, Next is enabled and drawn in the theme color.
        assertEquals(ContextCompat.getColor(all, R.color.theme_color_main), next.currentTextColor)

        rv.rowAt(3).findViewById<View>(R.id.mTopLay)!!.performClick()
        val details = nextActivity(CarDetailsActivity::class.java)
        // The details screen receives the tapped item's id through the intent.
        assertEquals(items[3].id, details.intent.getStringExtra(Constants.NOTIFI_ID))
        waitFor { details.findViewById<TextView>(R.id.mCarName)!!.text.contains(items[3].name!!.capitalize()) }
    }

    @Test
    fun historyRowsOpenAsHistoryAndViewAllGoesWhenTheListShrinks() {
        val car = TripsApi.offerCarAs(TripsApi.apiToken(seedMember()), "Tazz", "Pietermaritzburg", -29.60, 30.38)
        val booker = seedMember()
        val bt = TripsApi.apiToken(booker)
        // Bookings start 1, 2 and 3 days ahead.
        repeat(3) { TripsApi.bookCarAs(bt, car, startInDays = it + 1) }
        val store = TestBackend.server.store
        // Moving the store's clock 10 days ahead puts all three bookings in the past, so they
        // appear under history.
        store.clockOffset = 10 * 86_400_000L
        try {
            val tabs = signInAs(booker)
            tabs.openTab(2)
            val page = tabs.historyView()
            val past = page.findViewById<ViewGroup>(R.id.mBookCar)!!
            val viewAll = page.findViewById<View>(R.id.mBookCarViewAll)!!
            // The preview holds two of the three past bookings, so view-all stays visible.
            waitFor { past.childCount == 2 }
            assertEquals(View.VISIBLE, viewAll.visibility)
            past.getChildAt(0).performClick()
            assertTrue(nextActivity(CarDetailsActivity::class.java).intent.getBooleanExtra(Constants.NOTIFI_HISTORY, false))

            viewAll.performClick()
            val all = nextActivity(ListItemActivity::class.java)
            val rv = all.findViewById<RecyclerView>(R.id.mRecyclerView)!!
            waitFor { (rv.adapter as ListItemAdapter).mBookCarList.size == 3 }
            rv.rowAt(2).performClick()
            assertTrue(nextActivity(CarDetailsActivity::class.java).intent.getBooleanExtra(Constants.NOTIFI_HISTORY, false))

            // With the clock back to now, the bookings are no longer past; after a refresh the
            // history preview empties and view-all hides.
            store.clockOffset = 0
            page.findViewById<SwipeRefreshLayout>(R.id.mRefresh)!!.pull()
            waitFor { past.childCount == 0 }
            assertEquals(View.GONE, viewAll.visibility)
            assertEquals(tabs.getString(R.string.my_book_car), page.findViewById<TextView>(R.id.mBookCarHeader)!!.text.toString())
        } finally {
            // Restored even when an assertion fails.
            store.clockOffset = 0
        }
    }
}
