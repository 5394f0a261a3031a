/*
 * Lists users from one of two parcelable lists passed in the intent: BookCarModel entries under
 * NOTIFI_BOOK_CAR_LIST or BookRideModel entries under NOTIFI_BOOK_RIDE_LIST. ListUserAdapter
 * receives the present list and null for the other. If neither extra is present, no adapter is
 * set. onClick then sets the title and the back button.
 */
package com.alnobex.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnobex.R
import com.alnobex.adapter.ListUserAdapter
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.BookCarModel
import com.alnobex.models.BookRideModel
import com.alnobex.utility.Constants

class ListUsersActivity : BaseActivity() {
    private lateinit var mAdapter: ListUserAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_users)
        // The layout manager is set before either branch attaches an adapter.
        findViewById<RecyclerView>(R.id.mRecyclerView).setLayoutManager(LinearLayoutManager(this))
        if (intent.hasExtra(Constants.NOTIFI_BOOK_CAR_LIST)) {
            var mCarDetailList = intent.getParcelableArrayListExtra<BookCarModel>(Constants.NOTIFI_BOOK_CAR_LIST)
            mAdapter = ListUserAdapter(this, mCarDetailList, null)
            findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
            mAdapter.notifyDataSetChanged()

        }
        // This check runs after the car branch, so when both extras are present the ride-list
        // adapter replaces the car-list one.
        if (intent.hasExtra(Constants.NOTIFI_BOOK_RIDE_LIST)) {
            var mRideUsersList =
                intent.getParcelableArrayListExtra<BookRideModel>(Constants.NOTIFI_BOOK_RIDE_LIST)
            mAdapter =
                ListUserAdapter(this, null, mRideUsersList)
            findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
            mAdapter.notifyDataSetChanged()
        }

        onClick()
    }

    /**
     * Besides the back handler, this also sets the screen title.
     */
    private fun onClick() {
        findViewById<TextViewRobotoMedium>(R.id.mTitle).setText(getString(R.string.users))
        findViewById<ImageView>(R.id.mBack).setOnClickListener(
            View.OnClickListener {
                onBackPressed()
            }
        )


    }
}
