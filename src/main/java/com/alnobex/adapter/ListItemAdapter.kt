/*
 * A RecyclerView adapter that shows one of six lists, chosen by the mType string, which also picks
 * the row layout and holder class. getItemCount counts only the selected list plus one row, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder all decide from mType rather than from
 * the row position. Binding is passed on to a Controller class matching the holder, which gets the
 * adapter itself and so reaches its lists, flags and listener. Set mType and fill the matching
 * list before the RecyclerView lays out, and call clearAllList to empty every list at once.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.models.BookRideModel
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.PageDetailModel
import com.alnobex.utility.Constants

import java.text.DecimalFormat
import java.util.ArrayList

class ListItemAdapter(
    var context: Context,
    val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isHistory = false
    var mPageDetails: PageDetailModel? = null
    /**
     * Null or any value not matched in the when blocks falls back to the offer-car list and layout
     * everywhere.
     */
    var mType: String? = null
    var mOfferCarList: ArrayList<OfferCarModel> = ArrayList()
    var mBookCarList: ArrayList<OfferCarModel> = ArrayList()
    var mOfferRideList: ArrayList<OfferRideModel> = ArrayList()
    var mBookRideList: ArrayList<BookRideModel> = ArrayList()
    var mSearchCarList: ArrayList<OfferCarModel> = ArrayList()
    var mSearchRideList: ArrayList<OfferRideModel> = ArrayList()
    /**
     * Formats numbers with at most two fraction digits: 2.5 stays "2.5", and 3.456 gives "3.46".
     */
    val decimalFormat: DecimalFormat = DecimalFormat("##.##")


    override fun getItemCount(): Int {
        // one extra row after the items of the current list
        return when (mType) {
            Constants.OFFER_CAR -> mOfferCarList.size
            Constants.BOOK_CAR -> mBookCarList.size
            Constants.OFFER_RIDE -> mOfferRideList.size
            Constants.BOOK_RIDE -> mBookRideList.size
            Constants.SEARCH_CAR -> mSearchCarList.size
            Constants.SEARCH_RIDE -> mSearchRideList.size
            else -> {
                // Unknown mType counts the offer-car list, matching the offer-car holder built for
                // the same case below.
                mOfferCarList.size
            }
        } + 1
    }

    /**
     * Position is ignored, so every row shares one type. For example, mType BOOK_RIDE with 3 rides
     * gives 4 rows, all of type 3.
     */
    override fun getItemViewType(position: Int): Int {
        return when (mType) {
            Constants.OFFER_CAR -> 0
            Constants.BOOK_CAR -> 1
            Constants.OFFER_RIDE -> 2
            Constants.BOOK_RIDE -> 3
            Constants.SEARCH_CAR -> 4
            Constants.SEARCH_RIDE -> 5
            else -> 0
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The holder class is picked from mType, not viewType, so every row, the extra one
        // included, gets the same layout. The view type follows mType, so holders made before
        // an mType change are not recycled under the new type.
        when (mType) {
            Constants.OFFER_CAR -> {
                val offerCarView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_offer_car, null)
                return OfferCarViewHolder(offerCarView)
            }
            Constants.BOOK_CAR -> {
                val offerCarView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_book_car, null)
                return BookCarViewHolder(offerCarView)
            }
            Constants.OFFER_RIDE -> {
                val offerRideView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_offer_ride, null)
                return OfferRideViewHolder(offerRideView)
            }
            Constants.BOOK_RIDE -> {
                val offerRideView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_book_ride, null)
                return BookRideViewHolder(offerRideView)
            }
            Constants.SEARCH_CAR -> {
                val searchCarView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_borrow_car, null)
                return SearchCarViewHolder(searchCarView)
            }
            Constants.SEARCH_RIDE -> {
                val searchRideView: View = LayoutInflater.from(context).inflate(
                    R.layout.item_borrow_ride, null
                )
                return SearchRideViewHolder(searchRideView)
            }
            else -> {
                val offerCarView: View =
                    LayoutInflater.from(context).inflate(R.layout.item_offer_car, null)
                return OfferCarViewHolder(offerCarView)
            }
        }
    }

    /**
     * Each holder class extends ViewHolder directly, so only one of these checks matches. The row
     * position is not handed to the controllers; they get only the adapter and the holder.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is SearchCarViewHolder) {
            ControllerSearchCar(this, viewHolder).show()
        }
        if (viewHolder is SearchRideViewHolder) {
            ControllerSearchRide(this, viewHolder).show()
        }
        if (viewHolder is OfferCarViewHolder) {
            ControllerOfferCar(this, viewHolder).show()
        }
        if (viewHolder is BookCarViewHolder) {
            ControllerBookCar(this, viewHolder).show()
        }

        if (viewHolder is OfferRideViewHolder) {
            ControllerOfferRide(this, viewHolder).show()
        }

        if (viewHolder is BookRideViewHolder) {
            ControllerBookRide(this, viewHolder).show()
        }
    }

    /**
     * Callback with a single URL-taking method, stored in the listener constructor property where
     * the controllers can reach it through the adapter.
     */
    interface Listener {
        fun onMoreData(url: String)
    }


    /**
     * Empties the contents of all six lists but keeps the same list objects, and sends no change
     * notification to the RecyclerView.
     */
    fun clearAllList() {
        mOfferCarList.clear()
        mBookCarList.clear()
        mOfferRideList.clear()
        mBookRideList.clear()
        mSearchCarList.clear()
        mSearchRideList.clear()
    }

    /**
     * Plain wrappers with no fields; only their class identity matters, because onBindViewHolder
     * uses it to pick the controller.
     */
    class SearchCarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class SearchRideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class OfferCarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class BookCarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class OfferRideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class BookRideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
