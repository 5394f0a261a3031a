/*
 * Last step of the chain: once the email write succeeds, it shows the stored message on the
 * presenter's view, and otherwise it reports a server error.
 */
package com.alnobex.presenter

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class UpdateCompleteListener(val outer: EmailUpdateListener) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        if (it.isSuccessful) {
            // Four outer hops reach the presenter, and three reach the FirstNameUpdateListener
            // that holds message.
            outer.outer.outer.outer.view.onSuccess(
                    outer.outer.outer.message
            )
        }else{
            outer.outer.outer.outer.onServerError()
        }
    }
}
