/*
 * Shows the signed-in user's car offers, car bookings, ride offers and ride bookings as four
 * sections, each holding at most two inflated item rows. onCreateView builds a UserPresenter,
 * wires the view-all and pull-to-refresh listeners, and requests all four lists; each presenter
 * callback rebuilds only its own section, then hides the progress bar and the refresh indicator.
 * If the fragment arguments carry a notification type and id, the matching car or ride details
 * screen is opened at once. From onStart until onDestroy the fragment listens on the default
 * EventBus for a string event that reloads only the booked-car list. The presenter must exist
 * before any request runs, which the call order in onCreateView keeps.
 */
package com.alnobex.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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

import java.text.ParseException
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The presenter callbacks below forward token expiry and errors to onTokenExpired and onError
 * through this@CurrentFragment; neither is declared in this class.
 */
class CurrentFragment : BaseFragment() {

    /**
     * Root view inflated in onCreateView. Every findViewById in this class goes through it, so no
     * method here may run before onCreateView assigns it, or the lateinit read throws.
     */
    private lateinit var fragmentView: View
    /**
     * Kept so the section builders can inflate item rows later, when presenter callbacks arrive
     * after onCreateView has returned.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Created in setUserPresenter. Used by onAPIhit, the pull-to-refresh listener and the EventBus
     * handler.
     */
    private lateinit var userPresenter: UserPresenter

    /*Create and inflate our view*/
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        fragmentView = inflater.inflate(R.layout.fragment_current, container, false)
        this.inflater = inflater
        // Must run before onAPIhit, which calls the presenter at once. The refresh listener set in
        // onClick reads the field only when it fires.
        setUserPresenter()
        onClick()
        // The lists are requested before the notification redirect below, so this screen is
        // loading its data even while a details screen opens on top.
        onAPIhit()


        // With no arguments, or without both the type and the id key, no details screen is opened.
        arguments?.let {
            if (it.containsKey(Constants.NOTIFI_TYPE) && it.containsKey(Constants.NOTIFI_ID))

                // A type that matches none of the four constants, or a null value, falls through
                // the when and opens nothing.
                when (it.getString(Constants.NOTIFI_TYPE)) {
                    // Booked car: CarDetailsActivity with NOTIFI_BOOK false.
                    // FLAG_ACTIVITY_CLEAR_TOP means that if that activity is already in the task,
                    // the activities above it are cleared and it is brought forward instead of
                    // stacking a second copy.
                    Constants.NOTIFI_BOOK_CAR -> {
                        startActivity(
                            Intent(activity, CarDetailsActivity::class.java)
                                .putExtra(
                                    Constants.NOTIFI_ID, it.getString(Constants.NOTIFI_ID)
                                        .toString()
                                )
                                .putExtra(Constants.NOTIFI_BOOK, false).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        )

                    }
                    // Shared car: same as the booked-car case, plus NOTIFI_SHARE set to true.
                    Constants.NOTIFI_SHARE_CAR -> {
                        startActivity(
                            Intent(activity, CarDetailsActivity::class.java)
                                .putExtra(
                                    Constants.NOTIFI_ID, it.getString(Constants.NOTIFI_ID)
                                        .toString()
                                )
                                .putExtra(Constants.NOTIFI_BOOK, false)
                                .putExtra(Constants.NOTIFI_SHARE, true).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        )
                    }
                    // Booked ride: same extras as the booked-car case, but the target is
                    // RideDetailsActivity.
                    Constants.NOTIFI_BOOK_RIDE -> {
                        startActivity(
                            Intent(activity, RideDetailsActivity::class.java)
                                .putExtra(
                                    Constants.NOTIFI_ID, it.getString(Constants.NOTIFI_ID)
                                        .toString()
                                )
                                .putExtra(Constants.NOTIFI_BOOK, false).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        )
                    }
                    // Shared ride: RideDetailsActivity with NOTIFI_BOOK false and NOTIFI_SHARE
                    // true.
                    Constants.NOTIFI_SHARE_RIDE -> {
                        startActivity(
                            Intent(activity, RideDetailsActivity::class.java)
                                .putExtra(
                                    Constants.NOTIFI_ID, it.getString(Constants.NOTIFI_ID)
                                        .toString()
                                )
                                .putExtra(Constants.NOTIFI_BOOK, false)
                                .putExtra(Constants.NOTIFI_SHARE, true).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        )
                    }

                }


        }

        return fragmentView
    }

    /*Perform API hitting for my rides data*/
    private fun onAPIhit() {
        // The four requests are independent and their callbacks may arrive in any order. Every
        // callback hides the progress bar, so it is hidden by whichever response comes back first.
        userPresenter.listOfferCar()
        userPresenter.listBookCar()
        userPresenter.listOfferRide()
        userPresenter.listBookRide()

        // The bar stays visible until a list callback or onError sets it to GONE.
        fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility = View.VISIBLE
    }

    /*Initialize our user presenter*/
    private fun setUserPresenter() {
        // user presenter intialization
        userPresenter = UserPresenter(activity!!)
        // The presenter was given the host activity on the line above. activity!! needs the
        // fragment attached at this point or it throws. The anonymous IUserView overrides only the
        // callbacks this screen reacts to.
        userPresenter.setView(object : IUserView() {
            /*The progress bar in the layout is used instead of a loading dialog*/
            override fun enableLoadingBar(enable: Boolean) {
            }

            // Token expiry is passed on unchanged to the fragment's own handler.
            override fun onTokenExpired() {
                this@CurrentFragment.onTokenExpired()
            }

            // On any failure the fragment shows the reason through its own handler and stops both
            // loading indicators. The sections keep whatever rows they last drew.
            override fun onError(reason: String) {

                this@CurrentFragment.onError(reason)
                fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility =
                    View.GONE
                // The indicator is switched off only when a pull-to-refresh is in progress. A load
                // started by onAPIhit never turns it on.
                if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing)
                    fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                        false
            }

            /*Handles the response from the user presenter for offer car list */
            override fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) {
                // The super call keeps whatever the IUserView base does with the list before this
                // screen redraws. The message argument is not used here.
                super.onOfferCarList(list, message)
                /*Update UI*/
                setOfferCar(list)
                fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility =
                    View.GONE
                if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing)
                    fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                        false
            }

            /*Handles the response from the user presenter for book car list */
            override fun onBookCarList(list: ArrayList<OfferCarModel>) {
                // Booked cars arrive as OfferCarModel too, so the same model type serves both car
                // sections.
                super.onBookCarList(list)
                /*Update UI*/
                setBookCar(list)

                // The order of the two resets does not matter; both just end the loading state for
                // this response.
                if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing)
                    fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                        false
                fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility =
                    View.GONE
            }

            /*Handles the response from the user presenter for offer rides list */
            override fun onOfferRideList(list: ArrayList<OfferRideModel>) {
                // Redraws the offered-rides section from the new list.
                super.onOfferRideList(list)
                /*Update UI*/
                setOfferRide(list)
                if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing)
                    fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                        false
                fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility =
                    View.GONE
            }

            /*Handles the response from the user presenter for book ride list */
            override fun onBookRideList(list: ArrayList<BookRideModel>) {
                // Redraws the booked-rides section; the loading state is cleared the same way as
                // in the other callbacks.
                super.onBookRideList(list)
                /*Update UI*/
                setBookRide(list)
                if (fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing)
                    fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing =
                        false
                fragmentView.findViewById<ProgressBar>(R.id.mProgress).visibility =
                    View.GONE

            }
        })
    }

    /*Intialize onClick and OnRefresh*/
    private fun onClick() {

        // Each view-all link opens ListItemActivity with a screen title and a type constant for
        // that section. The links are visible only when their section has more than two items, as
        // set in the section builders.
        fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferCarViewAll)
            .setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        ListItemActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_offer_cars))
                        .putExtra(Constants.NOTIFI_TYPE, Constants.OFFER_CAR)
                )
            }

        // Same as above, for booked cars with Constants.BOOK_CAR.
        fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookCarViewAll)
            .setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        ListItemActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_book_cars))
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOK_CAR)
                )
            }



        // Offered rides use Constants.OFFER_RIDE.
        fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferViewAll)
            .setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        ListItemActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_offer_rides))
                        .putExtra(Constants.NOTIFI_TYPE, Constants.OFFER_RIDE)
                )
            }

        // Booked rides use Constants.BOOK_RIDE.
        fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookViewAll)
            .setOnClickListener {
                startActivity(
                    Intent(
                        activity,
                        ListItemActivity::class.java
                    )
                        .putExtra(Constants.NOTIFI_TITLE, getString(R.string.my_book_rides))
                        .putExtra(Constants.NOTIFI_TYPE, Constants.BOOK_RIDE)
                )
            }
        // Pull-to-refresh re-sends all four requests without showing the progress bar. The refresh
        // indicator is cleared by the first callback or error that arrives.
        fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh)
            .setOnRefreshListener {
                userPresenter.listOfferCar()
                userPresenter.listBookCar()
                userPresenter.listOfferRide()
                userPresenter.listBookRide()
            }
    }

    /*Method to update offer cars UI*/
    private fun setOfferCar(list: MutableList<OfferCarModel>) {
        // Clearing first makes each response replace the rows rather than add to them, which
        // matters because refresh and EventBus reloads call the builders again.
        fragmentView.findViewById<LinearLayout>(R.id.mOfferCar).removeAllViews()
        // With more than two items the header uses the plural string and view-all is shown. For
        // example, 3 items give two rows plus the link, while 2 items give the singular header and
        // no link. An empty list gives the singular header and no rows.
        if (list.size > 2) {
            // getContext()?. gives null text when detached instead of throwing.
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferCarHeader).text =
                getContext()?.getString(R.string.my_offer_cars)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferCarViewAll).visibility =
                View.VISIBLE
        } else {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferCarHeader).text =
                getContext()?.getString(R.string.my_offer_car)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferCarViewAll).visibility =
                View.GONE
        }
        // Only indices 0 and 1 are inflated. A list of 5 gets rows for items 0 and 1, and the rest
        // are reachable through view-all.
        list.forEachIndexed { index, offerModel ->
            if (index < 2) {
                // With a null parent the row's root layout attributes from the XML are not
                // applied, so the row takes the LinearLayout's default params when it is added.
                val mView = inflater.inflate(R.layout.item_offer_car, null)
                // setPadding takes pixels, so the gap is 4 px on every screen density.
                mView.setPadding(0, 4, 0, 0)
                fragmentView.findViewById<LinearLayout>(R.id.mOfferCar).addView(mView)

                // Each field is written only when non-null. A null field leaves the text the item
                // layout defines.
                if (offerModel.time != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mDate).text =
                        offerModel.time


                if (offerModel.city != null)
                    // capitalize upper-cases only the first character, so "berlin" becomes
                    // "Berlin" and the rest is left as received.
                    mView.findViewById<TextViewRobotoRegular>(R.id.mLocation).text =
                        (offerModel.city as String).capitalize()


                if (offerModel.name != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mCarName).text =
                        offerModel.name.toString().capitalize()

                // "%s" prints the body type in its string form.
                if (offerModel.body_type != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mSeats).text =
                        String.format(
                            "%s",
                            offerModel.body_type
                        )

                // Only the mTopLay area is clickable on this row. It opens car details with the
                // model id and NOTIFI_BOOK false.
                mView.findViewById<LinearLayout>(R.id.mTopLay).setOnClickListener {
                    startActivity(
                        Intent(activity, CarDetailsActivity::class.java)
                            .putExtra(Constants.NOTIFI_ID, offerModel.id.toString())
                            .putExtra(Constants.NOTIFI_BOOK, false).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    )

                }
            }

        }
    }

    /*Method to update book car UI*/
    private fun setBookCar(list: MutableList<OfferCarModel>) {
        // Same replace-not-append rule as the offered-car section.
        fragmentView.findViewById<LinearLayout>(R.id.mBookCar).removeAllViews()
        // The same rule as the offered-car section: more than two items gives the plural header
        // and shows view-all.
        if (list.size > 2) {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookCarHeader).text =
                getContext()?.getString(R.string.my_book_cars)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookCarViewAll).visibility =
                View.VISIBLE
        } else {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookCarHeader).text =
                getContext()?.getString(R.string.my_book_car)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookCarViewAll).visibility =
                View.GONE
        }


        // Same two-row limit as the offered-car section.
        list.forEachIndexed { index, offerModel ->
            if (index < 2) {
                val mView = inflater.inflate(R.layout.item_book_car, null)
                mView.setPadding(0, 4, 0, 0)
                fragmentView.findViewById<LinearLayout>(R.id.mBookCar).addView(mView)


                // Start and end are shown exactly as received, with no date parsing or
                // reformatting.
                if (offerModel.start_at != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mFromDate).text =
                        offerModel.start_at

                if (offerModel.end_at != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mToDate).text =
                        offerModel.end_at

                // The owner name is capitalized the same way as the city and car name.
                if (offerModel.ownerName != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mUsername).text =
                        offerModel.ownerName.toString().capitalize()

                if (offerModel.city != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mBookLocation).text =
                        offerModel.city.toString().capitalize()


                if (offerModel.name != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mBookCarName).text =
                        offerModel.name.toString().capitalize()
                //If status of book car show text

                if (offerModel.status != null && isAdded) {
                    // isAdded guards getString, which throws when the fragment is not attached.
                    // Pending shows yellow, reject and cancel show red, and approved, booked,
                    // completed and running show green. A status matching none of the seven
                    // constants keeps the layout's default text and background.
                    when {
                        offerModel.status == Constants.BOOKED_CAR_STATUS_PENDING -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_pending)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_yellow)
                        }

                        offerModel.status == Constants.BOOKED_CAR_STATUS_APPROVED -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_approved)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        offerModel.status == Constants.BOOKED_CAR_STATUS_REJECT -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_reject)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                        }
                        offerModel.status == Constants.BOOKED_CAR_STATUS_CANCEL -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_cancel)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                        }

                        offerModel.status == Constants.BOOKED_CAR_STATUS_BOOKED -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_booked)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        offerModel.status == Constants.BOOKED_CAR_STATUS_COMPLETED -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_completed)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        offerModel.status == Constants.BOOKED_CAR_STATUS_RUNNING -> {
                            mView.findViewById<TextView>(R.id.mStatus).text =
                                getString(R.string.status_running)
                            mView.findViewById<TextView>(R.id.mStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                    }
                }
                //If car owner profile pic show profile pic

                if (offerModel.ownerProfile != null && isAdded) {
                    // Glide ties the load to the activity's lifecycle. centerCrop fills the
                    // circle, override(100) asks for a 100 by 100 pixel image, and the dummy
                    // drawable is shown if loading fails.
                    Glide.with(activity!!)
                        .load(offerModel.ownerProfile).apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(100)
                        )
                        .into(mView.findViewById<CircleImageView>(R.id.mProfileIcon))
                }

                // The flag is set on the list's own model objects, and only for the first two,
                // since it sits inside the index check.
                offerModel.isBooked = true

                // Here the whole row is clickable. NOTIFI_BOOK is true, whereas offered-car rows
                // send false.
                mView.setOnClickListener {
                    startActivity(
                        Intent(activity, CarDetailsActivity::class.java)
                            .putExtra(Constants.NOTIFI_ID, offerModel.id.toString())
                            .putExtra(Constants.NOTIFI_BOOK, true).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )

                    )

                }
            }

        }
    }

    /*Method to update offer Rides UI*/
    private fun setOfferRide(list: MutableList<OfferRideModel>) {
        // The offered-rides rebuild starts from an empty container, like the other sections.
        fragmentView.findViewById<LinearLayout>(R.id.mOfferRide).removeAllViews()
        // The header and view-all switch at more than two items, the same rule as the other
        // sections.
        if (list.size > 2) {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferHeader).text =
                getContext()?.getString(R.string.my_offer_rides)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferViewAll).visibility =
                View.VISIBLE
        } else {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferHeader).text =
                getContext()?.getString(R.string.my_offer_ride)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mOfferViewAll).visibility =
                View.GONE
        }
        // Only the first two offered rides get a row.
        list.forEachIndexed { index, offerModel ->
            if (index < 2) {
                val mView = inflater.inflate(R.layout.item_offer_ride, null)
                mView.setPadding(0, 4, 0, 0)
                fragmentView.findViewById<LinearLayout>(R.id.mOfferRide).addView(mView)




                // Only the first entry of ride_data supplies the date. An empty ride_data leaves
                // the date and time fields at their layout defaults.
                if (offerModel.ride_data.size > 0)
                    // The API string is parsed once with APIDateTimeFormatY, then formatted twice,
                    // into a display date and a display time. A ParseException is caught, so a
                    // malformed date leaves those fields unchanged and the row is still built.
                    try {
                        val date =
                            Constants.APIDateTimeFormatY.parse(offerModel.ride_data[0].start_date)

                        mView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferRideDate).text =
                            Constants.showDateFormat.format(date)
                        mView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferCarTime).text =
                            Constants.showTimeFormat.format(date)
                        // Writes the parsed Date to standard output.
                        println(date)
                    } catch (e: ParseException) {
                        // Stack trace goes to standard error; the row keeps being filled after
                        // this.
                        e.printStackTrace()
                    }





                // A seats value of 3 is shown as "3 Seats".
                if (offerModel.seats != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mOfferRideSeats).text =
                        String.format("%s Seats", offerModel.seats.toString())


                // Both cities must be present. "paris" and "lyon" become "Paris - Lyon".
                if (offerModel.source_city != null && offerModel.destination_city != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mBookOfferRideLocation).text =
                        String.format(
                            "%s - %s",
                            offerModel.source_city.toString().capitalize(),
                            offerModel.destination_city.toString().capitalize()
                        )



                // Opens ride details keyed by ride_id with no NOTIFI_BOOK extra, unlike booked
                // rides, which send their id with NOTIFI_BOOK true.
                mView.setOnClickListener {
                    startActivity(
                        Intent(activity, RideDetailsActivity::class.java)
                            .putExtra(Constants.NOTIFI_ID, offerModel.ride_id)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )

                }


            }
        }
    }

    /*Method to update book Rides UI*/
    private fun setBookRide(list: MutableList<BookRideModel>) {
        // Cleared before rebuilding, as in the other sections.
        fragmentView.findViewById<LinearLayout>(R.id.mBookRide).removeAllViews()
        // More than two items gives the plural header and shows view-all, as in the other
        // sections.
        if (list.size > 2) {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookHeader).text =
                getContext()?.getString(R.string.my_book_rides)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookViewAll).visibility =
                View.VISIBLE
        } else {
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookHeader).text =
                getContext()?.getString(R.string.my_book_ride)
            fragmentView.findViewById<TextViewRobotoRegular>(R.id.mBookViewAll).visibility =
                View.GONE
        }
        // Only the first two bookings are drawn.
        list.forEachIndexed { index, bookModel ->
            if (index < 2) {
                val mView = inflater.inflate(R.layout.item_book_ride, null)
                mView.setPadding(0, 4, 0, 0)
                fragmentView.findViewById<LinearLayout>(R.id.mBookRide).addView(mView)



                // Unlike offered rides, the date comes straight from the booking's own start_date,
                // with the same parse-and-format steps and the same handling of a ParseException.
                if (bookModel.start_date != null) {
                    try {
                        val date =
                            Constants.APIDateTimeFormatY.parse(bookModel.start_date)
                        mView.findViewById<TextViewRobotoRegular>(R.id.mBookDate).text =
                            Constants.showDateFormat.format(date)
                        mView.findViewById<TextViewRobotoRegular>(R.id.mBookRideTime).text =
                            Constants.showTimeFormat.format(date)
                        println(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }

                // Both cities are needed. The route is shown as "Source - Destination", with each
                // name capitalized.
                if (bookModel.source_city != null && bookModel.destination_city != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mBookLocationCity).text =
                        String.format(
                            "%s - %s",
                            bookModel.source_city.toString().capitalize(),
                            bookModel.destination_city.toString().capitalize()
                        )

                //If status of book ride show text

                if (bookModel.status != null && isAdded) {
                    // Ride bookings are matched against the same BOOKED_CAR_STATUS constants, with
                    // the same labels and colors as booked cars. isAdded again protects getString.
                    when {
                        bookModel.status == Constants.BOOKED_CAR_STATUS_PENDING -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_pending)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_yellow)
                        }

                        bookModel.status == Constants.BOOKED_CAR_STATUS_APPROVED -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_approved)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        bookModel.status == Constants.BOOKED_CAR_STATUS_REJECT -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_reject)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                        }
                        bookModel.status == Constants.BOOKED_CAR_STATUS_CANCEL -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_cancel)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_red)
                        }

                        bookModel.status == Constants.BOOKED_CAR_STATUS_BOOKED -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_booked)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        bookModel.status == Constants.BOOKED_CAR_STATUS_COMPLETED -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_completed)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                        bookModel.status == Constants.BOOKED_CAR_STATUS_RUNNING -> {
                            mView.findViewById<TextView>(R.id.mBookRideStatus).text =
                                getString(R.string.status_running)
                            mView.findViewById<TextView>(R.id.mBookRideStatus)
                                .setBackgroundResource(R.drawable.rounded_corner_fill_button_green)
                        }

                    }
                }
                //If ride owner profile pic show profile pic

                if (bookModel.owner?.profile_pic != null && isAdded) {
                    // Same Glide options as the booked-car rows: circle crop, 100 px size, and the
                    // dummy image on error.
                    Glide.with(activity!!)
                        .load(bookModel.owner?.profile_pic).apply(
                            RequestOptions()
                                .centerCrop()
                                .error(R.drawable.dummy)
                                .override(100)
                        )
                        .into(mView.findViewById<CircleImageView>(R.id.mBookRideProfileIcon))
                }

                // Shown only when both name parts exist, as "first last" separated by a single
                // space.
                if (bookModel.owner?.first_name != null && bookModel.owner?.last_name != null)
                    mView.findViewById<TextViewRobotoRegular>(R.id.mBookRideUsername).text =
                        String.format(
                            "%s %s",
                            bookModel.owner?.first_name,
                            bookModel.owner?.last_name
                        )




                // As with booked cars, the flag is set only on the two models that get a row.
                bookModel.isBooked = true

                // Opens ride details with the booking id and NOTIFI_BOOK true.
                mView.setOnClickListener {
                    startActivity(
                        Intent(activity, RideDetailsActivity::class.java)
                            .putExtra(Constants.NOTIFI_ID, bookModel.id)
                            .putExtra(Constants.NOTIFI_BOOK, true).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    )

                }

            }
        }
    }


    /**
     * onStart runs each time the fragment becomes visible again. The isRegistered check prevents a
     * second registration, which EventBus rejects with an exception.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Unregistering happens in onDestroy rather than onStop, so events are still delivered while
     * the fragment is stopped.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /*Notification On Cancel Car Booking Refresh Booked Cars*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(value: String) {

        // The handler runs on the main thread (ThreadMode.MAIN). Only this cancel constant
        // triggers work, and any other string posted to the bus is ignored. Only the booked-car
        // list is refetched, with no progress bar shown, and its callback rebuilds just that
        // section.
        if (value == Constants.NOTIFI_BOOK_CAR_CANCEL) {
            userPresenter.listBookCar()
        }

    }
}
