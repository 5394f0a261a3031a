/*
 * Each request is rebuilt with both headers, header() replacing any value already set under the
 * same name, and then passed on down the chain.
 */
package com.alnobex.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app's language and version to every request.
 */
class CustomInterceptor(private val language: String, private val appVersion: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept-Language", language)
            .header("App-Version", appVersion)
            .build()
        return chain.proceed(request)
    }
}
