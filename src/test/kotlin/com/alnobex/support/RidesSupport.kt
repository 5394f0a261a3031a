/*
 * Helpers for the ride tests, in three groups. One group fakes the device side: a shadow geocoder
 * that maps coordinates to one of three fixed places, and a GPS fix fed in with location
 * permissions granted. Another calls the test backend directly over HTTP, where tokenOf supplies
 * the bearer token that rideApi and offerRideOnServer take. The last drives screens: it answers
 * activities started for a result, finds and taps views inside showing dialogs, pages a calendar
 * and sets a time picker. Most screen helpers end by idling the main looper, so the work they post
 * has run before the test checks anything.
 */
package com.alnobex.support

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.*
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alnobex.R
import com.alnobex.utility.MyApplication
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Locale

/** A few places the location tests move between: name, latitude, longitude. */
enum class RidePlace(val city: String, val lat: Double, val lng: Double) {
    JOHANNESBURG("Johannesburg", -26.2041, 28.0473), PRETORIA("Pretoria", -25.7479, 28.2293), DURBAN("Durban", -29.8587, 31.0218);
    val address get() = "1 Main Road, $city, South Africa"
}

/** The host's geocoder answered for the places above (the nearest one within 30 km), as a device's would. */
@Implements(Geocoder::class)
class RidePlaceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Uses the first place in declaration order that lies under 30 000 m away, so a point
        // within 30 km of two places gets the one declared first. With no match the list is empty,
        // and it never holds more than one address whatever maxResults is.
        val place = RidePlace.values().firstOrNull { p ->
            FloatArray(1).also { Location.distanceBetween(latitude, longitude, p.lat, p.lng, it) }[0] < 30_000
        } ?: return emptyList()
        return listOf(Address(Locale.US).apply {
            setAddressLine(0, place.address); locality = place.city; adminArea = "Gauteng"; countryName = "South Africa"
            this.latitude = latitude; this.longitude = longitude
        })
    }
}

/** Location on, permissions granted, and a fix at [place] as the device's GPS would give it. */
fun feedLocation(place: RidePlace, lat: Double = place.lat, lng: Double = place.lng) {
    val app = MyApplication.mAppInstance
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Location and the GPS provider are switched on before the fix is simulated, so code that
    // checks whether they are enabled, or listens on GPS, sees the fix.
    val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    manager.setLocationEnabled(true)
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })
    // Runs the location callbacks that the simulated fix posted to the main looper.
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Calls the backend as the app does (for data a test does not walk through the screens). */
fun rideApi(token: String?, method: String, path: String, json: JsonObject? = null, form: Map<String, String>? = null): JsonObject {
    // A JSON body wins over a form body. A POST with neither gets an empty body, because OkHttp
    // rejects a POST that has no body.
    val body = when {
        json != null -> RequestBody.create(MediaType.parse("application/json"), json.toString())
        form != null -> okhttp3.FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        method == "POST" -> RequestBody.create(null, ByteArray(0))
        else -> null
    }
    // Absolute URLs pass through unchanged, for example a paging link taken from an earlier reply.
    // Anything else is appended to baseUrl, so "login" becomes ".../api/login".
    val url = if (path.startsWith("http")) path else TestBackend.baseUrl + path
    val request = Request.Builder().url(url).method(method, body).apply { if (token != null) header("Authorization", "Bearer $token") }.build()
    OkHttpClient().newCall(request).execute().use { reply ->
        val text = reply.body()!!.string()
        // A reply that is not a JSON object, such as an empty body, becomes an empty JsonObject.
        // Callers then read null fields instead of hitting a parse error.
        return if (text.trimStart().startsWith("{")) JsonParser.parseString(text).asJsonObject else JsonObject()
    }
}

/**
 * Throws if the login reply has no response object.
 */
fun tokenOf(m: Member): String =
    rideApi(null, "POST", "login", form = mapOf("email" to m.email, "password" to m.password)).getAsJsonObject("response").get("accessToken").asString

/** Posts a ride as its owner would after the four offer screens; returns the ride id. */
fun offerRideOnServer(token: String, days: List<Calendar>, seats: Int = 3, price: String = "100", instant: Boolean = false,
                      from: RidePlace = RidePlace.JOHANNESBURG, to: RidePlace = RidePlace.PRETORIA, type: String = "1"): String {
    val fmt = java.text.SimpleDateFormat("d-MM-yyyy HH:mm", Locale.US)
    val j = JsonObject()
    // confirmation is "1" for instant and "2" otherwise, and weekly is "1" only for more than one
    // day. days must not be empty, since start_date reads days[0].
    mapOf("source_location" to from.address, "source_latitude" to "${from.lat}", "source_longitude" to "${from.lng}", "source_city" to from.city,
        "destination_location" to to.address, "destination_latitude" to "${to.lat}", "destination_longitude" to "${to.lng}", "destination_city" to to.city,
        "seats" to "$seats", "rent_per_seat" to price, "confirmation" to if (instant) "1" else "2", "ride_type" to type, "women_only" to "2",
        "weekly" to if (days.size > 1) "1" else "2", "start_date" to fmt.format(days[0].time)).forEach { (k, v) -> j.addProperty(k, v) }
    // week_days repeats every day, the first one included, in the same format as start_date.
    j.add("week_days", com.google.gson.JsonArray().apply { days.forEach { add(fmt.format(it.time)) } })
    val reply = rideApi(token, "POST", "share/ride", json = j)
    // Fails with the whole reply when it carries no ride_id.
    return reply.getAsJsonObject("response")?.get("ride_id")?.asString ?: throw AssertionError(reply.toString())
}

/** A day from today at the given time. */
fun dayAt(daysAhead: Int, hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
    // Seconds and milliseconds are zeroed so the value matches minute-precision strings: dayAt(2,
    // 9) is two days ahead at 09:00:00.000.
    add(Calendar.DATE, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}

/** The activity [host] started for a result, created from its intent; [answer] hands its result back to [host]. */
fun <T : Activity> startedForResult(host: Activity, type: Class<T>): Pair<Intent, T> {
    val started = shadowOf(host).nextStartedActivityForResult ?: throw AssertionError("nothing was started for a result")
    if (started.intent.component?.className != type.name) throw AssertionError("started ${started.intent.component}, not ${type.name}")
    // Also pops the app's next started intent, so later nextActivity calls begin from the start
    // that follows.
    shadowOf(MyApplication.mAppInstance).nextStartedActivity
    return started.intent to Robolectric.buildActivity(type, started.intent).setup().get()
}

fun answer(host: Activity, started: Intent, from: Activity) {
    // Hands back whatever the child passed to setResult, both its code and its intent.
    shadowOf(host).receiveResult(started, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    idle()
}

/** The dialog showing now that holds view [id] (the app's loading dialog may show over it), waiting for it. */
fun dialogWith(id: Int): android.app.Dialog {
    var found: android.app.Dialog? = null
    // Takes the most recently shown dialog that holds the view, which skips a loading dialog shown
    // on top. waitFor keeps idling the looper for up to 15 s until one appears.
    waitFor { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }; found != null }
    return found!!
}

fun clickInDialog(id: Int) {
    dialogWith(id).findViewById<View>(id)!!.performClick()
    idle()
}

fun dialogText(id: Int): String = dialogWith(id).findViewById<TextView>(id)!!.text.toString()

/** Taps [day] on a DateRangeCalendarView stand-in, paging months forward as a user would. */
fun tapDay(calendar: ViewGroup, day: Calendar) {
    // Thirteen tries cover the current month plus up to twelve forward pages. A cell matches on
    // the year and day-of-year of its Calendar tag, so the time of day is ignored.
    repeat(13) {
        val cell = calendar.descendants().firstOrNull { v ->
            (v.tag as? Calendar)?.let { it.get(Calendar.YEAR) == day.get(Calendar.YEAR) && it.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) } == true
        }
        // If the day is not showing, the third child of the first child is tapped as the
        // next-month button.
        if (cell != null) { cell.performClick(); idle(); return }
        ((calendar.getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
    }
    throw AssertionError("day not found")
}

/** Answers the time picker dialog the app shows. */
fun pickTime(hour: Int, minute: Int) {
    val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
    // Pickers are collected in view-tree order, so the first is taken as the hour and the second
    // as the minute.
    val pickers = (dialog.window!!.decorView as ViewGroup).descendants().filterIsInstance<android.widget.NumberPicker>()
    pickers[0].value = hour
    pickers[1].value = minute
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * A pre-order list that includes the view itself, so a plain view yields a single element.
 */
fun View.descendants(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).descendants() } else listOf(this)
