/*
 * Shows a URL passed in by intent extras inside a WebView, and turns navigation to payment result
 * pages into an activity result. onCreate reads the title, booking id, type and URL extras and
 * starts loading the URL. onClick then trims the stored base URL, and openURL configures the
 * WebView and attaches both clients. MyWebViewClient compares each started URL with the trimmed
 * base URL plus the success or fail path, and finishes with RESULT_OK or RESULT_CANCELED. Backing
 * out with a non-blank type asks for confirmation and reports the failed payment through
 * UserPresenter before finishing.
 */
package com.alnobex.activities.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.alnobex.R
import com.alnobex.activities.BaseActivity
import com.alnobex.customView.CustomDialog
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView

class WebViewActivity : BaseActivity() {

    var TAG = WebViewActivity::class.java.name
    /**
     * Read from preferences once, when the activity object is created.
     */
    var mBaseUrl: String? = MyApplication.mAppInstance.prefManager.baseUrl
    /**
     * Empty means no booking id was supplied, so freeBookingHoldup skips the server call.
     */
    var mBookingId = ""
    /**
     * A non-blank type makes a final back press show a confirmation dialog instead of closing
     * directly.
     */
    var mType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        if (intent.hasExtra(Constants.NOTIFI_TITLE)) {
            findViewById<TextViewRobotoMedium>(R.id.mTitle).text =
                intent.getStringExtra(Constants.NOTIFI_TITLE)
        }
        if (intent.hasExtra(Constants.NOTIFI_BOOKING_ID)) {
            mBookingId = intent.getStringExtra(Constants.NOTIFI_BOOKING_ID)!!
            Log.e(TAG, mBookingId)
        }
        if (intent.hasExtra(Constants.NOTIFI_TYPE)) {
            mType = intent.getStringExtra(Constants.NOTIFI_TYPE)!!
            Log.e(TAG, mType)
        }
        // If the URL extra is present but null or empty, the activity closes. If the extra is
        // absent, nothing is loaded and the activity stays open.
        if (intent.hasExtra(Constants.NOTIFI_URL)) {
            val mUrl = intent.getStringExtra(Constants.NOTIFI_URL)
            if (!mUrl.isNullOrEmpty()) {
                findViewById<WebView>(R.id.mWebView).loadUrl(mUrl)
            } else {
                finish()
            }
        }
        onClick()
        openURL()
    }

    /**
     * Requires mBaseUrl to be non-null and at least four characters long. For example, a
     * 20-character base URL keeps its first 16 characters, and onPageStarted matches against that
     * shorter prefix.
     */
    private fun onClick() {
        findViewById<ImageView>(R.id.mBack).setOnClickListener {
            onBackPressed()
        }
        // Drop the last four characters of the base URL
        mBaseUrl = mBaseUrl!!.substring(0, mBaseUrl!!.length - 4)
    }

    private fun openURL() {
        enableLoadingBar(true)
        // The cache is cleared here before pages load, and again in onPageFinished after each
        // page.
        findViewById<WebView>(R.id.mWebView).clearCache(true)
        findViewById<WebView>(R.id.mWebView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.mWebView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.mWebView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.mWebView).settings.setBuiltInZoomControls(false)
        findViewById<WebView>(R.id.mWebView).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.mWebView).webChromeClient = MyWebChromeClient()
        findViewById<WebView>(R.id.mWebView).webViewClient = MyWebViewClient()
    }

    /**
     * Steps back through WebView history first. Only when there is no history left does it fall
     * through to the dialog or normal back handling.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.mWebView).canGoBack()) {
            findViewById<WebView>(R.id.mWebView).goBack()
        } else {
            if (mType.isNotBlank()) {
                val dialog = CustomDialog(this, object : CustomDialog.DialogListener() {
                    override fun okClick() {
                        super.okClick()
                        freeBookingHoldup()
                    }
                })
                dialog.show(getString(R.string.app_name), getString(R.string.payment_failed_back))
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Both onError and onSuccess finish the activity, so it closes whatever the server answers. No
     * result is set on this path, so the caller receives the default RESULT_CANCELED.
     */
    private fun freeBookingHoldup() {
        if (mBookingId.isNotBlank()) {
            val presenter = UserPresenter(this@WebViewActivity)
            presenter.setView(object : IUserView() {
                override fun enableLoadingBar(enable: Boolean) {
                    this@WebViewActivity.enableLoadingBar(enable)
                }

                override fun onError(reason: String) {
                    finish()
                }

                override fun onTokenExpired() {
                    this@WebViewActivity.onTokenExpired()
                }

                override fun onSuccess(message: String) {
                    super.onSuccess(message)
                    finish()
                }
            })
            presenter.paymentFailedOnBack(mType, mBookingId)
        } else {
            finish()
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // The alert is shown as a native dialog. Cancelling the JsResult and returning true
            // makes the page's alert call return at once instead of waiting for the dialog.
            AlertDialog.Builder(this@WebViewActivity)
                .setMessage(message)
                .setNeutralButton("OK", DialogInterface.OnClickListener { dialog, which ->
                    dialog?.dismiss()
                })
                .show()
            result?.cancel()
            return true
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            enableLoadingBar(false)
            view.clearCache(true)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.e(TAG, url.toString())
            val intent = Intent()
            try {
                // If parsing fails, the error is logged and the result intent is still sent, just
                // without a message.
                val message = Uri.parse(url).getQueryParameter("message")
                if (!message.isNullOrBlank()) {
                    intent.putExtra(Constants.MESSAGE, message)
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "ERROR : ${e.message}")
            }
            // Uses a prefix match, so a success URL with any query string still counts. Success is
            // checked before fail, and any other URL loads normally.
            if (url.toString().startsWith(mBaseUrl + Constants.PAYMENT_SUCCESS)) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (url.toString().startsWith(mBaseUrl + Constants.PAYMENT_FAIL)) {
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            } else {
                super.onPageStarted(view, url, favicon)
            }
        }
    }
}
