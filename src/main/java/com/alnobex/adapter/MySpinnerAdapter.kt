/*
 * Styles spinner rows with the app's medium Roboto font at 13sp. The closed spinner shows fixed
 * placeholder labels in grey and everything else in black. The open dropdown greys only the row at
 * index 0, whatever its text.
 */
package com.alnobex.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.alnobex.R
import com.alnobex.utility.MyApplication

class MySpinnerAdapter(context: Context, resource: Int, items: List<String?>)
    : ArrayAdapter<String?>(context, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The superclass inflates or reuses the resource layout and fills in the item text, so the
        // cast needs that layout's root to be a TextView.
        val view = super.getView(position, convertView, parent) as TextView
        view.setTypeface(MyApplication.getMAppInstance().fontRobotoMedium)
        view.setTextColor(ContextCompat.getColor(context, R.color.black))
        view.textSize=13.0f
        // Placeholder entries are shown in grey
        if (view.text.toString().equals("Gender") ||
            view.text.toString().equals("Age") ||
            view.text.toString().equals("Country") ||
            view.text.toString().equals("Fuel Type") ||
            view.text.toString().equals("Select Model") ||
            view.text.toString().equals("MM") ||
            view.text.toString().equals("YYYY") ||
            view.text.toString().equals("Body Type") ||
            view.text.toString().equals("Gearbox Type")
        ) {
            view.setTextColor(ContextCompat.getColor(context, R.color.grey))
        } else {
            // Reset to black because a recycled convertView may still be grey from an earlier
            // placeholder.
            view.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tv = super.getDropDownView(position, convertView, parent) as TextView
        tv.setTypeface(MyApplication.getMAppInstance().fontRobotoMedium)
        tv.textSize=13.0f
        // Here the row is picked by index, not by text, so any item placed first is greyed. The
        // else branch resets recycled rows to black.
        if (position == 0) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.grey))
        } else {
            tv.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
        return tv
    }

}
