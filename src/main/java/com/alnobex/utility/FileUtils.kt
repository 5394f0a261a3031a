package com.alnobex.utility

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import java.io.File

/**
 * Turns the Uris that pickers return into files that can be read and uploaded.
 */
object FileUtils {

    /**
     * The file-system path behind uri: the path itself for a plain path or a file:// Uri, else
     * the provider's own file when it names a readable one, else a copy of the content made in
     * the cache directory under the provider's display name.
     */
    fun getPath(context: Context, uri: Uri): String {
        if (uri.scheme == null || "file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path.toString()
        }
        var name: String? = null
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataIndex >= 0) {
                        val data = cursor.getString(dataIndex)
                        if (data != null && File(data).canRead()) return data
                    }
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val file = File(context.cacheDir, (name ?: uri.lastPathSegment ?: System.currentTimeMillis().toString()).substringAfterLast('/'))
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return file.path
    }
}
