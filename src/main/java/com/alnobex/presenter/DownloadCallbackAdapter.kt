/*
 * Adapts the networking library's download callbacks to the app's DownloadListener. It forwards
 * completion and errors, then logs each one; the error details stay here because the app's onError
 * takes no arguments.
 */
package com.alnobex.presenter

import android.util.Log

import com.androidnetworking.error.ANError

class DownloadCallbackAdapter(val mDownloadListener: DownloadListener) : com.androidnetworking.interfaces.DownloadListener {

    override fun onDownloadComplete() {
        mDownloadListener.onDownloadComplete()
        Log.e("DownloadCallbackAdapter","onDownloadComplete")

    }

    /**
     * The ?. calls let a null anError through without throwing, and the listener is told before
     * the stack trace is printed.
     */
    override fun onError(anError: ANError?) {
        mDownloadListener.onError()
        anError?.printStackTrace()

        Log.e("DownloadCallbackAdapter","onError  +"+anError?.message)

    }


}
