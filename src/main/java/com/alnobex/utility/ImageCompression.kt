package com.alnobex.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Scales a picked or captured image down to fit inside a width and height, keeping its aspect
 * ratio, and reports the path of the result to the listener. An image that already fits is
 * reported under its own path; a scaled one is written as a new JPEG in
 * Constants.tempImageLocation. If the file cannot be read or written the listener gets null.
 */
class ImageCompression(context: Context, private val listener: CompleteListener) {

    fun resizeImageFile(file: File, maxWidth: Int, maxHeight: Int) {
        listener.onComplete(resize(file, maxWidth, maxHeight))
    }

    private fun resize(file: File, maxWidth: Int, maxHeight: Int): String? {
        val size = SizeFromImage(file.absolutePath)
        val width = size.width()
        val height = size.height()
        if (width <= 0 || height <= 0) return null
        if (width <= maxWidth && height <= maxHeight) return file.absolutePath

        try {
            // Decode at the largest power-of-two step that is still at least the target size, then
            // scale the rest of the way exactly.
            val scale = Math.min(maxWidth.toDouble() / width, maxHeight.toDouble() / height)
            val targetWidth = Math.max(1, Math.round(width * scale).toInt())
            val targetHeight = Math.max(1, Math.round(height * scale).toInt())
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            while (width / (options.inSampleSize * 2) >= targetWidth && height / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
            val scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)

            val dir = File(Constants.tempImageLocation)
            dir.mkdirs()
            val out = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            if (scaled !== decoded) scaled.recycle()
            decoded.recycle()
            return out.absolutePath
        } catch (e: Exception) {
            Log.e("ImageCompression", "Error : " + e.message)
            return null
        }
    }

    interface CompleteListener {
        fun onComplete(filePath: String?)
    }
}
