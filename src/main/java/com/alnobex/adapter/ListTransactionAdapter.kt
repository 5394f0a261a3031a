/*
 * Shows wallet transactions in a RecyclerView, with one extra footer row that doubles as a
 * pagination trigger. When the footer is bound and mNextPage names a further page, it shows a
 * spinner and asks the listener for more data. Each data row shows the amount with the user's
 * currency symbol, a credit or debit tag, a description and a date. The calendar and formatters
 * are shared fields reused across binds.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.models.TransactionModel
import com.alnobex.utility.MyApplication

import kotlinx.android.synthetic.main.item_wallet_transaction.view.*

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class ListTransactionAdapter(var context: Context,
                             val listener: Listener) :
        RecyclerView.Adapter<ListTransactionAdapter.ViewHolder>() {

    var list: ArrayList<TransactionModel> = ArrayList()

    /**
     * Reused by every bind, and each bind overwrites its time before formatting.
     */
    var mCalendar = Calendar.getInstance()
    /**
     * Keeps up to two fraction digits and drops trailing zeros, so 12.0 shows as "12" and 3.456 as
     * "3.46".
     */
    val decimalFormat = DecimalFormat("##.##")
    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * The footer treats both null and the literal text "null" as having no further page.
     */
    var mNextPage: String? = null
    /**
     * Read once when the adapter is built, and while it is null the amount text is never set.
     */
    var mCurrentUserCurrency: String? = MyApplication.mAppInstance.prefManager.currencySymbol

    // One extra row at the end serves as the loading footer
    override fun getItemCount(): Int {
        // With 10 transactions there are 11 rows, and position 10 is the footer.
        return list.size + 1
    }

    override fun onCreateViewHolder(p0: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallet_transaction, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Only the footer position equals list.size.
        if (list.size == position) {
            if (mNextPage == null || mNextPage == "null") {
                viewHolder.itemView.mProgress.visibility = View.GONE
                viewHolder.itemView.mDataLay.visibility = View.GONE
            } else {
                viewHolder.itemView.mProgress.visibility = View.VISIBLE
                viewHolder.itemView.mDataLay.visibility = View.GONE
                // Fires on every bind of the footer, so it can fire again if the footer is rebound
                // before the list grows.
                listener.onMoreData()
            }
        } else {
            viewHolder.itemView.mDataLay.visibility = View.VISIBLE
            viewHolder.itemView.mProgress.visibility = View.GONE
            val mModel = list[position]
            // Even positions get light grey and odd ones white, giving striped rows.
            if (position % 2 == 0) {
                viewHolder.itemView.mMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.lightGrey))
            } else {
                viewHolder.itemView.mMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            }

            if (mCurrentUserCurrency != null) {
                // With the symbol "$" and an amount of 12.50, this shows "$12.5".
                viewHolder.itemView.mAmount.text = String.format("%s%s", mCurrentUserCurrency, decimalFormat.format(mModel.amount?.toDouble()))
            }
            // Only the type "1" counts as credit, and any other value, null included, shows as
            // debit in red.
            viewHolder.itemView.mStatus.text = if (mModel.txt_type == "1") {
                "Cr"
            } else {
                "Dr"
            }
            viewHolder.itemView.mStatus.setTextColor(ContextCompat.getColor(context, if (mModel.txt_type == "1") {
                R.color.green
            } else {
                R.color.red
            }))
            viewHolder.itemView.mRefId.text = mModel.description.toString().capitalize()

            // created_at is in seconds
            mCalendar.timeInMillis = mModel.created_at.toString().toLong() * 1000
            // Formats the date as day/month/year in the device's default time zone.
            viewHolder.itemView.mDate.text = formatter.format(mCalendar.time)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface Listener {
        fun onViewDetails(id: String)
        fun onMoreData()
    }
}
