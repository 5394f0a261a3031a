/*
 * Shows one of several server-backed lists in a RecyclerView: offered cars, booked cars, offered
 * rides, booked rides, or their history variants, picked by a type string in the launching intent.
 * onCreate connects a UserPresenter to an IUserView whose callbacks fill a ListItemAdapter, then
 * installs that adapter. Only after that does it call getData, because getData casts the adapter
 * and writes its mType. Each list callback replaces the adapter's contents and stops the swipe
 * spinner, which onClick turns on for the first load. Paging requests come back from the adapter
 * through onMoreData, and a swipe clears the lists and reruns getData.
 */
package com.alnobex.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.adapter.ListItemAdapter
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.views.IUserView
import kotlinx.android.synthetic.main.activity_my_offer_car_list.*

class ListItemActivity : BaseActivity() {

    // Created in onCreate before anything uses it; both getData and the paging listener send their
    // requests through it.
    private lateinit var userPresenter: UserPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_offer_car_list)
        userPresenter = UserPresenter(this@ListItemActivity)
        // Every list callback below follows the same steps: hide the loading bar, stop the swipe
        // spinner if it is showing, replace the adapter's list for that type, redraw, and scroll
        // to the top when there is anything to show.
        userPresenter.setView(object : IUserView() {
            override fun onTokenExpired() {
                this@ListItemActivity.onTokenExpired()
            }

            override fun onError(reason: String) {
                this@ListItemActivity.onError(reason)
            }

            override fun onPageDetails(model: PageDetailModel) {
                super.onPageDetails(model)

                // Stores the page details on the adapter without asking it to redraw.
                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).mPageDetails = model
                }

            }

            override fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) {
                super.onOfferCarList(list, message)
                this@ListItemActivity.enableLoadingBar(false)
                // The spinner is turned on by onClick for the first load and by the swipe gesture
                // on refresh, so clearing it here ends either one.
                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }

                // clearAllList runs first, so a response replaces every list the adapter holds
                // instead of appending to it; for example, a response carrying 5 offers leaves
                // mOfferCarList with exactly those 5 entries whatever it held before.
                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                    (mRecyclerView.adapter as ListItemAdapter).mOfferCarList.addAll(list)
                    (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()
                    // The scroll back to the top is skipped when the response was empty.
                    if ((mRecyclerView.adapter as ListItemAdapter).mOfferCarList.size > 0) {
                        mRecyclerView.smoothScrollToPosition(0)
                    }
                }
            }

            // Same replace, redraw and scroll steps as onOfferCarList, but writing into
            // mBookCarList.
            override fun onBookCarList(list: ArrayList<OfferCarModel>) {
                super.onBookCarList(list)
                this@ListItemActivity.enableLoadingBar(false)
                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }

                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                    (mRecyclerView.adapter as ListItemAdapter).mBookCarList.addAll(list)
                    (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()

                    if ((mRecyclerView.adapter as ListItemAdapter).mBookCarList.size > 0) {

                        mRecyclerView.smoothScrollToPosition(0)
                    }
                }
            }

            // Same steps again, writing into mOfferRideList.
            override fun onOfferRideList(list: ArrayList<OfferRideModel>) {
                super.onOfferRideList(list)
                this@ListItemActivity.enableLoadingBar(false)
                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }

                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                    (mRecyclerView.adapter as ListItemAdapter).mOfferRideList.addAll(list)
                    (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()

                    if ((mRecyclerView.adapter as ListItemAdapter).mOfferRideList.size > 0) {

                        mRecyclerView.smoothScrollToPosition(0)
                    }
                }
            }

            // Same steps again, writing into mBookRideList.
            override fun onBookRideList(list: ArrayList<BookRideModel>) {
                super.onBookRideList(list)
                this@ListItemActivity.enableLoadingBar(false)
                if (mRefresh.isRefreshing) {
                    mRefresh.isRefreshing = false
                }

                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                    (mRecyclerView.adapter as ListItemAdapter).mBookRideList.addAll(list)
                    (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()

                    if ((mRecyclerView.adapter as ListItemAdapter).mBookRideList.size > 0) {

                        mRecyclerView.smoothScrollToPosition(0)
                    }
                }
            }

            // Left empty, so loading-bar calls made on this view object do nothing; the activity's
            // own enableLoadingBar is called directly from the callbacks above and from
            // onMoreData.
            override fun enableLoadingBar(enable: Boolean) {}
        })

        mRecyclerView.layoutManager = LinearLayoutManager(this@ListItemActivity)
        // The adapter reports a URL when it wants another page; the listener turns the loading bar
        // on and asks the presenter to load that URL.
        mRecyclerView.adapter = ListItemAdapter(this@ListItemActivity, object : ListItemAdapter.Listener {
            override fun onMoreData(mUrl: String) {
                enableLoadingBar(true)
                mRecyclerView.adapter.let {
                    // mType decides which new, empty model is passed along with the URL. History
                    // lists fall into the base branches because getData rewrites mType to the base
                    // type. Any other mType sends no request.
                    when ((mRecyclerView.adapter as ListItemAdapter).mType) {
                        Constants.OFFER_CAR -> {
                            userPresenter.getMoreData(mUrl, OfferCarModel())
                        }
                        Constants.BOOK_CAR -> {
                            userPresenter.getMoreData(mUrl, BookCarModel())
                        }
                        Constants.OFFER_RIDE -> {
                            userPresenter.getMoreData(mUrl, OfferRideModel())
                        }
                        Constants.BOOK_RIDE -> {
                            userPresenter.getMoreData(mUrl, BookRideModel())
                        }
                    }
                }
            }
        })
        // getData must come after the adapter assignment above, since it reads and writes the
        // adapter's fields; onClick then sets up the refresh and back controls.
        getData()
        onClick()
    }

    // Reads the title and list type from the intent, records the type on the adapter and requests
    // the first list. It is also the refresh path, so each swipe re-reads the same intent extras
    // and repeats the same request.
    private fun getData() {
        if (intent.hasExtra(Constants.NOTIFI_TITLE)) {
            mTitle.text = intent.getStringExtra(Constants.NOTIFI_TITLE)
        }
        if (intent.hasExtra(Constants.NOTIFI_TYPE)) {
            val mType = intent.getStringExtra(Constants.NOTIFI_TYPE)
            mRecyclerView.adapter.let {
                (mRecyclerView.adapter as ListItemAdapter).mType = mType

                // A type string not matched here is still stored as the adapter's mType, but no
                // request is started.
                when (mType) {
                    Constants.OFFER_CAR -> userPresenter.listOfferCar()
                    Constants.BOOK_CAR -> userPresenter.listBookCar()
                    Constants.OFFER_RIDE -> userPresenter.listOfferRide()
                    Constants.BOOK_RIDE -> userPresenter.listBookRide()

                    // History lists are shown with the base type and a history flag
                    Constants.OFFER_CAR_HISTOTY -> {
                        (mRecyclerView.adapter as ListItemAdapter).mType = Constants.OFFER_CAR
                        (mRecyclerView.adapter as ListItemAdapter).isHistory = true
                        userPresenter.listOfferCarHistory()
                    }

                    Constants.BOOK_CAR_HISTOTY -> {
                        (mRecyclerView.adapter as ListItemAdapter).mType = Constants.BOOK_CAR
                        (mRecyclerView.adapter as ListItemAdapter).isHistory = true
                        userPresenter.listBookCarHistory()
                    }

                    Constants.OFFER_RIDE_HISTOTY -> {
                        (mRecyclerView.adapter as ListItemAdapter).mType = Constants.OFFER_RIDE
                        (mRecyclerView.adapter as ListItemAdapter).isHistory = true
                        userPresenter.listOfferRideHistory()
                    }

                    Constants.BOOK_RIDE_HISTOTY -> {
                        (mRecyclerView.adapter as ListItemAdapter).mType = Constants.BOOK_RIDE
                        (mRecyclerView.adapter as ListItemAdapter).isHistory = true
                        userPresenter.listBookRideHistory()
                    }
                }
            }
        }
    }

    // Sets up the back button and pull-to-refresh, and shows the spinner for the load that getData
    // has just started.
    private fun onClick() {
        mRefresh.isRefreshing = true

        mBack.setOnClickListener {
            onBackPressed()
        }

        mRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Empties and redraws the list before getData asks for it again, so the old
                // entries are not shown while the new request is pending.
                mRecyclerView.adapter.let {
                    (mRecyclerView.adapter as ListItemAdapter).clearAllList()
                    (mRecyclerView.adapter as ListItemAdapter).notifyDataSetChanged()
                    getData()
                }
            }
        })
    }
}
