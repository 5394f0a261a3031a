package com.alnobex.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alnobex.utility.MyApplication
import com.alnobex.views.BaseView
import java.text.DecimalFormat

/**
 * Base of the app's screens: the BaseView callbacks (loading bar, errors, refused token) and
 * small helpers the screens share.
 */
open class BaseActivity : AppCompatActivity(), BaseView {

    val decimalFormat = DecimalFormat("0.00")
    private var loadingDialog: Dialog? = null

    override fun enableLoadingBar(enable: Boolean) {
        if (enable) {
            if (loadingDialog == null) {
                loadingDialog = Dialog(this).apply {
                    setContentView(ProgressBar(this@BaseActivity))
                    setCancelable(false)
                }
            }
            if (!isFinishing) loadingDialog?.show()
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun onError(reason: String) {
        enableLoadingBar(false)
        toast(reason)
    }

    // The server refused the token: the login is cleared and the log-in screen opened.
    override fun onTokenExpired() {
        enableLoadingBar(false)
        MyApplication.mAppInstance.prefManager.clear()
        startActivity(Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finishAffinity()
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun disableAutofill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
    }

    fun fadeInAnimation(v: View) {
        v.alpha = 0f
        v.visibility = View.VISIBLE
        v.animate().alpha(1f).duration = 300
    }

    /** Fades the view out once and back: every caller has just set what the view should go on showing. */
    fun fadeOutAnimation(v: View) {
        v.startAnimation(AlphaAnimation(1f, 0f).apply { duration = 300 })
    }

    override fun onDestroy() {
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        fun hideKeyboard(activity: Activity) {
            val view = activity.currentFocus ?: View(activity)
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
