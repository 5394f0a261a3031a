package com.alnobex.openlive.activities.utils

import android.content.Context
import java.io.File

object FileUtil {

    /**
     * The engine's log file in the app's external files folder (internal storage when there is
     * none); the folder is created if missing.
     */
    fun initializeLogFile(context: Context): String {
        val folder = context.getExternalFilesDir(null) ?: context.filesDir
        folder.mkdirs()
        return File(folder, "rtc.log").absolutePath
    }
}
