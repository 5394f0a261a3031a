/*
 * Lists users in a RecyclerView for picking, with a search filter and a selection highlight. mList
 * holds every user and mFilterList holds the ones shown. filterData rebuilds mFilterList from
 * mList with a case-insensitive name search and then sorts it. Each row shows a name and photo,
 * marks selected users from their isSelected flag, and reports taps through UserSelectListener.
 */
package com.alnobex.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.FireUser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ListCallUserAdapter(
    private val mContext: Context,
    private val mListener: UserSelectListener
) : RecyclerView.Adapter<ListCallUserAdapter.ViewHolder>() {

    /**
     * The full set of users; it is never drawn directly, so changes to it show only after
     * filterData copies matches into mFilterList.
     */
    var mList = ArrayList<FireUser>()
    var mFilterList = ArrayList<FireUser>()

    override fun getItemCount(): Int {
        return mFilterList.size
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.adapter_all_chats, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val mFireUser = mFilterList[i]

        // The name is set only when both parts are present, and cleared otherwise.
        if (mFireUser.first_name != null && mFireUser.last_name != null) {
            holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text =
                String.format("%s %s", mFireUser.first_name, mFireUser.last_name)
        } else {
            holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUsername).text = ""
        }

        // A null profile_pic loads the dummy drawable, and a URL that fails to load falls back to
        // the same drawable.
        if (mFireUser.profile_pic != null) {
            Glide.with(mContext).load(mFireUser.profile_pic)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
        } else {
            Glide.with(mContext).load(R.drawable.dummy)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
        }

        // Both branches set the background and the check mark, so a recycled row never keeps the
        // previous user's selection look.
        if (mFireUser.isSelected) {
            holder.itemView.findViewById<LinearLayout>(R.id.main_layout)
                .setBackgroundColor(ContextCompat.getColor(mContext, R.color.transplate_selected_color))
            holder.itemView.findViewById<ImageView>(R.id.mChecked).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.main_layout).setBackgroundColor(Color.TRANSPARENT)
            holder.itemView.findViewById<ImageView>(R.id.mChecked).visibility = View.GONE
        }

        // The listener receives the user bound here. The adapter never changes isSelected itself,
        // so the highlight changes only after the host updates the flag and the row is bound
        // again.
        holder.itemView.setOnClickListener {
            mListener.onUserSelect(mFireUser)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface UserSelectListener {
        fun onUserSelect(mFireUser: FireUser)
    }

    // Orders the filtered users by first name, descending
    fun sortData() {
        // sortBy places users with a null first_name first, so after reverse they end up last.
        mFilterList.sortBy { it.first_name }
        mFilterList.reverse()
    }

    /**
     * Matching is a substring test on "first last" with both sides lowercased, so "ann" matches
     * "Joanne Smith". An empty query copies all of mList.
     */
    fun filterData(charText: String) {
        mFilterList.clear()

        if (charText.isEmpty()) {
            mFilterList.addAll(mList)
        } else {
            for (list in mList) {
                if ("${list?.first_name} ${list?.last_name}".toLowerCase().contains(charText.toLowerCase())) {
                    mFilterList.add(list)
                }
            }
        }

        notifyDataSetChanged()
        sortData()

    }
}
