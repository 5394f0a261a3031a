/*
 * Shows the members of a group, each with an admin badge, name and avatar, and offers actions for
 * each member. Binding resets the row before drawing the member's FireUser, because rows are
 * recycled. Tapping the avatar reports straight to GroupMemberListener. Tapping elsewhere on
 * another member's row opens a dialog whose items depend on isIamGroupAdmin, and the index of the
 * chosen item is mapped to a listener call. Every callback goes through the nullable listener, so
 * none fires when it is null.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.models.FireGroupMember
import com.alnobex.utility.MyApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.adapter_group_user.view.*

class ListGroupUserAdapter(
    private val mContext: Context,
    private val mGroupMemberListener: GroupMemberListener?,
) : RecyclerView.Adapter<ListGroupUserAdapter.ViewHolder>() {

    var mList: ArrayList<FireGroupMember> = arrayListOf()
    // Set by the caller; when true, the option dialog adds the admin toggle and remove entries.
    var isIamGroupAdmin = false

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_group_user, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val mFireGroupMember = mList[i]
        val mFireUser = mFireGroupMember.mFireUser

        if (mFireGroupMember.group_admin) {
            holder.itemView.mAdmin.visibility = View.VISIBLE
        } else {
            holder.itemView.mAdmin.visibility = View.GONE
        }

        // Clearing the text, cancelling any pending Glide load and showing the placeholder first
        // stops a recycled row from showing the previous member when mFireUser or its fields are
        // null. It also stops that member's late image from landing here.
        holder.itemView.mUsername.text = ""
        Glide.with(mContext).clear(holder.itemView.mProfileIcon)
        holder.itemView.mProfileIcon.setImageResource(R.drawable.dummy)
        if (mFireUser != null) {
            if (mFireUser.first_name != null && mFireUser.last_name != null) {
                holder.itemView.mUsername.text =
                    mFireUser.first_name + " " + mFireUser.last_name
            }

            if (mFireUser.profile_pic != null) {
                Glide.with(mContext).load(mFireUser.profile_pic)
                    .apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(200))
                    .into(holder.itemView.mProfileIcon)
            }
        }

        holder.itemView.mProfileIcon.setOnClickListener {
            mGroupMemberListener?.onProfileIcon(mFireGroupMember)
        }
        // No options are offered for the current user's own entry
        holder.itemView.setOnClickListener {
            if (mFireGroupMember.user_id != MyApplication.mAppInstance.firebaseUserId)
                showOptionDialog(mFireGroupMember)
        }

    }

    private fun showOptionDialog(mFireGroupMember: FireGroupMember) {
        val list = arrayListOf<String>()
        // These first two items are always present, so indexes 0 and 1 always mean message and
        // view.
        list.add("Message " + mFireGroupMember.mFireUser?.first_name)
        list.add("View " + mFireGroupMember.mFireUser?.first_name)
        // Only admins get items 2 and 3; for example, an admin opening another admin sees Message,
        // View, Dismiss as Admin and Remove.
        if (isIamGroupAdmin) {
            if (mFireGroupMember.group_admin) {
                list.add("Dismiss as Admin")
            } else {
                list.add("Make Group Admin")
            }
            list.add("Remove " + mFireGroupMember.mFireUser?.first_name)
        }
        val mArray = list.toTypedArray()

        val builder = AlertDialog.Builder(mContext)
        // Dispatch goes by position alone, so "Make Group Admin" and "Dismiss as Admin" both reach
        // onMakeAdmin, and the listener has to check group_admin to tell them apart.
        builder.setItems(mArray) { di, i ->
            when (i) {
                0 -> {
                    mGroupMemberListener?.onMessage(mFireGroupMember)
                }
                1 -> {
                    mGroupMemberListener?.onView(mFireGroupMember)
                }
                2 -> {
                    mGroupMemberListener?.onMakeAdmin(mFireGroupMember)
                }
                3 -> {
                    mGroupMemberListener?.onDelete(mFireGroupMember)
                }
            }
        }
        val dialog = builder.create()
        dialog.show()

    }

    // Abstract class with empty default bodies, so a caller overrides only the callbacks it needs.
    abstract class GroupMemberListener {
        open fun onMessage(mFireGroupMember: FireGroupMember) {}
        open fun onProfileIcon(mFireGroupMember: FireGroupMember) {}
        open fun onView(mFireGroupMember: FireGroupMember) {}
        open fun onMakeAdmin(mFireGroupMember: FireGroupMember) {}
        open fun onDelete(mFireGroupMember: FireGroupMember) {}
    }

}
