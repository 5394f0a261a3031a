/*
 * Builds a history screen with four sections (offered cars, booked cars, offered rides and booked
 * rides), and each section previews at most two entries. onCreateView inflates the layout, keeps
 * the inflater and creates the presenter with an anonymous IUserView listener. It then wires the
 * click handlers and fires the four list requests. Each list callback rebuilds its own section,
 * hides the shared progress bar and ends any pull-to-refresh, and errors clear the same
 * indicators. Tapping a row opens a details screen with a history flag, while each "view all" link
 * opens ListItemActivity for the full list of that section.
 */
package com.alnobex.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alnobex.R
import com.alnobex.activities.CarDetailsActivity
import com.alnobex.activities.ListItemActivity
import com.alnobex.activities.RideDetailsActivity
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.views.IUserView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_history.view.*
import java.text.ParseException

class HistoryFragment : BaseFragment() {

    /**
     * Holds the inflated layout. Every presenter callback and section builder reaches its
     * synthetic views through this field, so it must be assigned in onCreateView before any result
     * can be delivered.
     */
    private lateinit var fragmentView: View
    /**
     * The inflater given to onCreateView is kept so the four section builders can inflate row
     * layouts later, when the asynchronous results arrive.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Created in setUserPresenter and used both for the first load and for every pull-to-refresh.
     */
    private lateinit var userPresenter: UserPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery attaches the returned view itself;
        // passing true would add it to the container twice.
        fragmentView = inflater.inflate(R.layout.fragment_history, container, false)
        this.inflater = inflater
        // This must come before onAPIHit, because onAPIHit calls userPresenter at once and the
        // lateinit field would otherwise throw UninitializedPropertyAccessException.
        setUserPresenter()
        onClick()
        onAPIHit()
        return fragmentView
    }

    /**
     * Creates the presenter for the host activity and registers a listener whose callbacks route
     * each result list to its matching section builder. activity!! holds here because the method
     * is only called from onCreateView, while the fragment is attached.
     */
    private fun setUserPresenter() {

        userPresenter = UserPresenter(activity!!)
        userPresenter.setView(object : IUserView() {
            // Left empty, because this fragment shows and hides mProgress itself rather than
            // through the presenter's loading signal.
            override fun enableLoadingBar(enable: Boolean) {

            }

            // Lets the base fragment report the reason, then clears both indicators. All four
            // requests share one spinner and one refresh state, so an error on any single request
            // hides them even while the other requests are still pending.
            override fun onError(reason: String) {
                this@HistoryFragment.onError(reason)
                fragmentView.mProgress.visibility = View.GONE
                if (fragmentView.mRefresh.isRefreshing) {
                    fragmentView.mRefresh.isRefreshing = false
                }
            }

            // Passes expiry handling on to the base fragment; the sections are left as they are.
            override fun onTokenExpired() {
                this@HistoryFragment.onTokenExpired()
            }

            // The server message is ignored and only the list is rendered. The super call is kept
            // before the section is rebuilt.
            override fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) {
                super.onOfferCarList(list, message)
                setOfferCar(list)
                fragmentView.mProgress.visibility = View.GONE
                if (fragmentView.mRefresh.isRefreshing) {
                    fragmentView.mRefresh.isRefreshing = false
                }
            }

            // The booked-car list arrives as OfferCarModel entries, the same model as offered
            // cars, and goes to setBookCar.
            override fun onBookCarList(list: ArrayList<OfferCarModel>) {
                super.onBookCarList(list)
                setBookCar(list)
                if (fragmentView.mRefresh.isRefreshing) {
                    fragmentView.mRefresh.isRefreshing = false
                }
                fragmentView.mProgress.visibility = View.GONE
            }

            // Booked rides go to setBookRide. As with the other callbacks, whichever of the four
            // responses arrives first hides the spinner.
            override fun onBookRideList(list: ArrayList<BookRideModel>) {
                super.onBookRideList(list)
                setBookRide(list)
                if (fragmentView.mRefresh.isRefreshing) {
                    fragmentView.mRefresh.isRefreshing = false
                }
                fragmentView.mProgress.visibility = View.GONE
            }

            // Offered rides go to setOfferRide, and then the shared indicators are cleared.
            override fun onOfferRideList(list: ArrayList<OfferRideModel>) {
                super.onOfferRideList(list)
                setOfferRide(list)
                if (fragmentView.mRefresh.isRefreshing) {
                    fragmentView.mRefresh.isRefreshing = false
                }
                fragmentView.mProgress.visibility = View.GONE
            }

        })

    }

    /**
     * Each of the four "view all" links opens ListItemActivity with a display title and a
     * NOTIFI_TYPE constant that selects which history list is requested. Each link is only visible
     * when its section holds more than two entries.
     */
    private fun onClick() {
        fragmentView.mOfferCarViewAll.setOnClickListener {
            startActivity(
                Intent(activity, ListItemActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_offer_cars))
                    .putExtra(
                        Constants.NOTIFI_TYPE,
                        Constants.OFFER_CAR_HISTOTY
                    )
            )
        }
        fragmentView.mBookCarViewAll.setOnClickListener {
            startActivity(
                Intent(activity, ListItemActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_book_cars))
                    .putExtra(
                        Constants.NOTIFI_TYPE,
                        Constants.BOOK_CAR_HISTOTY
                    )
            )
        }
        fragmentView.mOfferViewAll.setOnClickListener {
            startActivity(
                Intent(activity, ListItemActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_offer_rides))
                    .putExtra(
                        Constants.NOTIFI_TYPE,
                        Constants.OFFER_RIDE_HISTOTY
                    )
            )
        }
        fragmentView.mBookViewAll.setOnClickListener {
            startActivity(
                Intent(activity, ListItemActivity::class.java)
                    .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_book_rides))
                    .putExtra(
                        Constants.NOTIFI_TYPE,
                        Constants.BOOK_RIDE_HISTOTY
                    )
            )
        }
        // A pull-to-refresh re-issues all four requests but does not show mProgress, since the
        // refresh indicator itself shows activity. Each callback, on success or error, turns
        // isRefreshing off again.
        fragmentView.mRefresh.setOnRefreshListener {
            userPresenter.listOfferCarHistory()
            userPresenter.listBookCarHistory()
            userPresenter.listOfferRideHistory()
            userPresenter.listBookRideHistory()
        }
    }

    /**
     * Fires the four independent history requests and then shows the spinner. The first callback
     * to return, whether success or error, hides it again.
     */
    private fun onAPIHit() {
        userPresenter.listOfferCarHistory()
        userPresenter.listBookCarHistory()
        userPresenter.listOfferRideHistory()
        userPresenter.listBookRideHistory()
        fragmentView.mProgress.visibility = View.VISIBLE
    }


    /**
     * Rebuilds the offered-car preview. The container is cleared first, so that a second call
     * after a refresh replaces the rows instead of appending to them. An empty list gives the
     * singular header, no rows and a hidden "view all" link.
     */
    private fun setOfferCar(offerCarList: List<OfferCarModel>) {

        fragmentView.mOfferCar.removeAllViews()
        // With more than two entries the plural header and "view all" show. With 3 entries, two
        // rows plus the link appear; with exactly 2, just the two rows appear.
        if (offerCarList.size > 2) {
            // activity?.getString yields null if the fragment has been detached, and the header
            // text is then set to null, which shows as empty.
            fragmentView.mOfferCarHeader.text = activity?.getString(R.string.my_offer_cars)
            fragmentView.mOfferCarViewAll.visibility = View.VISIBLE
        } else {
            fragmentView.mOfferCarHeader.text = activity?.getString(R.string.my_offer_car)
            fragmentView.mOfferCarViewAll.visibility = View.GONE
        }

        // Only the first two entries are previewed; the rest is reachable via "view all"
        for ((i, item) in offerCarList.withIndex()) {
            if (i < 2) {
                val view =
                    inflater.inflate(
                        R.layout.item_offer_car,
                        null
                    )
                // These padding values are raw pixels rather than dp, so the 4-pixel top gap
                // between rows looks smaller on denser screens.
                view.setPadding(
                    0,
                    4,
                    0,
                    0
                )
                // The row is attached before its fields are filled. This makes no difference,
                // because the local view reference is what gets updated.
                fragmentView.mOfferCar.addView(view)
                // When a field is null, the matching text view keeps whatever text the item layout
                // defines.
                if (item.time != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mDate
                    ).text = item.time

                }
                // capitalize only upper-cases the first character, so "paris" becomes "Paris" and
                // the rest of the string is left as it is.
                if (item.city != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mLocation
                    ).text = item.city!!.capitalize()
                }
                if (item.name != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mCarName
                    ).text = "${item.name.toString().capitalize()}"

                }
                // Formatting with "%s" just produces the string form of body_type, so "sedan" is
                // shown exactly as "sedan" and is not capitalized.
                if (item.body_type != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mSeats
                    ).text = "${String.format(
                        "%s",
                        item.body_type
                    )}"

                }

                // Only the mTopLay area of an offered-car row responds to taps. The other three
                // sections make the whole row clickable.
                view.findViewById<LinearLayout>(
                    R.id.mTopLay
                ).setOnClickListener {
                    // The id is passed as a string together with the history flag.
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing CarDetailsActivity in the task
                    // and finishes any activities above it, rather than stacking a new one.
                    startActivity(
                        Intent(activity, CarDetailsActivity::class.java)
                            .putExtra(
                                Constants.NOTIFI_ID,
                                item.id.toString()
                            )
                            .putExtra(
                                Constants.NOTIFI_HISTORY,
                                true
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                }
            }
        }
    }


    /**
     * Rebuilds the booked-car preview using the same header, "view all" and two-row rules as
     * setOfferCar. The items here are OfferCarModel too, so the parameter name offerCarList is
     * reused for booked entries.
     */
    private fun setBookCar(offerCarList: List<OfferCarModel>) {

        fragmentView.mBookCar.removeAllViews()
        if (offerCarList.size > 2) {
            fragmentView.mBookCarHeader.text = activity?.getString(R.string.my_book_cars)
            fragmentView.mBookCarViewAll.visibility = View.VISIBLE
        } else {
            fragmentView.mBookCarHeader.text = activity?.getString(R.string.my_book_car)
            fragmentView.mBookCarViewAll.visibility = View.GONE
        }

        for ((i, item) in offerCarList.withIndex()) {
            if (i < 2) {
                val view =
                    inflater.inflate(
                        R.layout.item_book_car,
                        null
                    )
                view.setPadding(
                    0,
                    4,
                    0,
                    0
                )
                fragmentView.mBookCar.addView(view)
                // start_at and end_at are shown exactly as received. Unlike the ride sections,
                // they are not parsed and reformatted.
                if (item.start_at != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mFromDate
                    ).text = item.start_at
                }
                if (item.end_at != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mToDate
                    ).text = item.end_at
                }
                // The owner name and the city are converted with toString() before being
                // capitalized, but only after the null check has passed.
                if (item.ownerName != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mUsername
                    ).text = item.ownerName.toString().capitalize()
                }
                if (item.city != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mBookLocation
                    ).text = item.city.toString().capitalize()
                }


                if (item.name != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mBookCarName
                    ).text = "${item.name.toString().capitalize()}"

                }

                // isAdded is required here because the fragment's getString needs an attached
                // context and throws if the response lands after the fragment has been detached.
                // Pending maps to yellow; approved, booked, completed and running map to green;
                // reject and cancel map to red. Any other status leaves mStatus as the layout
                // defines it.
                if (item.status != null && isAdded) {
                    if (item.status == Constants.BOOKED_CAR_STATUS_PENDING) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_pending)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_yellow
                            )

                    } else if (item.status == Constants.BOOKED_CAR_STATUS_APPROVED) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text =
                            getString(R.string.status_approved)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    } else if (item.status == Constants.BOOKED_CAR_STATUS_REJECT) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_reject)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_red
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_CANCEL) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_cancel)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_red
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_BOOKED) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_booked)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_COMPLETED) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_completed)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_RUNNING) {
                        view.findViewById<TextView>(
                            R.id.mStatus
                        ).text = getString(R.string.status_running)
                        view.findViewById<TextView>(R.id.mStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                }


                // isAdded guarantees that activity is non-null when activity!! is evaluated. The
                // image is center-cropped to a 100 by 100 pixel request, and the dummy drawable is
                // shown if loading fails.
                if (item.ownerProfile != null && isAdded) {
                    Glide.with(activity!!).load(item.ownerProfile)
                        .apply(
                            RequestOptions().centerCrop().error(R.drawable.dummy)
                                .override(100)
                        )
                        .into(view.findViewById<CircleImageView>(R.id.mProfileIcon))
                }
                // The model object itself is marked as booked. Because this sits inside the i < 2
                // branch, only the first two entries of the list are changed.
                item.isBooked = true
                // Besides the id and the history flag, the booked-car row also sends NOTIFI_BOOK
                // true, so the details screen receives both flags.
                view.setOnClickListener {
                    startActivity(
                        Intent(
                            activity,
                            CarDetailsActivity::class.java
                        )
                            .putExtra(
                                Constants.NOTIFI_ID,
                                item.id.toString()
                            )
                            .putExtra(
                                Constants.NOTIFI_BOOK,
                                true
                            )
                            .putExtra(
                                Constants.NOTIFI_HISTORY,
                                true
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                }
            }
        }
    }


    /**
     * Rebuilds the offered-ride preview under the same header, "view all" and two-row rules as the
     * car sections. The time shown comes from the first entry of ride_data rather than from the
     * item itself.
     */
    private fun setOfferRide(offerRideList: List<OfferRideModel>) {

        fragmentView.mOfferRide.removeAllViews()
        if (offerRideList.size > 2) {
            fragmentView.mOfferHeader.text = activity?.getString(R.string.my_offer_rides)
            fragmentView.mOfferViewAll.visibility = View.VISIBLE
        } else {
            fragmentView.mOfferHeader.text = activity?.getString(R.string.my_offer_ride)
            fragmentView.mOfferViewAll.visibility = View.GONE
        }

        for ((i, item) in offerRideList.withIndex()) {
            if (i < 2) {
                val view = inflater.inflate(R.layout.item_offer_ride, null)
                view.setPadding(0, 4, 0, 0)
                fragmentView.mOfferRide.addView(view)
                // Rows whose ride_data is empty skip the date block completely, so the date and
                // time views keep their layout text.
                if (item.ride_data.isNotEmpty()) {
                    // A single parse feeds two views: the date goes through showDateFormat and the
                    // time through showTimeFormat. A ParseException is only printed, so a
                    // malformed date leaves both views unchanged while the seats, cities and click
                    // handler below are still set.
                    try {
                        val date =
                            Constants.APIDateTimeFormatY.parse(item.ride_data[0].start_date)
                        view.findViewById<TextViewRobotoRegular>(
                            R.id.mBookOfferRideDate
                        ).text = Constants.showDateFormat.format(date)
                        view.findViewById<TextViewRobotoRegular>(
                            R.id.mBookOfferCarTime
                        ).text = Constants.showTimeFormat.format(date)
                        println(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }

                // The seat count is placed before a fixed suffix, so a value of 3 is shown as "3
                // Seats".
                if (item.seats != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mOfferRideSeats
                    ).text = "${String.format(
                        "%s Seats",
                        item.seats.toString()
                    )}"

                }

                // Both cities are needed; if either one is null, the location view keeps its
                // layout text. For example, "paris" and "lyon" are shown as "Paris - Lyon".
                if (item.source_city != null && item.destination_city != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mBookOfferRideLocation
                    ).text = "${String.format(
                        "%s - %s",
                        item.source_city.toString()
                            .capitalize(), item.destination_city.toString().capitalize()
                    )}"

                }

                // The whole row is clickable. The ride is identified by ride_id rather than by the
                // record's own id, and that value is passed without converting it to a string.
                view.setOnClickListener {
                    startActivity(
                        Intent(
                            activity,
                            RideDetailsActivity::class.java
                        )
                            .putExtra(
                                Constants.NOTIFI_ID,
                                item.ride_id
                            )
                            .putExtra(
                                Constants.NOTIFI_HISTORY,
                                true
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                }
            }
        }
    }

    /**
     * Rebuilds the booked-ride preview under the same header, "view all" and two-row rules. Unlike
     * offered rides, the date is read directly from start_date on each item.
     */
    private fun setBookRide(offerRideList: List<BookRideModel>) {

        fragmentView.mBookRide.removeAllViews()
        if (offerRideList.size > 2) {
            fragmentView.mBookHeader.text = activity?.getString(R.string.my_book_rides)
            fragmentView.mBookViewAll.visibility = View.VISIBLE
        } else {
            fragmentView.mBookHeader.text = activity?.getString(R.string.my_book_ride)
            fragmentView.mBookViewAll.visibility = View.GONE
        }

        for ((i, item) in offerRideList.withIndex()) {
            if (i < 2) {
                val view = inflater.inflate(R.layout.item_book_ride, null)
                view.setPadding(0, 4, 0, 0)
                fragmentView.mBookRide.addView(view)

                if (item.start_date != null) {
                    // Writes the raw start_date and status of every previewed row to the log at
                    // error level.
                    Log.e("HistoryFragment", item.start_date.toString())
                    Log.e("HistoryFragment", item.status.toString())
                    try {
                        // This uses the same parse-then-format step as setOfferRide. On a
                        // ParseException the stack trace is printed and the rest of the row is
                        // still filled in.
                        val date = Constants.APIDateTimeFormatY.parse(item.start_date)
                        view.findViewById<TextViewRobotoRegular>(
                            R.id.mBookDate
                        ).text = Constants.showDateFormat.format(date)
                        view.findViewById<TextViewRobotoRegular>(
                           R.id.mBookRideTime
                        ).text = Constants.showTimeFormat.format(date)
                        println(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }

                // Shows the two cities in the same "Source - Destination" form used for offered
                // rides, and only when both are present.
                if (item.source_city != null && item.destination_city != null) {
                    view.findViewById<TextViewRobotoRegular>(
                        R.id.mBookLocationCity
                    ).text = "${String.format(
                        "%s - %s",
                        item.source_city.toString()
                            .capitalize(), item.destination_city.toString().capitalize()
                    )}"

                }

                // Ride statuses are compared with the BOOKED_CAR_STATUS constants and use the same
                // colour mapping as booked cars. The isAdded guard is there for the same reason,
                // since getString needs an attached fragment.
                if (item.status != null && isAdded) {
                    if (item.status == Constants.BOOKED_CAR_STATUS_PENDING) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_pending)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_yellow
                            )

                    } else if (item.status == Constants.BOOKED_CAR_STATUS_APPROVED) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text =
                            getString(R.string.status_approved)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    } else if (item.status == Constants.BOOKED_CAR_STATUS_REJECT) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_reject)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_red
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_CANCEL) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_cancel)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_red
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_BOOKED) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_booked)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_COMPLETED) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_completed)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                    else if (item.status == Constants.BOOKED_CAR_STATUS_RUNNING) {
                        view.findViewById<TextView>(
                            R.id.mBookRideStatus
                        ).text = getString(R.string.status_running)
                        view.findViewById<TextView>(R.id.mBookRideStatus)
                            .setBackgroundResource(
                                R.drawable.rounded_corner_fill_button_green
                            )
                    }
                }

                // owner may be null, and the safe calls then skip the avatar load, leaving the
                // layout's image in place.
                if (item.owner?.profile_pic != null && isAdded) {
                    Glide.with(activity!!).load(item.owner?.profile_pic)
                        .apply(
                            RequestOptions().centerCrop().error(R.drawable.dummy)
                                .override(100)
                        )
                        .into(view.findViewById<CircleImageView>(R.id.mBookRideProfileIcon))
                }



                // The username is set only when both the first and last names exist. For example,
                // "ana" and "lee" are shown as "ana lee", because no capitalization is applied
                // here.
                if (item.owner?.first_name != null) {
                    if (item.owner?.last_name != null) {

                        view.findViewById<TextViewRobotoRegular>(R.id.mBookRideUsername).text =
                            "${String.format(
                                "%s %s",
                                item.owner?.first_name,
                                item.owner?.last_name
                            )}"
                    }
                }
                // As with booked cars, only the two previewed items are marked as booked on the
                // model object.
                item.isBooked = true
                // The record id, NOTIFI_BOOK and the history flag are passed, so
                // RideDetailsActivity receives the same pair of flags that booked-car rows send to
                // CarDetailsActivity.
                view.setOnClickListener {
                    startActivity(
                        Intent(
                            activity,
                            RideDetailsActivity::class.java
                        )
                            .putExtra(
                                Constants.NOTIFI_ID,
                                item.id
                            )
                            .putExtra(
                                Constants.NOTIFI_BOOK,
                                true
                            ).putExtra(Constants.NOTIFI_HISTORY, true).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                }
            }
        }
    }
}
