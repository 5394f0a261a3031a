package com.alnobex.presenter

import android.util.Log

import com.alnobex.utility.MyApplication

abstract class ApiRequester{
    /**
     * Asked of the system on every call, so a presenter kept for a long time sees the current state.
     */
    fun isNetworkAvailable(): Boolean = MyApplication.mAppInstance.isNetworkAvailable()

    init {
        Log.e(ApiRequester::class.java.name,"request initialisation with network : ${isNetworkAvailable()}")
    }
}
