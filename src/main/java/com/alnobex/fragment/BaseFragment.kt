/*
 * An error first hides the loading bar, then shows the reason as a short toast; when the fragment
 * is not hosted by a BaseActivity, the loading and token-expiry calls do nothing.
 */
package com.alnobex.fragment

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alnobex.activities.BaseActivity
import com.alnobex.views.BaseView

/**
 * Base of the tab fragments: the BaseView callbacks go to the host BaseActivity.
 */
open class BaseFragment : Fragment(), BaseView {

    override fun enableLoadingBar(enable: Boolean) {
        (activity as? BaseActivity)?.enableLoadingBar(enable)
    }

    override fun onError(reason: String) {
        enableLoadingBar(false)
        toast(reason)
    }

    override fun onTokenExpired() {
        (activity as? BaseActivity)?.onTokenExpired()
    }

    fun toast(msg: String) {
        // Skipped once the fragment is detached and has no context.
        if (context != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
