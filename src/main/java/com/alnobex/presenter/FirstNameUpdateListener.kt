/*
 * Runs when an earlier Firebase task completes and, if that task succeeded, writes first_name
 * under FIRE_USER/<key>. It also holds the state every later step reads back through its outer
 * chain: the presenter, database reference, user key, user model and success message.
 */
package com.alnobex.presenter

import com.alnobex.models.UserModel
import com.alnobex.utility.Constants
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference

import kotlin.jvm.internal.Ref

/**
 * First step of the Firebase profile update chain: first name, then last name, then e-mail.
 */
class FirstNameUpdateListener(val outer: UserPresenter, val mDatabaseReference: DatabaseReference, val mPreferences: Ref.ObjectRef<*>, val userModel: UserModel, val message: String) : OnCompleteListener<Void> {
    /**
     * The key is cast from mPreferences.element at each step, so a non-String value throws
     * ClassCastException.
     */
    override fun onComplete(it: Task<Void>) {
        if (it.isSuccessful) {
            mDatabaseReference.child(Constants.FIRE_USER)
                    .child(mPreferences.element as String)
                    .child(Constants.FIRST_NAME)
                    .setValue(userModel.first_name)
                    .addOnCompleteListener (LastNameUpdateListener(this))
        } else {
            // A failure stops the chain here, and no later field gets written.
            outer.onServerError()
        }
    }
}
