/*
 * Implements the user view callbacks with no behaviour except passing success on to the base
 * class.
 */
package com.alnobex.activities.chat

import com.alnobex.views.IUserView

class ChatUserView:IUserView() {

    override fun onSuccess(model: Any) {
        super.onSuccess(model)
    }

    override fun enableLoadingBar(enable: Boolean) {
    }

    override fun onError(reason: String) {
    }

    override fun onTokenExpired() {
    }
}
