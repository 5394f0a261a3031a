/*
 * Download callbacks the app implements, free of networking-library types.
 */
package com.alnobex.presenter

interface DownloadListener {

    fun onDownloadComplete()
    fun onDownloadProgress(bytesDownloaded: Long,totalBytes:Long)
    fun onError()

}
