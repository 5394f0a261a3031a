/*
 * Lists call logs in a paged RecyclerView with pull-to-refresh. setCallLogInit loads the first
 * page through a new UserPresenter and replaces the adapter's rows. When the adapter asks for
 * more, getMoreCallLog loads the page at mNextPageUrl and appends it. Every response stores the
 * next-page URL that decides whether more can be loaded. The loading, error and token-expired
 * callbacks do nothing here.
 */
package com.alnobex.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.R
import com.alnobex.adapter.ListCallLogAdapter
import com.alnobex.models.CallLogModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView

class CallLogFragment : Fragment() {
    lateinit var fragmentView: View
    private var mCallLogPresenter: UserPresenter?=null
    /**
     * Starts null, so no further page is requested before the first response sets it.
     */
    var mNextPageUrl: String?=null
    private lateinit var adapter: ListCallLogAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        fragmentView=inflater.inflate(R.layout.fragment_call_log, container, false)
        // A null next-page URL (the presenter passes a JSON null as the text "null") marks the last
        // page, so scrolling to the end requests nothing more.
        adapter= ListCallLogAdapter(activity!!, object : ListCallLogAdapter.CallBack{
            override fun getMoreLog() {
                if (mNextPageUrl!=null && mNextPageUrl!="null")
                getMoreCallLog()
            }
        })
        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager= LinearLayoutManager(activity)
        fragmentView.findViewById<RecyclerView>(R.id.mRecyclerView).adapter= adapter
        fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is cleared at once rather than when data returns. The reload then
                // replaces all rows and restarts paging from the first page.
                fragmentView.findViewById<SwipeRefreshLayout>(R.id.mRefresh).isRefreshing=false
                setCallLogInit()
            }
        })
        setCallLogInit()
        return fragmentView
    }
    private fun setCallLogInit() {
        // A new presenter is built for each load and replaces the previous one along with its
        // callbacks.
        mCallLogPresenter= UserPresenter(activity!!)
        mCallLogPresenter?.setView(object: IUserView(){
            override fun enableLoadingBar(enable: Boolean) {

            }
            override fun onError(reason: String) {

            }
            override fun onTokenExpired() {

            }
            override fun onCallLogList(list: ArrayList<CallLogModel>, next_page_url: String?) {
                super.onCallLogList(list, next_page_url)
                mNextPageUrl=next_page_url
                // Replaces any rows already loaded, so a refresh starts over from the first page.
                adapter.mFilterList = list
                adapter.notifyDataSetChanged()
                // Shows the no-call-logs text when the first page comes back empty, hides it otherwise.
                fragmentView.findViewById<TextView>(R.id.mNoCallLogs).visibility=if (list.size==0) View.VISIBLE else View.GONE
            }
        })
        mCallLogPresenter?.getCallLog()
    }
    private fun getMoreCallLog() {
        mCallLogPresenter= UserPresenter(activity!!)
        mCallLogPresenter?.setView(object: IUserView(){
            override fun enableLoadingBar(enable: Boolean) {

            }
            override fun onError(reason: String) {

            }
            override fun onTokenExpired() {

            }
            override fun onCallLogList(list: ArrayList<CallLogModel>, next_page_url: String?) {
                super.onCallLogList(list, next_page_url)
                mNextPageUrl=next_page_url
                // Adds the new page after the rows already shown. The empty-list text keeps the
                // state set by the first page.
                adapter.mFilterList.addAll(list)
                adapter.notifyDataSetChanged()

            }
        })
        // toString would turn a null URL into "null", but getMoreLog only calls this when the URL
        // is neither.
        mCallLogPresenter?.getMoreCallLogData(mNextPageUrl.toString())
    }
}
