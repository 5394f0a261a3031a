/*
 * Click listener whose onClick does nothing, so views given it take clicks without any effect.
 */
package com.alnobex.activities.chat

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) = Unit
}
