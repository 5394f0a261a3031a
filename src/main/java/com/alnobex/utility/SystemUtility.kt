package com.alnobex.utility

import java.io.IOException

import okhttp3.FormBody
import okhttp3.ResponseBody

/**
 * Request and response helpers shared by the presenters.
 */
object SystemUtility {

    /**
     * The whole body as text; an empty string when there is no body or it cannot be read, which
     * the callers' JSON parsing then reports as an error.
     */
    fun bodyToString(body: ResponseBody?): String {
        if (body == null) return ""
        return try {
            body.string()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * A form whose fields pair keys[i] with values[i]. A null value leaves its field out.
     */
    fun createBuilder(keys: Array<String>, values: Array<out String?>): FormBody.Builder {
        val builder = FormBody.Builder()
        for (i in keys.indices) {
            val value = values[i] ?: continue
            builder.add(keys[i], value)
        }
        return builder
    }
}
