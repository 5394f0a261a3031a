/*
 * Shows booking notifications in a RecyclerView, choosing one of two row layouts from each item's
 * type field. Type 1 rows are booking requests with accept and reject buttons, each confirmed
 * through a dialog. Every other type uses the payment layout with a single payment button.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read the same type value, so a
 * row's inflated layout always matches the view IDs bound into it. Clicks go out through
 * OnClickListener with the item's category type and booking ID, or the user ID for profile views.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.customView.ButtonViewRobotoMedium
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoBold
import com.alnobex.customView.TextViewRobotoLight
import com.alnobex.customView.TextViewRobotoRegular
import com.alnobex.models.NotificationModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

class ListNotificationAdapter(var context: Context, var listener: OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public backing data, read by position in every callback. Nothing here calls a notify method,
     * so whoever replaces or edits this list must notify the adapter, or the counts and positions
     * it reports go stale.
     */
    var list = arrayListOf<NotificationModel>()

    override fun getItemViewType(position: Int): Int {
        // The item's type becomes the view type, so the RecyclerView only reuses request rows for
        // request rows. For example, type 1 maps to the request layout, and types 2, 3 or 0 map to
        // the payment layout.
        return list[position].type
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            1 -> LayoutInflater.from(context).inflate(R.layout.item_notification_carbooking_request, null)
            2 -> LayoutInflater.from(context).inflate(R.layout.item_notification_carbooking_payment, null)
            3 -> LayoutInflater.from(context).inflate(R.layout.item_notification_carbooking_payment, null)
            else -> LayoutInflater.from(context).inflate(R.layout.item_notification_carbooking_payment, null)
        }
        // The holder classes hold no fields and only mark which layout was inflated. Binding looks
        // up every view by ID on each call.
        return when (viewType) {
            1 -> ViewHolderCarRequest(view)
            2 -> ViewHolderCarPayment(view)
            3 -> ViewHolderCarPayment(view)
            else -> ViewHolderCarPayment(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = list[position]
        // This branches on the model's type rather than the holder class. Both come from the same
        // value, so a request holder only ever receives request binding.
        when (model.type) {
            1 -> {
                // A null field resets its view, so a recycled holder does not keep the earlier
                // row's image or text.
                if (model.userModel?.profile_pic != null) {
                    // The picture is center-cropped and resized to 100 pixels, and falls back to
                    // the dummy drawable if loading fails.
                    Glide.with(context).load(model.userModel?.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100)).into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
                } else {
                    // Clearing cancels any pending request on this recycled view, so a late image
                    // for an earlier row cannot overwrite the placeholder.
                    Glide.with(context).clear(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR))
                    holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR).setImageResource(R.drawable.dummy)
                }

                // The name is shown only when both parts exist. For example, a first name "Ann"
                // with a null last name gives empty text.
                if (model.userModel?.first_name != null && model.userModel?.last_name != null)
                    holder.itemView.findViewById<TextViewRobotoBold>(R.id.mUsernameR).text = "${model.userModel?.first_name} ${model.userModel?.last_name}"
                else
                    holder.itemView.findViewById<TextViewRobotoBold>(R.id.mUsernameR).text = ""

                if (model.message != null)
                    holder.itemView.findViewById<TextViewRobotoRegular>(R.id.mMessageR).text = model.message
                else
                    holder.itemView.findViewById<TextViewRobotoRegular>(R.id.mMessageR).text = ""

                if (model.time != null)
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTimeR).text = model.time
                else
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTimeR).text = ""

                // Listeners are set again on every bind, replacing the previous row's listeners,
                // and each lambda captures this row's model. A click requires userModel and its id
                // to be non-null, because the !! throws otherwise.
                holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconR).setOnClickListener {
                    listener.onViewProfile(model.userModel?.id!!)
                }

                holder.itemView.findViewById<TextViewRobotoBold>(R.id.mViewProfileR).setOnClickListener {
                    listener.onViewProfile(model.userModel?.id!!)
                }

                holder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mReject).setOnClickListener {
                    // The reject callback runs only from the dialog's okClick. Category type and
                    // booking ID must both be non-null when the user confirms.
                    CustomDialog(context, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            listener.onReject( model.CategoryType!!, model.bookingId!!)
                        }
                    }).show("Afri Ride", context.getString(R.string.book_car_reject))
                }

                holder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mAccept).setOnClickListener {
                    CustomDialog(context, object : CustomDialog.DialogListener() {
                        override fun okClick() {
                            super.okClick()
                            listener.onAccept(model.CategoryType!!, model.bookingId!!)
                        }
                    }).show("Afri Ride", context.getString(R.string.book_car_accept))
                }

            }
            else -> {
                // This follows the same steps as the request branch, but uses the payment layout's
                // view IDs.
                if (model.userModel?.profile_pic != null) {
                    Glide.with(context).load(model.userModel?.profile_pic).apply(RequestOptions().centerCrop().error(R.drawable.dummy).override(100)).into(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconP))
                } else {
                    Glide.with(context).clear(holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconP))
                    holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconP).setImageResource(R.drawable.dummy)
                }

                if (model.userModel?.first_name != null && model.userModel?.last_name != null)
                    holder.itemView.findViewById<TextViewRobotoBold>(R.id.mUsernameP).text = "${model.userModel?.first_name} ${model.userModel?.last_name}"
                else
                    holder.itemView.findViewById<TextViewRobotoBold>(R.id.mUsernameP).text = ""

                if (model.message != null)
                    holder.itemView.findViewById<TextViewRobotoRegular>(R.id.mMessageP).text = model.message
                else
                    holder.itemView.findViewById<TextViewRobotoRegular>(R.id.mMessageP).text = ""

                if (model.time != null)
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTimeP).text = model.time
                else
                    holder.itemView.findViewById<TextViewRobotoLight>(R.id.mTimeP).text = ""

                holder.itemView.findViewById<CircleImageView>(R.id.mProfileIconP).setOnClickListener {
                    listener.onViewProfile(model.userModel?.id!!)
                }

                holder.itemView.findViewById<TextViewRobotoBold>(R.id.mViewProfileP).setOnClickListener {
                    listener.onViewProfile(model.userModel?.id!!)
                }

                // Payment goes straight to the listener with no confirmation dialog, unlike accept
                // and reject.
                holder.itemView.findViewById<ButtonViewRobotoMedium>(R.id.mPayment).setOnClickListener {
                    listener.onPayment( model.CategoryType!!, model.bookingId!!)
                }
            }
        }
    }

    class ViewHolderCarRequest(itemView: View) : RecyclerView.ViewHolder(itemView) {}
    class ViewHolderCarPayment(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    /**
     * The bookingType parameters receive the model's CategoryType, so the host must tell booking
     * categories apart by that value.
     */
    interface OnClickListener {
        fun onViewProfile(userId: String)
        fun onPayment(bookingType:Int,bookingId:Int)
        fun onReject(bookingType:Int,bookingId:Int)
        fun onAccept(bookingType:Int,bookingId:Int)
    }

}
