package com.alnobex.presenter

import com.alnobex.views.BaseView

open class BasePresenter<I: BaseView> : ApiRequester(){
    /**
     * Must be assigned before any callback reads it, or access throws
     * UninitializedPropertyAccessException.
     * The JVM accessors are renamed so getView()/setView() below can also be called from Kotlin.
     */
    @get:JvmName("viewProperty") @set:JvmName("viewProperty")
    lateinit var view: I

    fun getView(): I = view

    fun setView(view: I) {
        this.view = view
    }
}
