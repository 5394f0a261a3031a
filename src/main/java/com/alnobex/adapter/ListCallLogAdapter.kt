/*
 * Shows a paged list of call log entries in a RecyclerView, one row per CallLogModel in
 * mFilterList. Each bind fills the time text and picks which party's photo and name to show by
 * comparing the sender id with the signed-in id from MyApplication's prefManager. It also chooses
 * the call direction and call type icons. Binding the last row calls the CallBack so the host can
 * load the next page.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.CallLogModel
import com.alnobex.utility.MyApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ListCallLogAdapter(
    private val mContext: Context,
    private val mCallBack: CallBack
) : RecyclerView.Adapter<ListCallLogAdapter.ViewHolder>() {

    /**
     * The only data source for the rows. Nothing in this adapter calls a notify method, so whoever
     * replaces or extends this list must notify the adapter.
     */
    var mFilterList = ArrayList<CallLogModel>()

    override fun getItemCount(): Int {
        return mFilterList.size
    }


    /**
     * Inflating with a null parent drops the layout attributes set on the root element of the row
     * XML, so the row takes the RecyclerView's default layout params.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_list_calllogs, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mFilterList[position]

        // Reaching the last item asks for the next page of logs
        if (mFilterList.size - 1 == position) {
            // This fires on every bind of the last position, including scrolling back to it, so
            // the host has to ignore requests while a page is loading or when no pages remain.
            mCallBack.getMoreLog()
        }

        // The time line is built in two steps: call_at as text, then " - " and the duration
        // appended. For example, call_at 10:15 and total_call_time 02:30 give "10:15 - 02:30".
        if (model.call_at != null)
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mCallTime).text = model.call_at!!.toString()

        if (model.total_call_time != null) {
            holder.itemView.findViewById<TextViewRobotoLight>(R.id.mCallTime).text = holder.itemView.findViewById<TextViewRobotoLight>(R.id.mCallTime).text.toString() + " - " + model.total_call_time
        }

        // The row shows the other party. When the sender id, turned into text, matches the stored
        // id, the current user placed the call and receiver data is used; otherwise sender data is
        // used.
        if (model.sender?.id.toString() == MyApplication.mAppInstance.prefManager.id) {
            // A null picture URL loads the dummy drawable directly, and a URL that fails to load
            // falls back to the same drawable through error().
            if (model.receiver?.profile_pic != null)
                Glide.with(mContext).load(model.receiver?.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            else
                Glide.with(mContext).load(R.drawable.dummy)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))

            if (model.receiver?.first_name != null)
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUserName).text =
                    model.receiver?.first_name + " " + model.receiver?.last_name

        } else {

            if (model.sender?.profile_pic != null)
                Glide.with(mContext).load(model.sender?.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))
            else
                Glide.with(mContext).load(R.drawable.dummy)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIcon))

            if (model.sender?.first_name != null)
                holder.itemView.findViewById<TextViewRobotoMedium>(R.id.mUserName).text =
                    model.sender?.first_name + " " + model.sender?.last_name
        }

        // The direction icon is outgoing whenever the current user is the sender. Otherwise a null
        // total_call_time marks a missed call and a non-null one an incoming call. For example,
        // another user as sender with a null total_call_time gives ic_missed_call.
        if (model.total_call_time == null) {
            if (model.sender?.id.toString() == MyApplication.mAppInstance.prefManager.id) {
                Glide.with(mContext).load(R.drawable.ic_outgoing_call)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<ImageView>(R.id.mCallStatus))
            } else {
                Glide.with(mContext).load(R.drawable.ic_missed_call)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<ImageView>(R.id.mCallStatus))
            }
        } else {
            if (model.sender?.id.toString() == MyApplication.mAppInstance.prefManager.id) {
                Glide.with(mContext).load(R.drawable.ic_outgoing_call)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<ImageView>(R.id.mCallStatus))
            } else {
                Glide.with(mContext).load(R.drawable.ic_incoming_call)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.findViewById<ImageView>(R.id.mCallStatus))
            }
        }
        // call_type is compared as a string: "1" loads the voice icon, "2" the video icon, and any
        // other value sets no icon in this bind.
        if (model.call_type == "1"){
            Glide.with(mContext).load(R.drawable.ic_voice)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.findViewById<ImageView>(R.id.mCallType));
        }else if (model.call_type == "2"){
            Glide.with(mContext).load(R.drawable.ic_video)
                .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                .into(holder.itemView.findViewById<ImageView>(R.id.mCallType));
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * Implemented by the host to fetch the next page; it is called from inside onBindViewHolder,
     * so it runs while the list is laying out rows.
     */
    interface CallBack {
        fun getMoreLog()
    }
}
