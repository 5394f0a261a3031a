/*
 * Backs a RecyclerView that lists recent chats, each a user or a group, so several of them can be
 * picked as forward targets. mList holds every chat and mFilterList holds the rows on screen,
 * which filterData rebuilds from the search text and orders newest first. Tapping a row flips that
 * chat's isSelected flag, keeps mSelectedList up to date and tells the RoomSelectListener. The
 * Context must be a ForwardActivity, because a tap reads its mSelectedRoom count and refuses a new
 * pick once that count is 5.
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
import com.alnobex.activities.chat.ForwardActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.models.FireRecentChat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.adapter_forward_item.view.*

class ForwardAdapter(private val mContext: Context,
                        private val mListener: RoomSelectListener): RecyclerView.Adapter<ForwardAdapter.ViewHolder>(){

    // Keyed by the chat id as a string. Selections persist while filtering because isSelected
    // lives on the shared FireRecentChat objects.
    var mSelectedList = HashMap<String,FireRecentChat>()
    var mList: ArrayList<FireRecentChat> = ArrayList()
    // Only filterData fills this list, so filterData must run after mList is set or no rows
    // appear.
    var mFilterList: ArrayList<FireRecentChat> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_forward_item,null))

    override fun getItemCount(): Int = mFilterList.size

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {

        val roomData=mFilterList[i]
        val mUser = mFilterList[i].mUser
        val mGroup = mFilterList[i].mGroup

        // Both branches are needed because recycled views keep the highlight and check mark from
        // whatever row they showed last.
        if(roomData.isSelected){
            holder.itemView.main_layout.setBackgroundColor(ContextCompat.getColor(mContext,R.color.transplate_selected_color))
            holder.itemView.mChecked.visibility=View.VISIBLE
        }else{
            holder.itemView.main_layout.setBackgroundColor(Color.TRANSPARENT)
            holder.itemView.mChecked.visibility=View.GONE
        }

        if(mUser != null) {

            // The name is shown only when both parts are present; otherwise the text is cleared.
            if(mUser.first_name != null && mUser.last_name !=null) {
                holder.itemView.mUsername.text = String.format("%s %s", mUser.first_name, mUser.last_name)
            } else {
                holder.itemView.mUsername.text = ""
            }

            if (mUser.profile_pic != null) {

                Glide.with(mContext)
                    .load(mUser.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.mProfileIcon)
            } else {

                Glide.with(mContext)
                    .load(R.drawable.dummy)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.mProfileIcon)
            }

            // The flag is flipped and the row redrawn first; the limit is checked afterwards, and
            // only when the tap selects.
            holder.itemView.setOnClickListener {
                roomData.isSelected = (roomData.isSelected) == false
                notifyItemChanged(i)
                if (roomData.isSelected) {
                    val mSelectedRoom=(mContext as ForwardActivity).mSelectedRoom
                    // forwarding limit already reached: undo the selection
                    if(mSelectedRoom==5){
                        roomData.isSelected=false
                        val mDialog= CustomDialog(mContext)
                        mDialog.show(mContext.getString(R.string.forward_max_count))
                        notifyItemChanged(i)
                    }else {
                        if(roomData.id!=null){
                            mSelectedList[roomData.id.toString()] =roomData
                        }else{
                            roomData.id=roomData.mUser?.id
                            mSelectedList[roomData.id.toString()] =roomData
                        }
                        mListener.onRoomSelect(roomData)
                    }
                } else {
                    // Removal uses the same string key that the selection used.
                    mSelectedList.remove(roomData.id.toString())
                    notifyItemChanged(i)
                    mListener.onRoomUnSelect(roomData)
                }
            }
        }

        // This branch runs after the user branch, so a chat with both mUser and mGroup shows the
        // group's name and image, and its click handler replaces the user one.
        if(mGroup != null) {

            if(mGroup.group_name != null)
                holder.itemView.mUsername.text=mGroup.group_name

            if (mGroup.group_image != null) {

                Glide.with(mContext)
                    .load(mGroup.group_image)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.mProfileIcon)
            } else {

                Glide.with(mContext)
                    .load(R.drawable.dummy_group)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.mProfileIcon)
            }
            holder.itemView.setOnClickListener {
                roomData.isSelected = (roomData.isSelected) == false
                notifyItemChanged(i)
                if (roomData.isSelected) {
                    val mSelectedRoom=(mContext as ForwardActivity).mSelectedRoom
                    // forwarding limit already reached: undo the selection
                    if(mSelectedRoom==5){
                        roomData.isSelected=false
                        val mDialog= CustomDialog(mContext)
                        mDialog.show(mContext.getString(R.string.forward_max_count))
                        notifyItemChanged(i)
                    }else {
                        if(roomData.id!=null){
                            mSelectedList[roomData.id.toString()] =roomData
                        }else{
                            roomData.id=roomData.mUser?.id
                            mSelectedList[roomData.id.toString()] =roomData
                        }

                        mListener.onRoomSelect(roomData)
                    }
                } else {
                    mSelectedList.remove(roomData.id.toString())
                    notifyItemChanged(i)
                    mListener.onRoomUnSelect(roomData)
                }
            }
        }
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    // sortBy orders by ascending time with null times first, and reverse then makes it newest
    // first. For times 3, null and 7 the result is 7, 3, null.
    fun sortData(){
        mFilterList.sortBy { it.mFireMessage?.time }
        mFilterList.reverse()
    }

    // An empty query shows the whole list; any other text keeps the chats whose display text
    // contains it.
    fun filterData(charText: String){
        mFilterList.clear()
        val charText2: CharSequence = charText

        if (charText2.isEmpty()) {
            mFilterList.addAll(mList)
        } else {
            for (mUser in mList) {
                // A group is matched on its name, a user on "first last", and the text is
                // lowercased before the contains check. Because null parts appear as text, first
                // "Ann" with last null is matched as "ann null".
                if ((mUser.mGroup?.group_name ?: "${mUser.mUser?.first_name} ${mUser.mUser?.last_name}").toLowerCase().contains(charText2)) {
                    mFilterList.add(mUser)
                }
            }
        }
        // The sort runs right after this call, in the same main-thread pass and before the list is
        // laid out again, so the rows appear already sorted.
        notifyDataSetChanged()
        sortData()
    }

    // The host implements this to follow each accepted selection and each deselection. Picks
    // refused at the limit are not reported.
    interface RoomSelectListener{
        fun onRoomSelect(mFireRecentChat: FireRecentChat)
        fun onRoomUnSelect(mFireRecentChat: FireRecentChat)
    }
}
