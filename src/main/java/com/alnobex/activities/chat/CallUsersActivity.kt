/*
 * Shows users passed in the launching intent and lets the user pick up to three of them for a
 * call. onCreate builds the adapter with a selection callback, wires the RecyclerView, sets the
 * title and back button, then loads the intent's user list into both adapter lists. Each tap flips
 * a user's flag, updates the id-keyed mCallMembers map and keeps the floating button visible only
 * while the map is non-empty.
 */
package com.alnobex.activities.chat

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.adapter.ListCallUserAdapter
import com.alnobex.customView.TextViewRobotoMedium
import com.alnobex.models.FireUser
import com.alnobex.utility.Constants
import com.github.clans.fab.FloatingActionButton

class CallUsersActivity : AppCompatActivity() {
    /**
     * Selected users keyed by id string; its size enforces the three-member limit and decides
     * whether the floating button shows.
     */
    private var mCallMembers = HashMap<String, FireUser>()
    private lateinit var adapter: ListCallUserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_users)
        adapter = ListCallUserAdapter(this, object : ListCallUserAdapter.UserSelectListener {
            override fun onUserSelect(mFireUser: FireUser) {
                Log.e("CallUsersActivity", "ON CLICK -- ${mCallMembers.size}")
                // Flips the flag on the adapter entry matching the tapped user; the branch below
                // then adds or removes that user.
                adapter.mList[adapter.mList.indexOf(mFireUser)].isSelected =
                    !mFireUser.isSelected
                if (mFireUser.isSelected) {
                    // Example: with three users already chosen, a fourth tap flips the flag back,
                    // so the row stays unselected and the map keeps three entries.
                    if (mCallMembers.size < 3) {
                        mCallMembers[mFireUser.id.toString()] = mFireUser
                    } else {
                        // At most three members can be selected; undo the toggle
                        adapter.mList[adapter.mList.indexOf(mFireUser)].isSelected =
                            !adapter.mList[adapter.mList.indexOf(mFireUser)].isSelected
                    }
                } else {
                    mCallMembers.remove(mFireUser.id.toString())
                }
                // Redraws only the tapped row so its new selection state shows.
                adapter.notifyItemChanged(adapter.mList.indexOf(mFireUser))
                if (mCallMembers.size > 0) {
                    findViewById<FloatingActionButton>(R.id.mFloatingButton).visibility =
                        View.VISIBLE
                } else {
                    findViewById<FloatingActionButton>(R.id.mFloatingButton).visibility =
                        View.GONE
                }
            }
        })
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter =
            adapter
        // The divider reads its orientation from the layout manager set above, so this must run
        // after that assignment.
        findViewById<RecyclerView>(R.id.mRecyclerView)
            .addItemDecoration(
                DividerItemDecoration(
                    findViewById<RecyclerView>(R.id.mRecyclerView).context,
                    (findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager as LinearLayoutManager).orientation
                )
            )
        // Runs after the adapter is created, since setData fills the lateinit adapter's lists.
        onClick()
        setData()

    }

    private fun onClick() {
        findViewById<TextViewRobotoMedium>(R.id.mTitle).text = getString(R.string.select_user)
        findViewById<ImageView>(R.id.mBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    private fun setData() {
        // Both lists are cleared first so a repeated call does not duplicate users; without the
        // intent extra the list stays empty.
        adapter.mList.clear()
        adapter.mFilterList.clear()
        if (intent.hasExtra(Constants.NOTIFI_USER_LIST)) {
            val data = intent.getParcelableArrayListExtra<FireUser>(Constants.NOTIFI_USER_LIST)
            Log.e("CallUsersActivity", data.size.toString())
            adapter.mList.addAll(data)
            adapter.mFilterList.addAll(data)
            adapter.notifyDataSetChanged()
        }
    }
}
