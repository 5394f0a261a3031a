/*
 * Binds a list of ride dates to rows that show the date, a seat count and, once a date is checked,
 * a plus/minus seat picker. Each row writes its check state and chosen seat count back onto its
 * RideDataModel, and every bind rebuilds the row from those fields. setValue is the shared handler
 * for both seat buttons: it reads the current count from the row's text, limits it against
 * available_seats and retints the buttons. mIsOwner makes the rows read-only.
 */
package com.alnobex.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.models.RideDataModel
import com.alnobex.utility.Constants

import java.text.ParseException
import java.util.ArrayList

import kotlinx.android.synthetic.main.item_weekly_book.view.*

class BookDateAdapter(private val context: Context) : RecyclerView.Adapter<BookDateAdapter.ViewHolder>() {

    // Indexed directly by onBindViewHolder, and its items are changed in place by the row
    // listeners.
    var list = ArrayList<RideDataModel>()
    // Read only during binding, so changing it affects only rows bound afterwards.
    var mIsOwner: Boolean = false

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_weekly_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val rideDataModel = list[i]
        // available_seats takes precedence over seat; if both are null, the label keeps whatever
        // text the view already had.
        if (rideDataModel.available_seats != null) {
            viewHolder.itemView.mAvailableSeats.text = String.format(
                    "%s %s", rideDataModel.available_seats
                    , context.getString(R.string.seats))
        } else if (rideDataModel.seat != null) {
            viewHolder.itemView.mAvailableSeats.text = String.format(
                    "%s %s", rideDataModel.seat
                    , context.getString(R.string.seats))
        }

        if (rideDataModel.start_date != null) {
            try {
                // The date is parsed with one format and shown in another; if parsing fails, the
                // checkbox text stays as it was.
                val date = Constants.APIDateTimeFormatY.parse(rideDataModel.start_date.toString())
                if (date != null) {
                    viewHolder.itemView.mDateCheck.text = Constants.APIDateFormat.format(date)
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // Both buttons go through setValue: opt 0 lowers the count and any other value raises it.
        viewHolder.itemView.mSeatMin.setOnClickListener {
            setValue(0, viewHolder, rideDataModel)
        }

        viewHolder.itemView.mSeatAdd.setOnClickListener {
            setValue(1, viewHolder, rideDataModel)
        }

        if (rideDataModel.available_seats == "1") {
            viewHolder.itemView.mSeatAdd.setColorFilter(ContextCompat.getColor(context, R.color.grey),
                    PorterDuff.Mode.SRC_IN)
        } else {
            viewHolder.itemView.mSeatAdd.clearColorFilter()
        }
        // The old listener is removed first, so restoring a recycled row's checked state cannot
        // fire the previous item's listener and change that item's model.
        viewHolder.itemView.mDateCheck.setOnCheckedChangeListener(null)
        viewHolder.itemView.mDateCheck.isChecked = rideDataModel.isCheck
        // Owners only view dates, so they never get the seat picker.
        val isBooking = rideDataModel.isCheck && !mIsOwner
        viewHolder.itemView.mAvailableSeats.visibility = if (isBooking) View.GONE else View.VISIBLE
        viewHolder.itemView.mBookLay.visibility = if (isBooking) View.VISIBLE else View.GONE
        viewHolder.itemView.mSeats.text = rideDataModel.isSeats.toString()
        if (mIsOwner) { //hide checkbox
            viewHolder.itemView.mDateCheck.buttonDrawable = ColorDrawable(Color.TRANSPARENT)
            viewHolder.itemView.mDateCheck.isClickable = false
        } else { // show checkbox
            viewHolder.itemView.mDateCheck.setOnCheckedChangeListener { _, b ->
                //avoid checking if seats is zero
                if ((rideDataModel.available_seats.toString().toIntOrNull() ?: 0) < 1) {
                    viewHolder.itemView.mDateCheck.isChecked = false
                    return@setOnCheckedChangeListener
                }

                //set selected value flag
                rideDataModel.isCheck = b

                if (b) {
                    viewHolder.itemView.mAvailableSeats.visibility = View.GONE
                    viewHolder.itemView.mBookLay.visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.mAvailableSeats.visibility = View.VISIBLE
                    viewHolder.itemView.mBookLay.visibility = View.GONE
                }
            }

        }

        //if single data set from pos 0
        if (list.size == 1 && rideDataModel.available_seats != "0") {
            // A lone date is preselected. For a non-owner, setting isChecked here runs the
            // listener attached above, which shows the picker.
            rideDataModel.isCheck = true
            viewHolder.itemView.mDateCheck.isChecked = true
        }
    }


    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)

    // For example, with available_seats 5, minus turns 3 into 2 but leaves 1 unchanged, and plus
    // turns 4 into 5, while at 5 it only shows the maximum in a toast.
    private fun setValue(opt: Int, viewHolder: ViewHolder, rideDataModel: RideDataModel) {
        val txtSeat = viewHolder.itemView.mSeats
        val seat = txtSeat.text.toString().toInt()

        val available_seat = rideDataModel.available_seats.toString().toInt()

        if (opt == 0) {
            if (seat >= 2 && seat <= available_seat) {
                val seats = seat - 1
                rideDataModel.isSeats = seats
                viewHolder.itemView.mSeats.text = rideDataModel.isSeats.toString()
            }
        } else {
            if (seat < 0 || seat >= available_seat) {
                Toast.makeText(context, String.format("%s %s"
                        , context.getString(R.string.max_seat_value), available_seat), Toast.LENGTH_SHORT)
                        .show()
            } else {
                rideDataModel.isSeats = seat + 1
                viewHolder.itemView.mSeats.text = rideDataModel.isSeats.toString()
            }
        }

        /**
         * The values are compared as strings. Plus is greyed when the count reaches availability,
         * and minus is greyed when the count is 1.
         */
        if (rideDataModel.isSeats.toString() == rideDataModel.available_seats.toString()) {
            viewHolder.itemView.mSeatAdd.setColorFilter(ContextCompat.getColor(context, R.color.grey),
                    PorterDuff.Mode.SRC_IN)
        } else {
            viewHolder.itemView.mSeatAdd.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN)
        }

        if (rideDataModel.isSeats.toString() == "1") {
            viewHolder.itemView.mSeatMin.setColorFilter(ContextCompat.getColor(context, R.color.grey),
                    PorterDuff.Mode.SRC_IN)
        } else {
            viewHolder.itemView.mSeatMin.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN)
        }
    }
}
