/*
 * Shows each ImageModel's full_url as a Glide-loaded page, from an imageList that callers assign.
 * Tapping a page opens StfalconImageViewer over every non-null URL, starting at the tapped image.
 * instantiateItem returns the inflated view itself as the page key. destroyItem removes that view,
 * and isViewFromObject matches it by equality.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alnobex.R
import com.alnobex.models.ImageModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.stfalcon.imageviewer.StfalconImageViewer

class ViewPagerAdapter(private val context: Context) : PagerAdapter() {
    var imageList: ArrayList<ImageModel> = ArrayList<ImageModel>()

    override fun getCount(): Int {
        return imageList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The root of custom_layout must be an ImageView, since the view is cast to one for Glide.
        val view = inflater.inflate(R.layout.custom_layout, null)
        // Entries with a null full_url get no load and keep the layout's own content. A failed
        // load shows ic_car_dummy, and override(400) asks Glide for a 400 by 400 pixel target.
        if (imageList.isNotEmpty() && imageList[position].full_url != null) {
            Glide.with(context)
                    .load(imageList[position].full_url)
                    .apply(RequestOptions().error(R.drawable.ic_car_dummy).override(400))
                    .into(view as ImageView)
        }
        view.setOnClickListener {
            showImage(position)
        }
        // Add the view to the ViewPager
        val viewPager = container as ViewPager
        viewPager.addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Remove the view from the ViewPager
        val viewPager = container as ViewPager
        viewPager.removeView(obj as View)
    }

    private fun showImage(position: Int) {
        val imageUrls: MutableList<String> = ArrayList<String>()
        for (list in imageList) {
            list.full_url?.let { imageUrls.add(it) }
        }
        // Maps the pager index to an index in the filtered URL list by counting the non-null URLs
        // before it. For example, with URLs [a, null, c], tapping position 2 gives take(2).count =
        // 1, which is c in [a, c]. With no URLs the result is -1, but the size check below skips
        // the viewer.
        val startPosition = imageList.take(position).count { it.full_url != null }.coerceAtMost(imageUrls.size - 1)
        if (imageUrls.size > 0) {
            StfalconImageViewer.Builder(
                context,
                imageUrls
            ) { view, image -> Glide.with(context).load(image).into(view) }.withStartPosition(
                startPosition
            ).show()
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
