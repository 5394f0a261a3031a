/*
 * Passes the library's download progress byte counts to the app's DownloadListener unchanged, with
 * no scaling or throttling.
 */
package com.alnobex.presenter

import com.androidnetworking.interfaces.DownloadProgressListener

class DownloadProgressForwarder(val mDownloadListener: DownloadListener) : DownloadProgressListener {

    override fun onProgress(bytesDownloaded: Long, totalBytes: Long) {
        mDownloadListener.onDownloadProgress(bytesDownloaded, totalBytes)
    }

}
