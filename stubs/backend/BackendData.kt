// Stand-in for the app's REST backend: its in-memory records and their JSON forms (the app's model keys).
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

const val PENDING = "0"
const val APPROVED = "1"
const val REJECTED = "2"
const val CANCELLED = "3"
const val BOOKED = "4"
const val COMPLETED = "5"
const val RUNNING = "6"
const val DAY = 86_400_000L

/** The country data file: id|iso|name|phone code|currency name|currency code|currency symbol. */
val COUNTRY_DATA = """
1|ZA|South Africa|27|South African Rand|ZAR|R
2|NG|Nigeria|234|Nigerian Naira|NGN|₦
3|KE|Kenya|254|Kenyan Shilling|KES|KSh
4|GH|Ghana|233|Ghanaian Cedi|GHS|₵
5|EG|Egypt|20|Egyptian Pound|EGP|E£
6|MA|Morocco|212|Moroccan Dirham|MAD|DH
7|TZ|Tanzania|255|Tanzanian Shilling|TZS|TSh
8|UG|Uganda|256|Ugandan Shilling|UGX|USh
9|GB|United Kingdom|44|Pound Sterling|GBP|£
10|US|United States|1|US Dollar|USD|$
11|IN|India|91|Indian Rupee|INR|₹
12|DE|Germany|49|Euro|EUR|€
"""

class Country(val id: String, val iso: String, val name: String, val phoneCode: String, val currency: String, val code: String, val symbol: String)

class Media(val id: Int, val url: String)
class StoredFile(val id: String, val name: String, val type: String, val bytes: ByteArray)

class User(val id: Int) {
    val fireId = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 20)
    var firstName: String? = null; var lastName: String? = null; var email: String? = null; var password: String? = null
    var phoneCode: String? = null; var phone: String? = null; var gender: String? = null; var birthYear: String? = null
    var bio: String? = null; var countryId: String? = null; var passport: String? = null; var idNumber: String? = null
    var profilePic = ""
    val licence = ArrayList<String>()
    var licenceExpiry: String? = null; var licenceVerified: String? = null; var licenceReason: String? = null
    var authPayment = "0"
    var balance = 0.0
    var pin: String? = null
    var bank: JsonObject? = null
    var car: JsonObject? = null
    val carMedia = ArrayList<Media>()
    var pushToken: String? = null; var timezone: String? = null
    var lastLogin: Long? = null
    var resetToken: String? = null
    var deleted = false
}

class CarOffer(val id: Int, val ownerId: Int, val created: Long) {
    val fields = LinkedHashMap<String, String>()
    val images = ArrayList<Media>()
    var deleted = false
    val rent: Double get() = fields["rent_per_day"]?.toDoubleOrNull() ?: 0.0
}

abstract class Booking(val id: Int, val borrowerId: Int, val created: Long) {
    var status = PENDING
    var total = 0.0
    var useWallet = false
    var walletPaid = 0.0
    var paymentId: String? = null
    var review: JsonObject? = null
    abstract val start: Long
    abstract val end: Long
    /** The stored status, moved on by the clock: a paid booking runs and then completes. */
    fun state(now: Long): String = when {
        status == BOOKED && now >= end -> COMPLETED
        status == BOOKED && now >= start -> RUNNING
        else -> status
    }
    /** Current (shown under "my bookings") or history. */
    fun isCurrent(now: Long) = state(now) in listOf(PENDING, APPROVED, BOOKED, RUNNING) && now < end
    fun holds() = status in listOf(PENDING, APPROVED, BOOKED)
    fun walletShare(balance: Double) = if (useWallet) minOf(balance, total) else 0.0
}

class CarBooking(id: Int, val carId: Int, borrowerId: Int, created: Long, override val start: Long, override val end: Long) : Booking(id, borrowerId, created) {
    var startText = ""; var endText = ""; var days = 1
    val fields = LinkedHashMap<String, String>()
}

class Ride(val id: Int, val ownerId: Int, val created: Long, val data: JsonObject, val dates: List<Long>, val seats: Int, val travelSecs: Long) {
    var deleted = false
    val rent: Double get() = str(data, "rent_per_seat")?.toDoubleOrNull() ?: 0.0
}

class RideBooking(id: Int, val rideId: Int, borrowerId: Int, created: Long, val seats: LinkedHashMap<Long, Int>, val travelSecs: Long) : Booking(id, borrowerId, created) {
    override val start: Long get() = seats.keys.minOrNull() ?: 0L
    override val end: Long get() = (seats.keys.maxOrNull() ?: 0L) + maxOf(travelSecs * 1000, 3_600_000L)
}

class Txn(val id: Int, val userId: Int, val amount: Double, val credit: Boolean, val description: String, val paymentId: String?, val at: Long)
class Note(val id: Int, val toUserId: Int, val type: Int, val category: Int, val bookingId: Int, val message: String, val fromUserId: Int, val at: Long)
class Payment(val id: String, val userId: Int, val kind: String, val ref: Int, val amount: Double, val walletPart: Double) { var state = "open" }
class CallLog(val id: Int, val senderId: Int, val receiverId: Int, val room: String?, val callId: String?, val type: String, val at: Long) { var startAt: Long? = null; var endAt: Long? = null }
class Rating(val id: Int, val bookingId: Int, val type: String, val userId: Int, val giverId: Int, val rating: Double, val comment: String?, val at: Long)
class Report(val kind: String, val targetId: String, val byId: Int, val comment: String, val at: Long)

internal fun str(o: JsonObject?, key: String): String? = o?.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

internal fun round2(v: Double) = Math.round(v * 100) / 100.0

private val OUT = "yyyy-MM-dd HH:mm:ss"
private val PATTERNS = listOf(OUT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "d-M-yyyy HH:mm:ss", "d-M-yyyy HH:mm", "d-M-yyyy")

/** Reads the app's date forms (yyyy-MM-dd..., d-MM-yyyy HH:mm, dd-MM-yyyy), in Latin digits only, as a server does. */
fun parseDate(s: String?): Long? {
    if (s.isNullOrBlank() || s.any { it.isDigit() && it !in '0'..'9' }) return null
    for (p in PATTERNS) {
        val f = SimpleDateFormat(p, Locale.US)
        f.isLenient = false
        val pos = java.text.ParsePosition(0)
        val d = f.parse(s.trim(), pos)
        if (d != null && pos.index == s.trim().length) return d.time
    }
    return null
}

fun fmt(t: Long): String = SimpleDateFormat(OUT, Locale.US).format(java.util.Date(t))

/** All records, and the JSON each model key of the app expects. */
class Store {
    private var seq = 0
    fun nextId() = ++seq
    val countries: List<Country> = COUNTRY_DATA.trim().lines().map { it.split("|") }.map { Country(it[0], it[1], it[2], it[3], it[4], it[5], it[6]) }
    val users = LinkedHashMap<Int, User>()
    val tokens = HashMap<String, Int>()
    val cars = LinkedHashMap<Int, CarOffer>()
    val carBookings = LinkedHashMap<Int, CarBooking>()
    val rides = LinkedHashMap<Int, Ride>()
    val rideBookings = LinkedHashMap<Int, RideBooking>()
    val txns = ArrayList<Txn>()
    val notes = ArrayList<Note>()
    val payments = LinkedHashMap<String, Payment>()
    val calls = LinkedHashMap<Int, CallLog>()
    /** Pushes handed to the push service: the device token and the message's data. */
    val pushes = ArrayList<Pair<String, Map<String, String>>>()
    val ratings = ArrayList<Rating>()
    val reports = ArrayList<Report>()
    val files = HashMap<String, StoredFile>()
    var androidVersion = "1.1"
    /** Added to the system clock (tests move time on, e.g. to finish a trip before rating it). */
    var clockOffset = 0L
    fun now() = System.currentTimeMillis() + clockOffset

    fun country(u: User) = countries.firstOrNull { it.id == u.countryId } ?: countries.first()

    fun userByAny(id: String?): User? = id?.let { k -> users.values.firstOrNull { !it.deleted && (it.id.toString() == k || it.fireId == k) } }

    fun booking(type: String, id: String?): Booking? = id?.toIntOrNull()?.let { if (type == "1") carBookings[it] else rideBookings[it] }

    fun rating(u: User): Double {
        val r = ratings.filter { it.userId == u.id }
        return if (r.isEmpty()) 0.0 else round2(r.sumOf { it.rating } / r.size)
    }

    fun storeFile(p: Part): StoredFile {
        val id = UUID.randomUUID().toString().replace("-", "")
        val name = (p.fileName ?: "file").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        val f = StoredFile(id, name, p.contentType?.takeIf { !it.contains("*") } ?: java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", p.bytes)
        files[id] = f
        return f
    }

    fun fileUrl(root: String, f: StoredFile) = root + "files/" + f.id + "/" + f.name

    fun addTxn(u: User, amount: Double, credit: Boolean, description: String, paymentId: String? = null) {
        u.balance = round2(if (credit) u.balance + amount else u.balance - amount)
        txns.add(Txn(nextId(), u.id, round2(amount), credit, description, paymentId, now()))
    }

    fun notify(to: Int, type: Int, category: Int, bookingId: Int, message: String, from: Int) {
        notes.add(Note(nextId(), to, type, category, bookingId, message, from, now()))
    }

    fun name(u: User) = listOfNotNull(u.firstName, u.lastName).joinToString(" ")

    // ---- JSON forms ----

    fun countryJson(c: Country) = obj("id" to c.id, "name" to c.name.uppercase(), "nicename" to c.name, "phonecode" to c.phoneCode, "iso" to c.iso)
    fun currencyJson(c: Country) = obj("id" to c.id, "currency" to c.currency, "code" to c.code, "symbol" to c.symbol)

    /** UserModel: the public form for other users, the full one for the owner of the account. */
    fun userJson(u: User, full: Boolean, root: String): JsonObject {
        val c = country(u)
        val o = obj(
            "id" to u.id.toString(), "first_name" to u.firstName, "last_name" to u.lastName, "phone_code" to u.phoneCode,
            "phone" to u.phone, "gender" to u.gender, "birth_year" to u.birthYear, "age" to u.birthYear, "bio" to u.bio,
            "profile_pic" to u.profilePic, "firebase_token" to u.fireId, "country_id" to c.id, "rating" to rating(u).toString(),
            "country" to countryJson(c), "currency" to currencyJson(c)
        )
        if (full) {
            o.add("email", toJson(u.email))
            o.addProperty("email_verified", "1")
            o.addProperty("auth_payment", u.authPayment)
            o.addProperty("wallet_balance", String.format(Locale.US, "%.2f", u.balance))
            o.addProperty("manage_payment", root + "cards/" + u.fireId)
            if (u.passport != null) o.addProperty("passport_number", u.passport)
            if (u.idNumber != null) o.addProperty("id_number", u.idNumber)
            u.lastLogin?.let { o.addProperty("user_last_login", fmt(it)) }
            o.add("driving_licence", obj("image" to u.licence.toList(), "expiry_date" to u.licenceExpiry, "verified" to u.licenceVerified, "reason" to u.licenceReason))
        }
        return o
    }

    fun mediaJson(m: List<Media>) = m.map { obj("id" to it.id.toString(), "full_url" to it.url) }

    fun carInfoJson(u: User): JsonObject? = u.car?.deepCopy()?.also { it.add("media", toJson(mediaJson(u.carMedia))) }

    private fun place(loc: String?, lat: String?, lng: String?) = obj("location" to loc, "latitude" to lat, "longitude" to lng)

    /** OfferCarModel of an offer; the owner also sees its bookings. */
    fun carJson(c: CarOffer, viewer: User?, root: String): JsonObject {
        val owner = users[c.ownerId]!!
        val o = JsonObject()
        for ((k, v) in c.fields) o.addProperty(k, v)
        o.addProperty("rent_per_day", c.rent)
        o.addProperty("id", c.id.toString())
        o.addProperty("ref", "CAR%05d".format(c.id))
        o.addProperty("share_url", root + "share/car/" + c.id)
        o.addProperty("owner_id", owner.id.toString()); o.addProperty("user_id", owner.id.toString())
        o.addProperty("owner_name", name(owner)); o.addProperty("owner_firebase_token", owner.fireId)
        o.addProperty("owner_profile", owner.profilePic); o.addProperty("owner_rating", rating(owner))
        o.addProperty("time", fmt(c.created))
        o.addProperty("status", if (c.deleted) "0" else "1")
        o.add("currency", currencyJson(country(owner)))
        o.add("Images", toJson(mediaJson(c.images)))
        o.add("pickup", place(c.fields["pickup_location"], c.fields["pickup_latitude"], c.fields["pickup_longitude"]))
        o.add("return", place(c.fields["return_location"], c.fields["return_latitude"], c.fields["return_longitude"]))
        if (viewer?.id == owner.id) {
            val all = carBookings.values.filter { it.carId == c.id }
            o.add("booking", toJson(all.filter { it.isCurrent(now()) }.map { carBookingJson(it, root) }))
            o.add("bookingHistory", toJson(all.filter { !it.isCurrent(now()) }.map { carBookingJson(it, root) }))
        }
        return o
    }

    private fun payJson(o: JsonObject, b: Booking) {
        val borrower = users[b.borrowerId]!!
        val wallet = if (b.status == BOOKED || b.state(now()) in listOf(RUNNING, COMPLETED)) b.walletPaid else b.walletShare(borrower.balance)
        o.addProperty("total_amount", round2(b.total))
        o.addProperty("wallet_amount", String.format(Locale.US, "%.2f", borrower.balance))
        o.addProperty("paid_from_wallet", String.format(Locale.US, "%.2f", wallet))
        o.addProperty("payble_amount", String.format(Locale.US, "%.2f", round2(b.total - wallet)))
        o.addProperty("status", b.state(now()))
        b.paymentId?.let { o.addProperty("payment_id", it) }
        b.review?.let { o.add("review", it) }
    }

    /** BookCarModel of a car booking. */
    fun carBookingJson(b: CarBooking, root: String): JsonObject {
        val c = cars[b.carId]!!
        val owner = users[c.ownerId]!!
        val o = JsonObject()
        for ((k, v) in b.fields) o.addProperty(k, v)
        o.addProperty("id", b.id.toString()); o.addProperty("name", c.fields["name"])
        o.addProperty("offercar_id", c.id.toString()); o.addProperty("rentcar_id", c.id.toString())
        o.addProperty("start_at", b.startText); o.addProperty("end_at", b.endText)
        o.addProperty("rent_per_day", c.rent.toString()); o.addProperty("days", b.days.toString())
        o.addProperty("borrower_id", b.borrowerId.toString()); o.addProperty("owner_id", owner.id.toString())
        o.addProperty("reference_id", "CB%05d".format(b.id)); o.addProperty("owner_name", name(owner))
        o.addProperty("city", c.fields["city"]); o.addProperty("owner_profile", owner.profilePic)
        o.add("borrower", userJson(users[b.borrowerId]!!, false, root))
        o.add("currency", currencyJson(country(owner)))
        payJson(o, b)
        return o
    }

    /** OfferCarModel of a booked car as the borrower sees it: the car, keyed by the booking id, with the booking's terms. */
    fun bookedCarJson(b: CarBooking, root: String): JsonObject {
        val o = carJson(cars[b.carId]!!, null, root)
        val bj = carBookingJson(b, root)
        o.addProperty("id", b.id.toString())
        for (k in listOf("offercar_id", "rentcar_id", "start_at", "end_at", "days", "borrower_id", "reference_id", "reason", "destination_location", "destination_latitude", "destination_longitude", "destination_city"))
            bj.get(k)?.let { o.add(k, it) }
        payJson(o, b)
        return o
    }

    fun seatsLeft(r: Ride, date: Long) = r.seats - rideBookings.values.filter { it.rideId == r.id && it.holds() }.sumOf { it.seats[date] ?: 0 }

    /** OfferRideModel of a ride; the owner sees every booking, others only their own. */
    fun rideJson(r: Ride, viewer: User?, root: String, withBookings: Boolean = true): JsonObject {
        val owner = users[r.ownerId]!!
        val o = r.data.deepCopy()
        o.addProperty("ride_id", r.id.toString())
        o.addProperty("ref", "RIDE%05d".format(r.id))
        o.addProperty("share_url", root + "share/ride/" + r.id)
        o.addProperty("seats", r.seats.toString())
        o.addProperty("start_date", fmt(r.dates.first()))
        o.addProperty("end_date", fmt(r.dates.last() + r.travelSecs * 1000))
        o.addProperty("date", fmt(r.dates.first()))
        o.addProperty("amount_currency", currencyJson(country(owner)).get("code").asString)
        o.add("ride_data", toJson(r.dates.map {
            obj("start_date" to fmt(it), "end_date" to fmt(it + r.travelSecs * 1000), "available_seats" to seatsLeft(r, it).toString(), "seat" to r.seats.toString())
        }))
        val stops = o.getAsJsonArray("stopage") ?: JsonArray()
        o.add("stopover_city", toJson(stops.map { obj("location" to it.asString, "address" to it.asString) }))
        o.add("owner", userJson(owner, false, root))
        carInfoJson(owner)?.let { o.add("car_details", it) }
        o.add("currency", currencyJson(country(owner)))
        o.remove("bookings")
        if (withBookings) {
            val mine = rideBookings.values.filter { it.rideId == r.id && (viewer?.id == owner.id || viewer?.id == it.borrowerId) }
            o.add("bookings", toJson(mine.map { rideBookingJson(it, root, false) }))
        }
        return o
    }

    /** BookRideModel of a ride booking (with the ride's keys too, so a list read either way fits). */
    fun rideBookingJson(b: RideBooking, root: String, withRide: Boolean = true): JsonObject {
        val r = rides[b.rideId]!!
        val owner = users[r.ownerId]!!
        val o = JsonObject()
        for (k in listOf("source_location", "source_latitude", "source_longitude", "source_city", "destination_location", "destination_latitude", "destination_longitude", "destination_city", "confirmation", "women_only", "weekly", "ride_type"))
            str(r.data, k)?.let { o.addProperty(k, it) }
        o.addProperty("id", b.id.toString()); o.addProperty("ride_id", r.id.toString())
        o.addProperty("rent_per_seat", r.rent.toString()); o.addProperty("borrower_id", b.borrowerId.toString())
        o.addProperty("reference_id", "RB%05d".format(b.id)); o.addProperty("owner_profile", owner.profilePic)
        o.addProperty("seats", b.seats.values.sum().toString())
        o.addProperty("start_date", fmt(b.start)); o.addProperty("end_date", fmt(b.end))
        o.add("Booking_data", toJson(b.seats.map { (d, n) ->
            obj("start_date" to fmt(d), "end_date" to fmt(d + r.travelSecs * 1000), "seat" to n.toString(), "available_seats" to seatsLeft(r, d).toString())
        }))
        o.add("borrower", userJson(users[b.borrowerId]!!, false, root))
        o.add("owner", userJson(owner, false, root))
        o.add("currency", currencyJson(country(owner)))
        if (withRide) o.add("ride_details", rideJson(r, null, root, false))
        payJson(o, b)
        return o
    }

    fun txnJson(t: Txn) = obj(
        "id" to t.id.toString(), "wallet_id" to t.userId.toString(), "user_id" to t.userId.toString(), "amount" to String.format(Locale.US, "%.2f", t.amount),
        "txt_type" to if (t.credit) "1" else "2", "description" to t.description, "payment_id" to t.paymentId,
        "created_at" to (t.at / 1000).toString(), "updated_at" to (t.at / 1000).toString()
    )

    fun ratingJson(r: Rating) = obj(
        "id" to r.id.toString(), "booking_id" to r.bookingId.toString(), "user_id" to r.userId.toString(), "giver_id" to r.giverId.toString(),
        "review_for" to r.type, "rating" to r.rating.toString(), "comment" to r.comment, "created_at" to fmt(r.at), "updated_at" to fmt(r.at)
    )

    /** FireUser form for chat-users. */
    fun chatUserJson(u: User) = obj(
        "id" to u.fireId, "server_id" to u.id.toString(), "firebase_token" to u.fireId, "first_name" to u.firstName, "last_name" to u.lastName,
        "email" to u.email, "phone" to u.phone, "phone_code" to u.phoneCode, "gender" to u.gender, "age" to u.birthYear,
        "country_name" to country(u).name, "country_iso" to country(u).iso, "device" to "android", "fcm_token" to u.pushToken,
        "profile_pic" to u.profilePic
    )

    fun callJson(c: CallLog, root: String): JsonObject {
        val secs = if (c.startAt != null && c.endAt != null) (c.endAt!! - c.startAt!!) / 1000 else 0
        return obj(
            "id" to c.id.toString(), "room_id" to c.room, "call_id" to c.callId, "call_type" to c.type, "call_at" to fmt(c.at),
            // None for a call that was never answered (the app shows it as missed).
            "total_call_time" to if (c.startAt == null) null else "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60),
            "sender" to users[c.senderId]?.let { userJson(it, false, root) }, "receiver" to users[c.receiverId]?.let { userJson(it, false, root) }
        )
    }
}
