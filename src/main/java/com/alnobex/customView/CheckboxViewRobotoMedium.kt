package com.alnobex.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

import com.alnobex.utility.MyApplication

/**
 * CheckBox that draws its text with the app's Roboto Medium typeface.
 */
class CheckboxViewRobotoMedium : AppCompatCheckBox {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        typeface = MyApplication.mAppInstance.fontRobotoMedium
    }
}
