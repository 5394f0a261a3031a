package com.alnobex.presenter

import com.alnobex.views.BaseView

open class BasePresenter<I: BaseView> : ApiRequester(){
    /**
     * Must be assigned before any callback reads it, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: I
}
