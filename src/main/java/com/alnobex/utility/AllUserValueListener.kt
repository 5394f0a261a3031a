package com.alnobex.utility

import android.util.Log

import com.alnobex.models.FireUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Hands every user under the users node to getAllUser, one call each, together with the number of
 * users. Runs again for all users on every change under the node.
 */
class AllUserValueListener(private val mFireHelper: FireHelper) : ValueEventListener {

    private val TAG = AllUserValueListener::class.java.name

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val mCount = dataSnapshot.children.count()
        for (mUserSnapshot in dataSnapshot.children) {
            try {
                val user = mUserSnapshot.getValue<FireUser>(FireUser::class.java)
                mFireHelper.mFireListener?.getAllUser(user, mCount)
            } catch (e: Exception) {
                Log.e(TAG, "getAllUser Exception : " + e.message)
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        mFireHelper.mFireListener?.onCancelled(error.message)
    }
}
