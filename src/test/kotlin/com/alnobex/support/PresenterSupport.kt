package com.alnobex.support

import com.alnobex.api.ApiService
import com.alnobex.models.CallLogModel
import com.alnobex.models.FireUser
import com.alnobex.models.OfferCarModel
import com.alnobex.models.OfferRideModel
import com.alnobex.models.UserModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.utility.MyApplication
import com.alnobex.views.IUserView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/** An IUserView that keeps every callback a presenter fires, by name, with its arguments. */
class RecordingView : IUserView() {
    val events = ArrayList<Pair<String, List<Any?>>>()
    private fun add(name: String, vararg args: Any?) { events.add(name to args.toList()) }

    override fun enableLoadingBar(enable: Boolean) {}
    override fun onError(reason: String) = add("onError", reason)
    override fun onTokenExpired() = add("onTokenExpired")
    override fun onSuccess(model: Any) = add("onSuccess", model)
    override fun onSuccess(message: String) = add("onSuccess", message)
    override fun onUserModel(mUser: UserModel) = add("onUserModel", mUser)
    override fun onOfferRideList(list: ArrayList<OfferRideModel>) = add("onOfferRideList", list)
    override fun onOfferCarList(list: ArrayList<OfferCarModel>, message: String) = add("onOfferCarList", list, message)
    override fun onUserList(list: ArrayList<FireUser>) = add("onUserList", list)
    override fun onCallLogList(list: ArrayList<CallLogModel>, next_page_url: String?) = add("onCallLogList", list, next_page_url)

    /** Waits for the callback [name] and returns its arguments; any other ending (error, expiry) fails at once. */
    fun await(name: String): List<Any?> {
        waitFor { events.any { it.first in listOf(name, "onError", "onTokenExpired") } }
        val e = events.first { it.first in listOf(name, "onError", "onTokenExpired") }
        if (e.first != name) throw AssertionError("expected $name, got $e")
        return e.second
    }
}

/** Runs [call] on a new UserPresenter (built as the screens build it, with the stored token) and returns its view. */
fun present(call: UserPresenter.() -> Unit): RecordingView {
    val view = RecordingView()
    UserPresenter(MyApplication.mAppInstance).apply { setView(view) }.call()
    return view
}

/** Logs [member] in through UserPresenter.login, as the login screen does; returns the profile it ends with. */
fun logInThroughPresenter(member: Member): UserModel = present { login(member.email, member.password) }.await("onUserModel")[0] as UserModel

/** Puts a counting wrapper around the app's ApiService; returns the first argument of each call to [method]. */
fun watchApi(method: String): List<Any?> {
    val app = MyApplication.mAppInstance
    val real = app.apiService
    val seen = ArrayList<Any?>()
    app.apiService = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, args ->
        if (m.name == method) seen.add(args?.firstOrNull())
        try { m.invoke(real, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
    } as ApiService
    return seen
}
