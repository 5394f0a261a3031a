package com.alnobex.presenter

import android.util.Log

import com.alnobex.utility.MyApplication

abstract class ApiRequester{
    /**
     * Read once at construction, so later connectivity changes are not seen unless this is
     * reassigned.
     */
    var isNetworkAvailable: Boolean = MyApplication.mAppInstance.isNetworkAvailable()

    init {
        Log.e(ApiRequester::class.java.name,"request initialisation with network : $isNetworkAvailable")
    }
}
