package com.alnobex.utility

import android.graphics.BitmapFactory

/**
 * Reads the pixel size of an image file from its header only, without decoding the pixels. Both
 * sizes are -1 when the path is null or the file is not a readable image.
 */
class SizeFromImage(path: String?) {

    private val options = BitmapFactory.Options()

    init {
        options.inJustDecodeBounds = true
        options.outWidth = -1
        options.outHeight = -1
        if (path != null) BitmapFactory.decodeFile(path, options)
    }

    fun width(): Int = options.outWidth

    fun height(): Int = options.outHeight
}
