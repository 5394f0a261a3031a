/*
 * Lists addresses as pre-checked checkboxes in one of two modes, chosen at construction. In detail
 * mode, rows come from mLocationModelList and use the detail layout and holder. Otherwise, rows
 * come from mStringArrayList, which callers fill after construction. onBindViewHolder picks its
 * branch from the holder type, which always matches isDetailPage. In the non-detail mode,
 * unchecking a row deletes its string from the list.
 */
package com.alnobex.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.customView.CheckboxViewRobotoMedium
import com.alnobex.models.LocationModel

class StepOverAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    var isDetailPage = false
    @SuppressLint("StaticFieldLeak")
    var mContext: Context
    var mStringArrayList = ArrayList<String>()
    var mLocationModelList: ArrayList<LocationModel>? = null

    /**
     * Detail mode needs a non-null mLocationModelList, because getItemCount and onBindViewHolder
     * dereference it with !!. The other mode never reads it.
     */
    constructor(
        mContext: Context,
        isDetailPage: Boolean = false,
        mLocationModelList: ArrayList<LocationModel>?
    ) {
        this.isDetailPage = isDetailPage
        this.mContext = mContext
        this.mLocationModelList = mLocationModelList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isDetailPage) {
            val mView = LayoutInflater.from(mContext).inflate(
                R.layout.view_step_over_detail,
                null
            )
            ViewHolderDetail(mView)
        } else {
            val mView = LayoutInflater.from(mContext).inflate(
                R.layout.view_step_over,
                null
            )
            ViewHolderFind(mView)
        }
    }

    override fun getItemCount(): Int {
        return if (isDetailPage) {
            mLocationModelList!!.size
        } else {
            mStringArrayList.size
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderFind) {
            holder.itemView.findViewById<CheckboxViewRobotoMedium>(R.id.mAddress).text =
                mStringArrayList[position]
            holder.itemView.findViewById<CheckboxViewRobotoMedium>(R.id.mAddress).isChecked = true
            // The listener keeps the position from bind time. After a removal,
            // notifyItemRangeChanged rebinds the remaining rows so their listeners get current
            // indexes. For example, with [A,B,C], unchecking B removes index 1 and leaves [A,C],
            // and rebinding over 0..2 gives C a listener for index 1.
            holder.itemView.findViewById<CheckboxViewRobotoMedium>(R.id.mAddress)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!isChecked) {
                        notifyItemRemoved(position)
                        mStringArrayList.removeAt(position)
                        // The range refresh is skipped once the list is empty, since no rows
                        // remain to rebind.
                        if (mStringArrayList.size > 0) {
                            notifyItemRangeChanged(0, mStringArrayList.size)
                        }
                    }
                }
        } else {
            // Detail rows are shown checked with no listener, so unchecking them changes no data.
            holder.itemView.findViewById<CheckboxViewRobotoMedium>(R.id.mAddress).text =
                mLocationModelList!![position].location
            holder.itemView.findViewById<CheckboxViewRobotoMedium>(R.id.mAddress).isChecked = true

        }
    }

    inner class ViewHolderFind(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class ViewHolderDetail(itemView: View) : RecyclerView.ViewHolder(itemView)
}
