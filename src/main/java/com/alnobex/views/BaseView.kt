/*
 * Declares loading-bar, error and token-expiry callbacks that implementing views must supply.
 */
package com.alnobex.views

interface BaseView {

    fun enableLoadingBar(enable: Boolean)
    fun onError(reason: String)
    fun onTokenExpired()
}
