/*
 * Shows a searchable list of users that can be selected or deselected, backed by two lists: mList
 * holds every user and mFilterList holds the subset on screen. filterData rebuilds mFilterList
 * from mList by name, then reverses it through sortData. Binding draws the added badge, name,
 * avatar and selection highlight from each FireUser. A tap flips that user's isSelected flag,
 * redraws the row and reports the user to the UserSelectListener.
 */
package com.alnobex.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.models.FireUser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.adapter_all_user.view.*

class ListFireUserAdapter(
    private val mContext: Context,
    private val mListener: UserSelectListener,
) : RecyclerView.Adapter<ListFireUserAdapter.ViewHolder>() {

    // Full source list; filterData reads it but never changes it, so it must be filled before
    // filterData is called for any rows to appear.
    var mList: ArrayList<FireUser> = arrayListOf()
    // Rows actually shown; getItemCount and onBindViewHolder index into this list, and it holds
    // the same FireUser objects as mList, so a selection change shows through both.
    var mFilterList: ArrayList<FireUser> = arrayListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return mFilterList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_all_user, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mUser = mFilterList[position]

        if (mUser.isAlreadyAdded) {
            holder.itemView.mAlreadyAdded.visibility = View.VISIBLE
        } else {
            holder.itemView.mAlreadyAdded.visibility = View.GONE
        }

        // The name is shown only when both parts are present; otherwise the text is cleared so a
        // recycled row does not keep an earlier name.
        if (mUser.first_name != null && mUser.last_name != null) {
            holder.itemView.mUsername.text =
                mUser.first_name + " " + mUser.last_name
        } else {
            holder.itemView.mUsername.text = ""
        }

        // Without a picture URL the placeholder is still loaded through Glide, which replaces any
        // image a recycled row was showing.
        if (mUser.profile_pic != null) {
            Glide.with(mContext).load(mUser.profile_pic)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.mProfileIcon)
        } else {
            Glide.with(mContext).load(R.drawable.dummy)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.mProfileIcon)
        }

        if (mUser.isSelected) {
            holder.itemView.main_layout.setBackgroundColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.transplate_selected_color
                )
            )
            holder.itemView.mChecked.visibility = View.VISIBLE
        } else {
            holder.itemView.main_layout.setBackgroundColor(Color.TRANSPARENT)
            holder.itemView.mChecked.visibility = View.GONE
        }

        // Users that are already added cannot be toggled
        holder.itemView.setOnClickListener {
            if (!mUser.isAlreadyAdded) {
                // The flag is changed on the shared FireUser, and notifyItemChanged rebinds this
                // row so the highlight and check mark follow it.
                mUser.isSelected = !mUser.isSelected
                notifyItemChanged(position)
                mListener.onUserSelect(mUser)
            }
        }
    }

    // Reverses mFilterList in place without notifying, so two calls in a row restore the original
    // order.
    fun sortData() {
        mFilterList.reverse()
    }

    fun filterData(charText: String) {
        mFilterList.clear()
        if (charText.isEmpty()) {
            mFilterList.addAll(mList)
        } else {
            for (user in mList) {
                // The match is a case-insensitive substring test on "first last", so for example
                // "ann s" matches Ann Smith.
                val name = (user.first_name + " " + user.last_name).toLowerCase()
                if (name.contains(charText.toLowerCase())) mFilterList.add(user)
            }
        }
        notifyDataSetChanged()
        sortData()
    }

    interface UserSelectListener {
        fun onUserSelect(mFireUser: FireUser)
    }

}
