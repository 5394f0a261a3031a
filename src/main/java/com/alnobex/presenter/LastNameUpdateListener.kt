/*
 * Second step of the chain. Once the first-name write succeeds, it writes last_name from the same
 * model under the same key and chains EmailUpdateListener; on failure it calls the presenter's
 * onServerError instead.
 */
package com.alnobex.presenter

import com.alnobex.utility.Constants
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LastNameUpdateListener (val outer: FirstNameUpdateListener) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        if (it.isSuccessful) {
            outer.mDatabaseReference.child(Constants.FIRE_USER)
                    .child(outer.mPreferences.element as String)
                    .child(Constants.LAST_NAME)
                    .setValue(outer.userModel.last_name)
                    .addOnCompleteListener(EmailUpdateListener(this))
        } else {
            outer.outer.onServerError()
        }    }
}
