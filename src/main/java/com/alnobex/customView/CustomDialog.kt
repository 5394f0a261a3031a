/*
 * Builds and shows four kinds of modal Android dialogs from layout resources (a plain message, a
 * titled two-button prompt, a report form with a comment field, and an add-money form with an
 * amount field) and forwards button presses to an optional DialogListener. Each call creates a new
 * Dialog, so nothing is shared between dialogs except the context and listener fields. The
 * listener is checked once when buttons are wired and read again inside every click and dismiss
 * callback, so replacing it changes which object receives later callbacks from dialogs already on
 * screen.
 */
package com.alnobex.customView

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Toast

import com.alnobex.R
import com.alnobex.utility.MyApplication

class CustomDialog(var context: Context, var mListener: DialogListener? = null) {

    fun show(message: String) {
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Both an outside tap and the back key close the dialog, and either way the dismiss
        // listener set below runs.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        dialog.setContentView(R.layout.dialog_message)
        dialog.findViewById<TextViewRobotoRegular>(R.id.mMessage).text = message

        dialog.findViewById<ButtonViewRobotoMedium>(R.id.btnOk).setOnClickListener {
            mListener?.okClick()
            dialog.dismiss()
        }

        // This runs on every close, including after OK. An OK press therefore calls okClick, then
        // cancelClick, then dialogDismiss, while an outside tap calls only cancelClick and then
        // dialogDismiss.
        dialog.setOnDismissListener {
            mListener?.cancelClick()
            mListener?.dialogDismiss()
        }

        dialog.show()
    }


    fun show(title: String, message: String) {
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        dialog.setContentView(R.layout.dialog_logout)
        dialog.findViewById<TextViewRobotoMedium>(R.id.mTitleLogout).text = title
        dialog.findViewById<TextViewRobotoRegular>(R.id.mMessageLogout).text = message

        // Click handlers are attached only if a listener exists when the dialog is shown. Without
        // one, Cancel and OK do nothing, and the dialog closes only by an outside tap or the back
        // key.
        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mCancel).setOnClickListener {
                mListener?.cancelClick()
                dialog.dismiss()
            }

        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mOk).setOnClickListener {
                mListener?.okClick()
                dialog.dismiss()
            }

        // Unlike the single-message dialog, closing here reports only dialogDismiss, so
        // cancelClick comes only from the Cancel button.
        dialog.setOnDismissListener {
            mListener?.dialogDismiss()
        }

        dialog.show()
    }

    fun showReportDialog(title: String, message: String) {
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        dialog.setContentView(R.layout.dialog_report)
        dialog.findViewById<TextViewRobotoMedium>(R.id.mTitleReport).text = title
        dialog.findViewById<TextViewRobotoRegular>(R.id.mMessageReport).text = message

        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mCancelReport).setOnClickListener {
                mListener?.cancelClick()
                dialog.dismiss()
            }

        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mReport).setOnClickListener {
                // isNotEmpty accepts whitespace-only text such as "  ", which reaches onReport
                // unchanged. An empty field shows a toast and keeps the dialog open.
                if (dialog.findViewById<EdittextViewRobotoMedium>(R.id.mCommentReport).text.toString().isNotEmpty()) {
                    mListener?.onReport(dialog.findViewById<EdittextViewRobotoMedium>(R.id.mCommentReport).text.toString())
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, R.string.fill_report_comment,Toast.LENGTH_SHORT).show()
                }
            }

        dialog.setOnDismissListener {
            mListener?.dialogDismiss()
        }

        dialog.show()
    }

    fun showAddMoneyDailog() {
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        dialog.setContentView(R.layout.dialog_add_money)
        val currecncySymbol = MyApplication.mAppInstance.prefManager.currencySymbol
        // When no symbol is stored, the text from the layout stays in place.
        if (currecncySymbol != null)
            dialog.findViewById<TextViewRobotoMedium>(R.id.mCurrencySymbol).text = currecncySymbol

        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mCancelAddMoney).setOnClickListener {
                mListener?.cancelClick()
                dialog.dismiss()
            }

        if (mListener != null)
            dialog.findViewById<ButtonViewRobotoMedium>(R.id.mAddMoney).setOnClickListener {
                if (dialog.findViewById<EdittextViewRobotoMedium>(R.id.mAmountAddMoney).text.toString().isNotEmpty()) {
                    try {
                        // Zero and negative input such as "-5" parse but fail this check and show
                        // a toast. "250" passes, and onAddMoney receives the raw text rather than
                        // the parsed number, so "0250" arrives as "0250".
                        if (Integer.parseInt(dialog.findViewById<EdittextViewRobotoMedium>(R.id.mAmountAddMoney).text.toString()) > 0) {
                            mListener?.onAddMoney(dialog.findViewById<EdittextViewRobotoMedium>(R.id.mAmountAddMoney).text.toString())
                            dialog.dismiss()
                        } else {
                            Toast.makeText(context, R.string.fill_correct_amount,Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Text that parseInt rejects, such as "12.5" or anything above 2147483647,
                        // keeps the dialog open and shows a toast.
                        Toast.makeText(context, R.string.fill_correct_amount,Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, R.string.fill_amount,Toast.LENGTH_SHORT).show()
                }
            }

        dialog.setOnDismissListener {
            mListener?.dialogDismiss()
        }

        dialog.show()
    }

    /**
     * Every hook has an empty default body, so a caller overrides only the callbacks it needs, and
     * any hook left alone does nothing when called.
     */
    abstract class DialogListener {
        open fun AcceptClick() {}

        open fun cancelClick() {}

        open fun dialogDismiss() {}

        open fun okClick() {}

        open fun onReport(mCommnet: String) {}

        open fun onAddMoney(mAmount: String) {}
    }
}
