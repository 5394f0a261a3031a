/*
 * Shows a two-tab pager. The first page is a CurrentFragment titled "Current" and the second a
 * HistoryFragment titled "History". onCreateView builds the nested TabAdapter on the child
 * fragment manager and ties the TabLayout to the ViewPager. It then fills the adapter's two
 * parallel lists and notifies it so that the pages and tabs appear. Any arguments given to this
 * fragment are passed on to the CurrentFragment.
 */
package com.alnobex.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alnobex.R
import com.google.android.material.tabs.TabLayout

class ActivitiesFragment : Fragment() {
    private lateinit var fragmentView: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        fragmentView= inflater.inflate(R.layout.fragment_activities, container, false)
        // The adapter is attached while still empty, so both pages only show up after the
        // notifyDataSetChanged call below.
        fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter= TabAdapter(childFragmentManager)
        fragmentView.findViewById<TabLayout>(R.id.mTabLayout).setupWithViewPager(fragmentView.findViewById<ViewPager>(R.id.mViewPager))
        // ViewPager raises limits below 1 to 1, so the page next to the visible one is still kept
        // alive.
        fragmentView.findViewById<ViewPager>(R.id.mViewPager).offscreenPageLimit=0
        val currentFragment= CurrentFragment()
        // The Current page gets this fragment's arguments unchanged, or none when there are none.
        if (arguments!=null) {
            Log.e("ActivitiesFragment", "HERE I M 5")
            currentFragment.arguments=arguments
        }
        val historyFragment= HistoryFragment()
        (fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter as TabAdapter).mFragmentList.add(currentFragment)
        (fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter as TabAdapter).mFragmentList.add(historyFragment)
        (fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter as TabAdapter).mFragmentTitle.add("Current")
        (fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter as TabAdapter).mFragmentTitle.add("History")
        (fragmentView.findViewById<ViewPager>(R.id.mViewPager).adapter as TabAdapter).notifyDataSetChanged()

        return fragmentView;

    }

    @SuppressLint("WrongConstant")
    class TabAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm,1) {
        /**
         * Parallel to mFragmentList: entry i titles page i. Both lists must grow together, or
         * getPageTitle fails with IndexOutOfBoundsException.
         */
        var mFragmentTitle: ArrayList<String> = ArrayList()
        var mFragmentList: ArrayList<Fragment> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }
        /**
         * The page count comes from the fragment list alone, not from the titles.
         */
        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitle[position]
        }

    }


}
