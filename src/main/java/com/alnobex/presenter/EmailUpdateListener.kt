/*
 * Third step of the chain. Once the last-name write succeeds, it writes the model's email under
 * the same user key and hands the result on to UpdateCompleteListener.
 */
package com.alnobex.presenter

import com.alnobex.utility.Constants
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class EmailUpdateListener(val outer: LastNameUpdateListener) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        if (it.isSuccessful) {
            // outer.outer is the FirstNameUpdateListener, which holds the reference, key and
            // model.
            outer.outer.mDatabaseReference.child(Constants.FIRE_USER)
                    .child(outer.outer.mPreferences.element as String)
                    .child(Constants.EMAIL)
                    .setValue(outer.outer.userModel.email)
                    .addOnCompleteListener(UpdateCompleteListener(this))
        } else {
            outer.outer.outer.onServerError()
        }
    }
}
