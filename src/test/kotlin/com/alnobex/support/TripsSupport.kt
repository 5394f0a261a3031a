package com.alnobex.support

import android.app.*
import android.content.*
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnobex.activities.*
import com.alnobex.activities.findCar.BookCarActivity
import com.alnobex.activities.profile.WebViewActivity
import com.alnobex.fragment.*
import com.alnobex.models.LocationModel
import com.google.android.material.tabs.TabLayout
import com.alnobex.utility.*
import com.google.gson.*
import okhttp3.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.util.*

/** The host's geocoder answering for a few cities (the nearest within 60 km), as a device's would. */
@Implements(Geocoder::class)
class CarCityGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val city = listOf("Johannesburg" to doubleArrayOf(-26.2041, 28.0473), "Pretoria" to doubleArrayOf(-25.7479, 28.2293),
            "Durban" to doubleArrayOf(-29.8587, 31.0218), "Polokwane" to doubleArrayOf(-23.9045, 29.4689))
            .map { (name, p) -> name to FloatArray(1).also { Location.distanceBetween(latitude, longitude, p[0], p[1], it) }[0] }
            .filter { it.second < 60_000 }.minByOrNull { it.second }?.first ?: return emptyList()
        return listOf(Address(Locale.US).apply { locality = city; this.latitude = latitude; this.longitude = longitude })
    }
}

/** Waits until the app starts an activity of [type] (skipping any other starts); returns its intent. */
fun awaitStarted(type: Class<out Activity>): Intent {
    val app = shadowOf(MyApplication.mAppInstance)
    var found: Intent? = null
    waitFor {
        while (found == null) {
            val i = app.nextStartedActivity ?: break
            if (i.component?.className == type.name) found = i
        }
        found != null
    }
    return found!!
}

/** Waits until the app starts an activity of [type] and creates it from the app's intent. */
fun <T : Activity> awaitActivity(type: Class<T>): T = Robolectric.buildActivity(type, awaitStarted(type)).setup().get()

/** Logs in through the log-in screen and opens the tabs the app lands on. */
fun signInAs(m: Member): TabBarActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etUserName)!!.setText(m.email)
    login.findViewById<EditText>(R.id.etPassword)!!.setText(m.password)
    login.click(R.id.bt_login)
    return awaitActivity(TabBarActivity::class.java)
}

/** Opens a tab of the tab screen (0 home, 1 notifications, 2 activities, 3 profile). */
fun TabBarActivity.openTab(i: Int) {
    findViewById<TabLayout>(R.id.mTabLayout)!!.getTabAt(i)!!.select()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Pulls to refresh, as a swipe down would. */
fun SwipeRefreshLayout.pull() {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    isRefreshing = true
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The Activities tab's Current / History pages (the tab must be open). */
fun TabBarActivity.currentView(): View = activitiesPage(CurrentFragment::class.java)
fun TabBarActivity.historyView(): View = activitiesPage(HistoryFragment::class.java)
private fun TabBarActivity.activitiesPage(type: Class<out Fragment>): View =
    supportFragmentManager.fragments.filterIsInstance<ActivitiesFragment>().single()
        .childFragmentManager.fragments.single { type.isInstance(it) }.requireView()

/** The activity this one started for a result (skipping other starts), created from the app's intent, with that intent. */
fun <T : Activity> Activity.launchedForResult(type: Class<T>): Pair<Intent, T> {
    val intent = nextForResult { it.intent.component?.className == type.name }
    return intent to Robolectric.buildActivity(type, intent).setup().get()
}

private fun Activity.nextForResult(wanted: (ShadowActivity.IntentForResult) -> Boolean): Intent {
    var found: Intent? = null
    waitFor {
        while (found == null) {
            val i = shadowOf(this).nextStartedActivityForResult ?: break
            if (i.requestCode >= 0 && wanted(i)) found = i.intent
        }
        found != null
    }
    return found!!
}

/** Hands a finished child's result back to the activity that started it. */
fun Activity.receiveFrom(request: Intent, child: Activity) {
    shadowOf(this).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the next activity this one started for a result (a picker) with [resultCode] and [data]. */
fun Activity.answerStarted(resultCode: Int, data: Intent?) {
    shadowOf(this).receiveResult(nextForResult { true }, resultCode, data)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a place field and answers the place picker it opens. */
fun Activity.pickPlace(field: Int, address: String, lat: Double, lng: Double) {
    click(field)
    answerStarted(Activity.RESULT_OK, Intent().putExtra(Constants.NOTIFI_MODEL, LocationModel().apply { this.address = address; latitude = lat; longitude = lng }))
}

/** Taps the button of the app's latest message dialog (CustomDialog: btnOk, or mOk / mCancel). */
fun tapDialog(id: Int = 0) {
    val d = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
    val b = if (id != 0) d.findViewById<View>(id) else d.findViewById(R.id.btnOk) ?: d.findViewById(R.id.mOk)
    b!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the date dialog, then the time dialog the app opens after it. */
fun pickDateTime(c: Calendar) {
    val date = ShadowDialog.getLatestDialog() as DatePickerDialog
    date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val time = ShadowDialog.getLatestDialog() as AlertDialog
    val pickers = ArrayList<NumberPicker>()
    fun walk(v: View) { if (v is NumberPicker) pickers.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(time.window!!.decorView)
    pickers[0].value = c.get(Calendar.HOUR_OF_DAY)
    pickers[1].value = c.get(Calendar.MINUTE)
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens a car's details as the search list does and taps book; returns the booking form. */
fun openBookingForm(carId: String): BookCarActivity {
    val intent = Intent(MyApplication.mAppInstance, CarDetailsActivity::class.java)
        .putExtra(Constants.NOTIFI_TITLE, "Car details").putExtra(Constants.NOTIFI_ID, carId)
    val details = Robolectric.buildActivity(CarDetailsActivity::class.java, intent).setup().get()
    waitFor { details.findViewById<View>(R.id.mBookButton)!!.visibility == View.VISIBLE }
    details.click(R.id.mBookButton)
    return awaitActivity(BookCarActivity::class.java)
}

/** Fills the booking form (destination, reason, start and end at 10:00) and confirms it. */
fun fillBookingForm(book: BookCarActivity, startInDays: Int, endInDays: Int) {
    book.pickPlace(R.id.mLocation, "Menlyn Mall", -25.78, 28.27)
    book.findViewById<EditText>(R.id.mReason)!!.setText("Family visit")
    fun day(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }
    book.click(R.id.mStartDate)
    pickDateTime(day(startInDays))
    book.click(R.id.mEndDate)
    pickDateTime(day(endInDays))
    book.click(R.id.mBook)
    tapDialog()
}

/** Lays out a recycler view so its rows exist, and returns row [i]. */
fun RecyclerView.rowAt(i: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return findViewHolderForAdapterPosition(i)?.itemView ?: throw AssertionError("no row $i of ${adapter?.itemCount}")
}

private val http = OkHttpClient.Builder().followRedirects(false).build()

/** Plays the user on the payment page [caller] opened (WebViewActivity): pays, lets the redirect reach the app's page client, hands the result back. */
fun payOnPage(caller: Activity) {
    val (request, web) = caller.launchedForResult(WebViewActivity::class.java)
    val view = web.findViewById<WebView>(R.id.mWebView)!!
    shadowOf(view).webViewClient.onPageStarted(view, TripsApi.payUrl(request.getStringExtra(Constants.NOTIFI_URL)!!), null)
    shadowOf(Looper.getMainLooper()).idle()
    caller.receiveFrom(request, web)
}

// ---- the backend, used directly to give a test its data (as other members would) ----

object TripsApi {

    fun apiToken(m: Member): String {
        val body = okhttp3.FormBody.Builder().add("email", m.email).add("password", m.password).build()
        return call(null, Request.Builder().url(TestBackend.baseUrl + "login").post(body)).getAsJsonObject("response").get("accessToken").asString
    }

    fun call(token: String?, b: Request.Builder): JsonObject {
        if (token != null) b.header("Authorization", "Bearer $token")
        OkHttpClient().newCall(b.build()).execute().use {
            val o = JsonParser.parseString(it.body()!!.string()).asJsonObject
            if (!o.get("status").asBoolean) throw AssertionError(o.toString())
            return o
        }
    }

    fun get(token: String, path: String) = call(token, Request.Builder().url(TestBackend.baseUrl + path))

    fun postJson(token: String, path: String, json: String) =
        call(token, Request.Builder().url(TestBackend.baseUrl + path).post(RequestBody.create(MediaType.parse("application/json"), json)))

    /** A JPEG of the given colour in the app's cache, as the gallery would hand it over. */
    fun photo(name: String, color: Int = 0xff336699.toInt()): File {
        val f = File(MyApplication.mAppInstance.cacheDir, "$name.jpg")
        val b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        b.eraseColor(color)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f
    }

    /** Another member's car offer, posted as the offer form does; returns its id. */
    fun offerCarAs(token: String, name: String, city: String, lat: Double, lng: Double, confirmation: String = "2",
                   isDriver: String = "1", rent: String = "50", gear: String = "Manual", images: Int = 1): String {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        val fields = mapOf("name" to name, "manufacturer" to "Toyota", "rent_per_day" to rent, "body_type" to "Sedan", "gear_type" to gear,
            "manufacturer_year" to "2018", "registration_number" to "CA123", "pickup_location" to "$city Station", "pickup_latitude" to "$lat",
            "pickup_longitude" to "$lng", "return_location" to "$city Station", "return_latitude" to "$lat", "return_longitude" to "$lng",
            "kilometer_reading" to "1000", "city" to city, "other" to "Clean", "type" to "1", "confirmation" to confirmation, "is_driver" to isDriver)
        for ((k, v) in fields) b.addFormDataPart(k, v)
        for (i in 1..images) b.addFormDataPart("images[]", "car$i.jpg", RequestBody.create(MediaType.parse("image/jpeg"), photo("seed$i")))
        return call(token, Request.Builder().url(TestBackend.baseUrl + "rentcar").post(b.build())).getAsJsonObject("response").get("id").asString
    }

    /** A booking request for a car, as the booking form sends it; returns the booking id. */
    fun bookCarAs(token: String, carId: String, startInDays: Int, days: Int = 1): String {
        val f = java.text.SimpleDateFormat("d-MM-yyyy HH:mm", Locale.US)
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, startInDays) }
        val start = f.format(c.time)
        c.add(Calendar.DAY_OF_MONTH, days)
        return postJson(token, "book/offercar", """{"offercar_id":"$carId","start_at":"$start","end_at":"${f.format(c.time)}","reason":"Trip","destination_location":"Sandton"}""")
            .getAsJsonObject("response").get("id").asString
    }

    fun postForm(token: String, path: String, fields: List<Pair<String, String>>): JsonObject {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) b.addFormDataPart(k, v)
        return call(token, Request.Builder().url(TestBackend.baseUrl + path).post(b.build()))
    }

    /** Pays on an open payment page over HTTP, as a browser would; returns the page it lands on. */
    fun payUrl(url: String): String {
        val page = http.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
        val link = Regex("id=\"pay\" href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        return http.newCall(Request.Builder().url(link).build()).execute().use { it.header("Location")!! }
    }
}
