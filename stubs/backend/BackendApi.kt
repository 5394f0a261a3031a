// Stand-in for the app's REST backend: the endpoints of api/ApiService and the pages (payment, files, web pages) they link to.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID

/** One call: the request, the signed-in user (for endpoints that need one) and the path parameters. */
class C(val r: Req, private val user: User?, val p: Map<String, String>) {
    val me: User get() = user!!
    val root: String get() = r.root
}

class Api(private val s: Store) {
    private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val h: (C) -> Reply)

    private val routes = ArrayList<Route>()
    private fun get(path: String, auth: Boolean = true, h: (C) -> Reply) { routes.add(Route("GET", path.split("/"), auth, h)) }
    private fun post(path: String, auth: Boolean = true, h: (C) -> Reply) { routes.add(Route("POST", path.split("/"), auth, h)) }

    private fun match(pattern: List<String>, segs: List<String>): Map<String, String>? {
        if (pattern.size != segs.size) return null
        val out = HashMap<String, String>()
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p.startsWith("{")) out[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return out
    }

    fun route(r: Req): Reply {
        for (rt in routes) {
            if (rt.method != r.method && !(rt.method == "GET" && r.method == "HEAD")) continue
            val params = match(rt.pattern, r.segments) ?: continue
            var user: User? = null
            if (rt.auth) {
                val token = r.authorization?.trim()?.removePrefix("Bearer")?.trim()
                user = token?.let { s.tokens[it] }?.let { s.users[it] }?.takeIf { !it.deleted } ?: return logoutReply()
            }
            return rt.h(C(r, user, params))
        }
        return Reply(404, "application/json", gson.toJson(obj("status" to false, "message" to "Not found: ${r.method} /api/${r.segments.joinToString("/")}")).toByteArray())
    }

    // ---------- helpers ----------

    private val now: Long get() = s.now()
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun digits(v: String?) = v?.filter { it.isDigit() } ?: ""
    private fun amount(v: String?) = v?.trim()?.toDoubleOrNull()?.takeIf { it > 0 && !it.isInfinite() }?.let { round2(it) }
    private fun email(v: String?) = v != null && Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(v)
    private fun emailTaken(e: String, except: User? = null) = s.users.values.any { !it.deleted && it != except && it.email.equals(e, true) }
    private fun phoneTaken(code: String?, phone: String, except: User? = null) =
        s.users.values.any { !it.deleted && it != except && digits(it.phone).trimStart('0') == digits(phone).trimStart('0') && (code == null || digits(it.phoneCode) == digits(code)) }

    /** The app's paging object over [items], with working page URLs. */
    private fun paged(c: C, items: List<JsonElement>): JsonObject {
        val per = 10
        val last = maxOf(1, (items.size + per - 1) / per)
        val page = (c.r.q("page")?.toIntOrNull() ?: 1).coerceIn(1, last)
        val path = c.r.apiBase + c.r.segments.joinToString("/")
        val from = (page - 1) * per
        val slice = items.subList(minOf(from, items.size), minOf(items.size, from + per))
        return obj(
            "data" to slice, "current_page" to page, "first_page_url" to "$path?page=1", "from" to if (slice.isEmpty()) JsonNull.INSTANCE else from + 1,
            "last_page" to last, "last_page_url" to "$path?page=$last",
            "next_page_url" to if (page < last) "$path?page=${page + 1}" else JsonNull.INSTANCE,
            "path" to path, "per_page" to per, "prev_page_url" to if (page > 1) "$path?page=${page - 1}" else JsonNull.INSTANCE,
            "to" to if (slice.isEmpty()) JsonNull.INSTANCE else from + slice.size, "total" to items.size
        )
    }

    private fun ownerOf(b: Booking): User = s.users[if (b is CarBooking) s.cars[b.carId]!!.ownerId else s.rides[(b as RideBooking).rideId]!!.ownerId]!!
    private fun category(b: Booking) = if (b is CarBooking) 1 else 2
    private fun what(b: Booking) = if (b is CarBooking) "car ${s.cars[b.carId]!!.fields["name"] ?: ""}".trim() else
        s.rides[(b as RideBooking).rideId]!!.let { "ride ${str(it.data, "source_city") ?: str(it.data, "source_location")} - ${str(it.data, "destination_city") ?: str(it.data, "destination_location")}" }

    private fun bookingJson(b: Booking, root: String) = if (b is CarBooking) s.bookedCarJson(b, root) else s.rideBookingJson(b as RideBooking, root)

    /** Marks a booking paid: the wallet share leaves the borrower's wallet, the total goes to the owner's. */
    private fun settle(b: Booking, wallet: Double, paymentId: String?) {
        val borrower = s.users[b.borrowerId]!!
        val owner = ownerOf(b)
        if (wallet > 0) s.addTxn(borrower, wallet, false, "Paid for booking #${b.id} (${what(b)})", paymentId)
        b.walletPaid = wallet
        b.paymentId = paymentId ?: "wallet-${b.id}"
        b.status = BOOKED
        s.addTxn(owner, b.total, true, "Earning for booking #${b.id} (${what(b)})", b.paymentId)
        s.notify(owner.id, 3, category(b), b.id, "${s.name(borrower)} paid and confirmed the booking of your ${what(b)}", borrower.id)
    }

    /** Cancels a booking; a paid one that has not started is refunded to the borrower's wallet. */
    private fun cancel(b: Booking, message: String, by: User) {
        if (b.status == BOOKED && now < b.start) {
            s.addTxn(s.users[b.borrowerId]!!, b.total, true, "Refund for booking #${b.id} (${what(b)})", b.paymentId)
            s.addTxn(ownerOf(b), b.total, false, "Refund of booking #${b.id} (${what(b)})", b.paymentId)
        }
        b.status = CANCELLED
        val to = if (by.id == b.borrowerId) ownerOf(b).id else b.borrowerId
        s.notify(to, 3, category(b), b.id, message, by.id)
    }

    private fun overlaps(carId: Int, start: Long, end: Long, except: Int = -1) =
        s.carBookings.values.any { it.carId == carId && it.id != except && it.status in listOf(APPROVED, BOOKED) && it.start < end && start < it.end }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /** A place matches by distance when both sides have coordinates, else by name. */
    private fun near(lat: String?, lng: String?, text: String?, pLat: String?, pLng: String?, names: List<String?>, radius: Double): Boolean {
        val a = lat?.toDoubleOrNull(); val b = lng?.toDoubleOrNull(); val x = pLat?.toDoubleOrNull(); val y = pLng?.toDoubleOrNull()
        if (a != null && b != null && x != null && y != null) return km(a, b, x, y) <= radius
        if (text.isNullOrBlank()) return a == null
        val key = text.split(",").first().trim().lowercase()
        return names.any { it != null && (it.lowercase().contains(key) || key.contains(it.lowercase())) }
    }

    private fun visibleNotes(u: User) = s.notes.filter { n ->
        n.toUserId == u.id && when (n.type) {
            1 -> s.booking(n.category.toString(), n.bookingId.toString())?.status == PENDING
            2 -> s.booking(n.category.toString(), n.bookingId.toString())?.state(now) == APPROVED
            else -> true
        }
    }.sortedByDescending { it.at }

    private fun verifyLicence(u: User) {
        val expiry = parseDate(u.licenceExpiry)
        u.licenceReason = when {
            u.licence.isEmpty() -> "No licence image uploaded"
            expiry == null -> "The expiry date is missing or unreadable"
            expiry < now -> "The licence has expired"
            else -> null
        }
        u.licenceVerified = when { u.licenceReason == null -> "1"; expiry != null && expiry < now && u.licence.isNotEmpty() -> "4"; else -> "2" }
    }

    private fun newPayment(u: User, kind: String, ref: Int, amount: Double, wallet: Double): Payment {
        val p = Payment(UUID.randomUUID().toString().replace("-", ""), u.id, kind, ref, round2(amount), wallet)
        s.payments[p.id] = p
        return p
    }

    private fun media(c: C, kept: List<Media>, part: String): List<Media> {
        val keep = c.r.query["old_media[]"].orEmpty().toSet()
        return kept.filter { it.id.toString() in keep } + c.r.filesNamed(part).map { Media(s.nextId(), s.fileUrl(c.root, s.storeFile(it))) }
    }

    private val carKeys = listOf("body_type", "gear_type", "name", "rent_per_day", "manufacturer", "manufacturer_year", "registration_number", "pickup_location",
        "pickup_latitude", "pickup_longitude", "return_location", "return_latitude", "return_longitude", "kilometer_reading", "city", "other", "type", "confirmation", "is_driver")
    private val rideKeys = listOf("source_location", "source_latitude", "source_longitude", "source_city", "destination_location", "destination_latitude", "destination_longitude",
        "destination_city", "ride_type", "weekly", "week_days", "rent_per_seat", "women_only", "confirmation", "stopage", "other", "travel_distance", "travel_hours")

    init {
        // ---------- account ----------
        get("country/list", false) { ok(s.countries.map { s.countryJson(it) }) }
        get("check-update", false) { ok(obj("android_version" to s.androidVersion)) }
        post("register/check", false) { c ->
            val e = c.r.f("email"); val ph = c.r.f("phone")
            when {
                e == null && ph == null -> fail("Please give an email or a phone number")
                e != null && !email(e) -> fail("The email must be a valid email address")
                e != null && emailTaken(e) -> fail("The email has already been taken")
                ph != null && phoneTaken(c.r.f("phone_code"), ph) -> fail("The phone number has already been taken")
                else -> ok(null, if (ph != null) "Phone number is available" else "Email is available")
            }
        }
        post("register", false) { c ->
            val r = c.r
            val e = r.f("email"); val pw = r.f("password"); val ph = r.f("phone")
            val conf = r.f("password_confirmation")
            when {
                r.f("first_name") == null || r.f("last_name") == null -> fail("First and last name are required")
                !email(e) -> fail("The email must be a valid email address")
                emailTaken(e!!) -> fail("The email has already been taken")
                pw == null || pw.length < 6 -> fail("The password must be at least 6 characters")
                conf != null && conf != pw -> fail("The password confirmation does not match")
                ph == null || digits(ph).length < 5 || r.f("phone_code") == null -> fail("A valid phone number and code are required")
                phoneTaken(r.f("phone_code"), ph) -> fail("The phone number has already been taken")
                else -> {
                    val u = User(s.nextId())
                    u.firstName = r.f("first_name"); u.lastName = r.f("last_name"); u.email = e; u.password = pw
                    u.phoneCode = digits(r.f("phone_code")); u.phone = digits(ph); u.gender = r.f("gender"); u.birthYear = r.f("birth_year") ?: r.f("age")
                    u.countryId = (s.countries.firstOrNull { it.id == r.f("country_id") } ?: s.countries.firstOrNull { it.phoneCode == u.phoneCode })?.id
                    s.users[u.id] = u
                    ok(s.userJson(u, true, c.root), "Registered successfully")
                }
            }
        }
        post("login", false) { c ->
            val u = s.users.values.firstOrNull { !it.deleted && it.email.equals(c.r.f("email"), true) }
            if (u == null || u.password != c.r.f("password")) fail("These credentials do not match our records")
            else {
                val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
                s.tokens[token] = u.id
                u.lastLogin = now
                ok(s.userJson(u, true, c.root).also { it.addProperty("accessToken", token) }, "Logged in")
            }
        }
        post("password/reset", false) { c ->
            val u = s.users.values.firstOrNull { !it.deleted && it.email.equals(c.r.f("email"), true) }
            if (u == null) fail("We can't find a user with that email address")
            else { u.resetToken = UUID.randomUUID().toString(); ok(null, "We have e-mailed your password reset link") }
        }
        get("logout") { c -> s.tokens.values.removeAll { it == c.me.id }; ok(null, "Logged out") }
        get("delete-account") { c ->
            val u = c.me
            (s.carBookings.values + s.rideBookings.values).filter { it.holds() && (it.borrowerId == u.id || ownerOf(it) == u) }
                .forEach { cancel(it, "A booking was cancelled because an account was deleted", u) }
            s.cars.values.filter { it.ownerId == u.id }.forEach { it.deleted = true }
            s.rides.values.filter { it.ownerId == u.id }.forEach { it.deleted = true }
            u.deleted = true
            s.tokens.values.removeAll { it == u.id }
            ok(null, "Account deleted")
        }
        post("password/change") { c ->
            val u = c.me
            val new = c.r.f("new_password")
            when {
                u.password != c.r.f("old_password") -> fail("The old password is wrong")
                new == null || new.length < 6 -> fail("The new password must be at least 6 characters")
                else -> {
                    u.password = new
                    s.tokens.values.removeAll { it == u.id }
                    val token = UUID.randomUUID().toString().replace("-", "")
                    s.tokens[token] = u.id
                    ok(obj("access_token" to token), "Password changed")
                }
            }
        }
        post("web-push") { c ->
            c.me.pushToken = c.r.f("token"); c.me.timezone = c.r.f("timezone")
            ok(obj("notification_count" to visibleNotes(c.me).size.toString()))
        }
        get("profile") { c -> ok(s.userJson(c.me, true, c.root)) }
        get("profile/{id}") { c -> s.userByAny(c.p["id"])?.let { ok(s.userJson(it, false, c.root)) } ?: fail("User not found") }
        post("profile") { c ->
            val u = c.me
            val r = c.r
            val e = r.f("email"); val ph = r.f("phone")
            when {
                e != null && !email(e) -> fail("The email must be a valid email address")
                e != null && emailTaken(e, u) -> fail("The email has already been taken")
                ph != null && phoneTaken(r.f("phone_code") ?: u.phoneCode, ph, u) -> fail("The phone number has already been taken")
                else -> {
                    r.filesNamed("profile_pic").firstOrNull()?.let { u.profilePic = s.fileUrl(c.root, s.storeFile(it)) }
                    val lic = r.filesNamed("driving_licence[]")
                    if (lic.isNotEmpty()) { u.licence.clear(); lic.forEach { u.licence.add(s.fileUrl(c.root, s.storeFile(it))) } }
                    r.f("driving_licence_expire_date")?.let { u.licenceExpiry = it }
                    if (lic.isNotEmpty() || r.f("driving_licence_expire_date") != null) verifyLicence(u)
                    r.f("first_name")?.let { u.firstName = it }; r.f("last_name")?.let { u.lastName = it }
                    e?.let { u.email = it }; r.f("bio")?.let { u.bio = it }
                    ph?.let { u.phone = digits(it) }; r.f("phone_code")?.let { u.phoneCode = digits(it) }
                    r.f("passport_number")?.let { u.passport = it }; r.f("id_number")?.let { u.idNumber = it }
                    ok(s.userJson(u, true, c.root), "Profile updated successfully")
                }
            }
        }
        post("addbank") { c ->
            val j = c.r.json ?: JsonObject()
            if (str(j, "user_name") == null || str(j, "bank_name") == null || str(j, "account_number") == null) fail("Account holder, bank name and account number are required")
            else {
                val old = c.me.bank
                c.me.bank = obj(
                    "id" to (str(old, "id") ?: s.nextId().toString()), "user_name" to str(j, "user_name"), "bank_name" to str(j, "bank_name"),
                    "branch_number" to str(j, "branch_number"), "account_number" to str(j, "account_number"), "swift_code" to str(j, "swift_code"),
                    "user_id" to c.me.id.toString(), "created_at" to (str(old, "created_at") ?: fmt(now)), "updated_at" to fmt(now)
                )
                ok(c.me.bank, "Bank details saved")
            }
        }
        get("getbank") { c -> ok(c.me.bank ?: "") }
        get("cardetails") { c -> ok(s.carInfoJson(c.me) ?: "") }
        post("cardetails") { c ->
            if (c.r.f("name") == null) fail("The car name is required")
            else {
                c.me.car = obj(*listOf("name", "type", "company", "model_year", "color", "regitration_number").map { it to c.r.f(it) }.toTypedArray())
                val m = media(c, c.me.carMedia, "images[]")
                c.me.carMedia.clear(); c.me.carMedia.addAll(m)
                ok(s.carInfoJson(c.me), "Car details saved")
            }
        }
        post("verify-number") { c ->
            val u = s.users.values.firstOrNull { !it.deleted && digits(it.phone).trimStart('0') == digits(c.r.f("phone")).trimStart('0') && (c.r.f("phone_code") == null || digits(it.phoneCode) == digits(c.r.f("phone_code"))) }
            when {
                u == null -> fail("No user is registered with this number")
                u == c.me -> fail("This is your own number")
                else -> ok(s.userJson(u, false, c.root))
            }
        }

        // ---------- wallet ----------
        get("has-pin") { c -> ok(obj("status" to (c.me.pin != null))) }
        post("new-pin") { c ->
            val pin = c.r.f("pin")
            when {
                c.me.pin != null -> fail("A PIN is already set")
                pin == null || !Regex("\\d{4,6}").matches(pin) -> fail("The PIN must be 4 to 6 digits")
                pin != c.r.f("pin_confirmation") -> fail("The PIN confirmation does not match")
                else -> { c.me.pin = pin; ok(null, "PIN set") }
            }
        }
        post("verify-pin") { c -> if (c.me.pin != null && c.me.pin == c.r.f("pin")) ok(null, "PIN verified") else fail("Wrong PIN") }
        post("change-pin") { c ->
            val pin = c.r.f("pin")
            when {
                c.me.password != c.r.f("password") -> fail("The password is wrong")
                pin == null || !Regex("\\d{4,6}").matches(pin) -> fail("The PIN must be 4 to 6 digits")
                pin != c.r.f("pin_confirmation") -> fail("The PIN confirmation does not match")
                else -> { c.me.pin = pin; ok(null, "PIN changed") }
            }
        }
        get("wallet/history") { c -> ok(paged(c, s.txns.filter { it.userId == c.me.id }.sortedByDescending { it.id }.map { s.txnJson(it) })) }
        post("add-money") { c ->
            val a = amount(c.r.f("money"))
            if (a == null || a < 10 || a > 2000) fail("The amount must be between 10 and 2000")
            else ok(obj("payment_url" to c.root + "pay/" + newPayment(c.me, "4", 0, a, 0.0).id, "amount" to money(a)), "Continue to payment")
        }
        post("send-money") { c ->
            val to = s.userByAny(c.r.f("user_id"))
            val a = amount(c.r.f("amount"))
            when {
                to == null -> fail("User not found")
                to == c.me -> fail("You can't send money to yourself")
                a == null -> fail("Please enter a valid amount")
                a > c.me.balance -> fail("Insufficient wallet balance")
                else -> {
                    s.addTxn(c.me, a, false, "Sent to ${s.name(to)}")
                    s.addTxn(to, a, true, "Received from ${s.name(c.me)}")
                    s.notify(to.id, 3, 0, 0, "${s.name(c.me)} sent you ${money(a)}", c.me.id)
                    ok(obj("wallet_balance" to money(c.me.balance)), "${money(a)} sent to ${s.name(to)}")
                }
            }
        }
        post("withdrawal") { c ->
            val bank = c.me.bank
            when {
                bank == null -> fail("Please add your bank details first", obj("error" to obj("bank_details" to "1")))
                c.me.balance <= 0 -> fail("Your wallet is empty")
                else -> {
                    val a = c.me.balance
                    s.addTxn(c.me, a, false, "Withdrawal to ${str(bank, "bank_name")} ****${str(bank, "account_number")!!.takeLast(4)}")
                    ok(null, "Withdrawal of ${money(a)} requested")
                }
            }
        }
        get("auth-payment") { c ->
            if (c.me.authPayment == "1") ok(obj("auth_payment" to "1", "message" to "Payment method authorised"))
            else ok(obj("auth_payment" to "0", "payment_url" to c.root + "pay/" + newPayment(c.me, "3", 0, 1.0, 0.0).id,
                "message" to "Please authorise a card payment of 1.00 before offering"))
        }

        // ---------- payments of bookings ----------
        get("payment/{type}/{id}") { c ->
            val b = s.booking(c.p["type"]!!, c.p["id"])
            when {
                b == null -> fail("Booking not found")
                b.borrowerId != c.me.id -> fail("This booking is not yours")
                b.state(now) == PENDING -> fail("The owner has not accepted this booking yet")
                b.state(now) in listOf(BOOKED, RUNNING, COMPLETED) -> fail("This booking is already paid")
                b.state(now) != APPROVED -> fail("This booking can no longer be paid")
                else -> {
                    val wallet = b.walletShare(c.me.balance)
                    if (round2(b.total - wallet) <= 0) {
                        settle(b, wallet, null)
                        ok(obj("payment_url" to "", "proceed" to "0"), "Booking paid from your wallet")
                    } else {
                        val p = newPayment(c.me, c.p["type"]!!, b.id, b.total - wallet, wallet)
                        ok(obj("payment_url" to c.root + "pay/" + p.id, "proceed" to "1", "amount" to money(p.amount)), "Continue to payment")
                    }
                }
            }
        }
        post("payment-back") { c ->
            val type = c.r.f("type") ?: ""
            val b = s.booking(type, c.r.f("booking_id"))?.takeIf { it.borrowerId == c.me.id }
            s.payments.values.filter { it.userId == c.me.id && it.state == "open" && it.kind == type && (b == null || it.ref == b.id) }.forEach { it.state = "failed" }
            val instant = b != null && (if (b is CarBooking) s.cars[b.carId]!!.fields["confirmation"] else str(s.rides[(b as RideBooking).rideId]!!.data, "confirmation")) == "1"
            if (b != null && instant && b.status == APPROVED) { b.status = CANCELLED; ok(null, "Payment cancelled, the booking was released") }
            else ok(null, "Payment cancelled")
        }
        get("wallet-booking/{type}/{id}/{status}") { c ->
            val b = s.booking(c.p["type"]!!, c.p["id"])
            when {
                b == null || b.borrowerId != c.me.id -> fail("Booking not found")
                b.state(now) != APPROVED -> fail("The wallet can only be used for an accepted, unpaid booking")
                else -> { b.useWallet = c.p["status"] == "1"; ok(bookingJson(b, c.root), if (b.useWallet) "Wallet will be used" else "Wallet will not be used") }
            }
        }

        // ---------- rides ----------
        post("share/ride") { c ->
            val j = c.r.json ?: JsonObject()
            val data = JsonObject()
            for (k in rideKeys) j.get(k)?.takeIf { !it.isJsonNull }?.let { data.add(k, it) }
            val weekly = str(j, "weekly") == "1" && (j.get("week_days")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0) > 0
            val texts = if (weekly) j.getAsJsonArray("week_days").map { it.asString } else listOf(str(j, "start_date"))
            val dates = texts.map { parseDate(it) }
            val seats = str(j, "seats")?.toIntOrNull()
            when {
                str(j, "source_location") == null || str(j, "destination_location") == null -> fail("Source and destination are required")
                seats == null || seats < 1 || seats > 72 -> fail("The seats must be between 1 and 72")
                str(j, "rent_per_seat")?.toDoubleOrNull()?.takeIf { it >= 0 } == null -> fail("Please give a valid price per seat")
                dates.isEmpty() || dates.any { it == null } -> fail("Please give a valid start date")
                dates.any { it!! < now - 600_000 } -> fail("The start date must be in the future")
                else -> {
                    val travel = str(j, "travel_hours")?.toDoubleOrNull()?.toLong() ?: 0L
                    val r = Ride(s.nextId(), c.me.id, now, data, dates.map { it!! }.distinct().sorted(), seats, travel)
                    s.rides[r.id] = r
                    ok(s.rideJson(r, c.me, c.root), "Ride offered successfully")
                }
            }
        }
        get("ridedetail/{id}") { c ->
            val r = c.p["id"]!!.toIntOrNull()?.let { s.rides[it] }
            when {
                r == null -> fail("Ride not found")
                r.deleted && c.r.q("history") != "1" && r.ownerId != c.me.id && s.rideBookings.values.none { it.rideId == r.id && it.borrowerId == c.me.id } -> fail("This ride is no longer available")
                else -> ok(s.rideJson(r, c.me, c.root))
            }
        }
        get("rides") { c -> ok(paged(c, s.rides.values.filter { it.ownerId == c.me.id && !it.deleted && it.dates.last() + it.travelSecs * 1000 > now }.sortedBy { it.dates.first() }.map { s.rideJson(it, c.me, c.root) })) }
        get("offer/ride/history") { c -> ok(paged(c, s.rides.values.filter { it.ownerId == c.me.id && (it.deleted || it.dates.last() + it.travelSecs * 1000 <= now) }.sortedByDescending { it.dates.last() }.map { s.rideJson(it, c.me, c.root).also { o -> o.addProperty("isHistory", true) } })) }
        get("deleteofferride/{id}") { c ->
            val r = c.p["id"]!!.toIntOrNull()?.let { s.rides[it] }
            when {
                r == null || r.ownerId != c.me.id -> fail("Ride not found")
                r.deleted -> fail("This ride is already deleted")
                else -> {
                    s.rideBookings.values.filter { it.rideId == r.id && it.holds() && now < it.end }.forEach { cancel(it, "${s.name(c.me)} cancelled the ${what(it)}", c.me) }
                    r.deleted = true
                    ok(null, "Ride deleted")
                }
            }
        }
        post("book/ride") { c ->
            val r = c.r.f("ride_id")?.toIntOrNull()?.let { s.rides[it] }
            val seats = LinkedHashMap<Long, Int>()
            var bad: String? = null
            for ((k, v) in c.r.fields) if (k.startsWith("booking_date[")) {
                val d = parseDate(v.first())
                val n = c.r.f("seats[${v.first()}]")?.toIntOrNull()
                if (d == null || n == null || n < 1) bad = "Please choose valid dates and seats" else seats[d] = n
            }
            when {
                r == null || r.deleted -> fail("Ride not found")
                r.ownerId == c.me.id -> fail("You can't book your own ride")
                bad != null || seats.isEmpty() -> fail(bad ?: "Please choose a date")
                str(r.data, "women_only") == "1" && c.me.gender != "f" -> fail("This ride is for women only")
                seats.keys.any { it !in r.dates } -> fail("The ride does not run on a chosen date")
                seats.keys.any { it < now } -> fail("A chosen date has already passed")
                seats.any { (d, n) -> n > s.seatsLeft(r, d) } -> fail("Not enough seats left on a chosen date")
                else -> {
                    val b = RideBooking(s.nextId(), r.id, c.me.id, now, seats, r.travelSecs)
                    b.total = round2(seats.values.sum() * r.rent)
                    s.rideBookings[b.id] = b
                    if (str(r.data, "confirmation") == "1") b.status = APPROVED
                    else s.notify(r.ownerId, 1, 2, b.id, "${s.name(c.me)} wants to book ${seats.values.sum()} seat(s) on your ${what(b)}", c.me.id)
                    ok(obj("id" to b.id.toString()), if (b.status == APPROVED) "Ride booked, continue to payment" else "Booking request sent to the owner")
                }
            }
        }
        get("ridebooking/response/{id}/{answer}") { c -> answer(c, s.rideBookings[c.p["id"]!!.toIntOrNull() ?: -1]) }
        get("cancelbookedride/{id}") { c -> cancelByBorrower(c, s.rideBookings[c.p["id"]!!.toIntOrNull() ?: -1]) }
        get("mybooked/ride") { c -> ok(paged(c, s.rideBookings.values.filter { it.borrowerId == c.me.id && it.isCurrent(now) }.sortedBy { it.start }.map { s.rideBookingJson(it, c.root) })) }
        get("booked/ride/history") { c -> ok(paged(c, s.rideBookings.values.filter { it.borrowerId == c.me.id && !it.isCurrent(now) }.sortedByDescending { it.start }.map { s.rideBookingJson(it, c.root) })) }
        get("mybooked/ride/{id}") { c ->
            val b = s.rideBookings[c.p["id"]!!.toIntOrNull() ?: -1]
            if (b == null || (b.borrowerId != c.me.id && ownerOf(b) != c.me)) fail("Booking not found") else ok(s.rideBookingJson(b, c.root))
        }
        post("search/ride") { c ->
            val q = c.r.json ?: JsonObject()
            // A date with a time ("dd-MM-yyyy HH:mm") asks for rides leaving from that time on, that day.
            val at = parseDate(str(q, "date"))
            val day = at?.let { java.util.Calendar.getInstance().apply { timeInMillis = it; set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }.timeInMillis }
            val want = str(q, "seats")?.toIntOrNull() ?: 1
            val list = s.rides.values.filter { r ->
                val dates = r.dates.filter { it > now && (day == null || it in at!! until day + DAY) }
                !r.deleted && r.ownerId != c.me.id && dates.any { s.seatsLeft(r, it) >= want } &&
                    near(str(q, "s_latitude"), str(q, "s_longitude"), str(q, "s_address"), str(r.data, "source_latitude"), str(r.data, "source_longitude"), listOf(str(r.data, "source_city"), str(r.data, "source_location")), 50.0) &&
                    near(str(q, "d_latitude"), str(q, "d_longitude"), str(q, "d_address"), str(r.data, "destination_latitude"), str(r.data, "destination_longitude"), listOf(str(r.data, "destination_city"), str(r.data, "destination_location")), 50.0) &&
                    (str(q, "women_only") != "1" || str(r.data, "women_only") == "1") && (str(q, "weekly") != "1" || str(r.data, "weekly") == "1") &&
                    (str(q, "confirmation") == null || str(q, "confirmation") == str(r.data, "confirmation")) &&
                    (str(q, "ride_type") == null || str(q, "ride_type") == str(r.data, "ride_type")) &&
                    (str(q, "rent_per_seat")?.toDoubleOrNull()?.let { r.rent <= it } ?: true)
            }
            val sorted = when (str(q, "order_by")) { "rent_per_seat", "price" -> list.sortedBy { it.rent }; else -> list.sortedBy { it.dates.first() } }
            ok(paged(c, (if (str(q, "order") == "desc") sorted.reversed() else sorted).map { s.rideJson(it, c.me, c.root) }), "${list.size} ride(s) found")
        }

        // ---------- cars ----------
        get("rentcar") { c -> ok(paged(c, s.cars.values.filter { it.ownerId == c.me.id && !it.deleted }.sortedByDescending { it.id }.map { s.carJson(it, c.me, c.root) }), "Your cars") }
        post("rentcar") { c -> saveCar(c, null) }
        post("rentcar/{id}") { c ->
            val car = c.p["id"]!!.toIntOrNull()?.let { s.cars[it] }
            if (car == null || car.ownerId != c.me.id || car.deleted) fail("Car not found") else saveCar(c, car)
        }
        get("rentcar/{id}") { c ->
            val car = c.p["id"]!!.toIntOrNull()?.let { s.cars[it] }
            when {
                car == null -> fail("Car not found")
                car.deleted && c.r.q("history") != "1" && car.ownerId != c.me.id -> fail("This car is no longer available")
                else -> ok(s.carJson(car, c.me, c.root))
            }
        }
        get("offer/car/history") { c ->
            val items = s.cars.values.filter { car -> car.ownerId == c.me.id && (car.deleted || s.carBookings.values.any { it.carId == car.id && !it.isCurrent(now) }) }.sortedByDescending { it.id }.map { car ->
                s.carJson(car, c.me, c.root).also { o ->
                    s.carBookings.values.filter { it.carId == car.id && !it.isCurrent(now) }.maxByOrNull { it.end }?.let { o.addProperty("start_at", it.startText); o.addProperty("end_at", it.endText) }
                }
            }
            ok(paged(c, items), "Your car history")
        }
        get("deleteoffercar/{id}") { c ->
            val car = c.p["id"]!!.toIntOrNull()?.let { s.cars[it] }
            when {
                car == null || car.ownerId != c.me.id -> fail("Car not found")
                car.deleted -> fail("This car is already deleted")
                else -> {
                    s.carBookings.values.filter { it.carId == car.id && it.holds() && now < it.end }.forEach { cancel(it, "${s.name(c.me)} withdrew the ${what(it)}", c.me) }
                    car.deleted = true
                    ok(null, "Car deleted")
                }
            }
        }
        post("search/car") { c ->
            val q = c.r.json ?: JsonObject()
            val from = parseDate(str(q, "from")); val to = parseDate(str(q, "to"))
            val types = q.get("type")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
            val radius = digits(str(q, "radius")).toDoubleOrNull() ?: 70.0
            val list = s.cars.values.filter { car ->
                val f = car.fields
                !car.deleted && car.ownerId != c.me.id &&
                    near(str(q, "latitude"), str(q, "longitude"), str(q, "city"), f["pickup_latitude"], f["pickup_longitude"], listOf(f["city"], f["pickup_location"]), radius) &&
                    (types.isEmpty() || f["type"] in types) && (str(q, "body_type") == null || str(q, "body_type").equals(f["body_type"], true)) &&
                    (str(q, "gear_type") == null || str(q, "gear_type").equals(f["gear_type"], true)) && (str(q, "is_driver") == null || str(q, "is_driver") == f["is_driver"]) &&
                    (str(q, "rent_per_day")?.toDoubleOrNull()?.let { car.rent <= it } ?: true) &&
                    (from == null || to == null || !overlaps(car.id, from, to))
            }.sortedBy { it.rent }
            ok(paged(c, list.map { s.carJson(it, c.me, c.root) }), "${list.size} car(s) found")
        }
        post("book/offercar") { c ->
            val j = c.r.json ?: JsonObject()
            val car = str(j, "offercar_id")?.toIntOrNull()?.let { s.cars[it] }
            val start = parseDate(str(j, "start_at")); val end = parseDate(str(j, "end_at"))
            when {
                car == null || car.deleted -> fail("Car not found")
                car.ownerId == c.me.id -> fail("You can't book your own car")
                start == null || end == null || end <= start -> fail("Please give a valid start and end date")
                start < now - 600_000 || end <= now -> fail("The start date must be in the future")
                car.fields["is_driver"] == "2" && c.me.licenceVerified != "1" -> fail("A verified driving licence is needed to drive this car")
                overlaps(car.id, start, end) -> fail("The car is already booked for these dates")
                else -> {
                    val b = CarBooking(s.nextId(), car.id, c.me.id, now, start, end)
                    b.startText = str(j, "start_at")!!; b.endText = str(j, "end_at")!!
                    b.days = maxOf(1, ((end - start + DAY - 1) / DAY).toInt())
                    b.total = round2(b.days * car.rent)
                    for (k in listOf("reason", "destination_location", "destination_latitude", "destination_longitude", "destination_city", "destination", "other")) str(j, k)?.let { b.fields[k] = it }
                    s.carBookings[b.id] = b
                    if (car.fields["confirmation"] == "1") b.status = APPROVED
                    else s.notify(car.ownerId, 1, 1, b.id, "${s.name(c.me)} wants to book your ${what(b)} from ${b.startText} to ${b.endText}", c.me.id)
                    ok(s.carBookingJson(b, c.root), if (b.status == APPROVED) "Car booked, continue to payment" else "Booking request sent to the owner")
                }
            }
        }
        get("carbooking/response/{id}/{answer}") { c -> answer(c, s.carBookings[c.p["id"]!!.toIntOrNull() ?: -1]) }
        get("cancelbookedcar/{id}") { c -> cancelByBorrower(c, s.carBookings[c.p["id"]!!.toIntOrNull() ?: -1]) }
        get("mybooked/car") { c -> ok(paged(c, s.carBookings.values.filter { it.borrowerId == c.me.id && it.isCurrent(now) }.sortedBy { it.start }.map { s.bookedCarJson(it, c.root) })) }
        get("booked/car/history") { c -> ok(paged(c, s.carBookings.values.filter { it.borrowerId == c.me.id && !it.isCurrent(now) }.sortedByDescending { it.start }.map { s.bookedCarJson(it, c.root).also { o -> o.addProperty("isHistory", true) } })) }
        get("mybooked/car/{id}") { c ->
            val b = s.carBookings[c.p["id"]!!.toIntOrNull() ?: -1]
            if (b == null || (b.borrowerId != c.me.id && ownerOf(b) != c.me)) fail("Booking not found") else ok(s.bookedCarJson(b, c.root))
        }

        // ---------- ratings, reports, notifications ----------
        post("userrating/{type}/{id}") { c ->
            val b = s.booking(c.p["type"]!!, c.p["id"])
            val rating = c.r.f("rating")?.toDoubleOrNull()
            val rated = if (b == null) null else s.userByAny(c.r.f("user_id")) ?: if (c.me.id == b.borrowerId) ownerOf(b) else s.users[b.borrowerId]
            when {
                b == null || (b.borrowerId != c.me.id && ownerOf(b) != c.me) -> fail("Booking not found")
                b.state(now) != COMPLETED -> fail("You can rate only after the trip is completed")
                rating == null || rating < 1 || rating > 5 -> fail("The rating must be between 1 and 5")
                rated == null || rated == c.me || (rated.id != b.borrowerId && rated != ownerOf(b)) -> fail("You can rate only the other side of the booking")
                s.ratings.any { it.bookingId == b.id && it.type == c.p["type"] && it.giverId == c.me.id } -> fail("You have already rated this booking")
                else -> {
                    val r = Rating(s.nextId(), b.id, c.p["type"]!!, rated.id, c.me.id, rating, c.r.f("comment"), now)
                    s.ratings.add(r)
                    if (c.me.id == b.borrowerId) b.review = s.ratingJson(r)
                    ok(s.ratingJson(r), "Thanks for your rating")
                }
            }
        }
        for (kind in listOf("ride", "car", "user")) post("report$kind/{id}") { c ->
            val id = c.p["id"]!!
            val exists = when (kind) { "user" -> s.userByAny(id) != null; else -> id.toIntOrNull()?.let { s.rides.containsKey(it) || s.cars.containsKey(it) } ?: false }
            when {
                !exists -> fail("Nothing to report with this id")
                c.r.f("comment") == null -> fail("Please write what is wrong")
                else -> { s.reports.add(Report(kind, id, c.me.id, c.r.f("comment")!!, now)); ok(null, "Report submitted, thank you") }
            }
        }
        get("notifications") { c ->
            ok(paged(c, visibleNotes(c.me).map { n ->
                obj("id" to n.id, "type" to n.type, "category" to n.category, "booking_id" to n.bookingId, "message" to n.message, "time" to fmt(n.at),
                    "notifybyuser" to s.users[n.fromUserId]?.let { s.userJson(it, false, c.root) })
            }))
        }

        // ---------- files, chat, calls ----------
        post("uploaddata") { c ->
            val part = c.r.filesNamed("data").firstOrNull() ?: c.r.files.firstOrNull()
            if (part == null) fail("No file was sent")
            else s.storeFile(part).let { ok(obj("url" to s.fileUrl(c.root, it), "name" to it.name, "type" to it.type), "File uploaded") }
        }
        post("chat-users") { c ->
            val wanted = c.r.fields["users[]"].orEmpty().map { digits(it).trimStart('0') }.filter { it.length >= 5 }
            ok(s.users.values.filter { u ->
                !u.deleted && u != c.me && digits(u.phone).length >= 5 && wanted.any { w -> w == digits(u.phoneCode) + digits(u.phone).trimStart('0') || w.endsWith(digits(u.phone).trimStart('0')) }
            }.map { s.chatUserJson(it) })
        }
        post("calling-to") { c ->
            val to = s.userByAny(str(c.r.json, "friendId"))
            if (to == null) fail("User not found") else {
                // The call push for every device token in "users": the call as JSON under "data".
                val push = mapOf("type" to "voice_video_call", "data" to gson.toJson(c.r.json))
                c.r.json?.getAsJsonArray("users")?.forEach { if (it.isJsonPrimitive) s.pushes.add(it.asString to push) }
                ok(null, "Call notification sent to ${s.name(to)}")
            }
        }
        post("init-call") { c ->
            val from = s.userByAny(c.r.f("sender_id")) ?: c.me
            val to = s.userByAny(c.r.f("receiver_id"))
            if (to == null) fail("User not found")
            else {
                val call = CallLog(s.nextId(), from.id, to.id, c.r.f("room_id"), c.r.f("call_id"), c.r.f("call_type") ?: "1", now)
                s.calls[call.id] = call
                ok(obj("id" to call.id.toString()), "Call started")
            }
        }
        get("start-call/{id}") { c -> callTime(c, true) }
        get("end-call/{id}") { c -> callTime(c, false) }
        get("call-logs") { c -> ok(paged(c, s.calls.values.filter { it.senderId == c.me.id || it.receiverId == c.me.id }.sortedByDescending { it.id }.map { s.callJson(it, c.root) })) }

        // ---------- web pages under the base URL ----------
        get("terms-of-use", false) { htmlReply("Terms of use", "<p>Members offer and book rides and cars between themselves. Bookings are paid in advance and refunded to the wallet when cancelled before the start.</p>") }
        get("privacy-policy", false) { htmlReply("Privacy policy", "<p>Your profile, bookings and wallet records are kept only to run the service.</p>") }
        get("about-us", false) { htmlReply("About us", "<p>A ride-sharing and car-rental community with a built-in wallet, chat and calls.</p>") }
    }

    private fun saveCar(c: C, old: CarOffer?): Reply {
        val r = c.r
        val rent = r.f("rent_per_day")?.toDoubleOrNull()
        if ((old == null || r.f("name") != null) && r.f("name") == null) return fail("The car name is required")
        if (old == null && (rent == null || rent <= 0) || rent != null && rent <= 0) return fail("Please give a valid rent per day")
        if (old == null && (r.f("city") == null || r.f("pickup_location") == null)) return fail("The city and pickup location are required")
        val car = old ?: CarOffer(s.nextId(), c.me.id, now).also { s.cars[it.id] = it }
        for (k in carKeys) r.f(k)?.let { car.fields[k] = it }
        val m = media(c, car.images, "images[]")
        car.images.clear(); car.images.addAll(m)
        return ok(s.carJson(car, c.me, c.root), if (old == null) "Car offered successfully" else "Car updated successfully")
    }

    /** The owner accepts (1) or rejects (2) a booking request; the borrower is told. */
    private fun answer(c: C, b: Booking?): Reply {
        val a = c.p["answer"]
        return when {
            b == null || ownerOf(b) != c.me -> fail("Booking not found")
            b.status != PENDING -> fail("This request was already answered")
            a != "1" && a != "2" -> fail("Unknown answer")
            a == "1" && b is CarBooking && overlaps(b.carId, b.start, b.end, b.id) -> fail("The car is already booked for these dates")
            a == "1" -> {
                b.status = APPROVED
                s.notify(b.borrowerId, 2, category(b), b.id, "${s.name(c.me)} accepted your booking of the ${what(b)}. Please pay to confirm it", c.me.id)
                ok(null, "Booking accepted")
            }
            else -> {
                b.status = REJECTED
                s.notify(b.borrowerId, 3, category(b), b.id, "${s.name(c.me)} declined your booking of the ${what(b)}", c.me.id)
                ok(null, "Booking rejected")
            }
        }
    }

    private fun cancelByBorrower(c: C, b: Booking?): Reply = when {
        // The owner may cancel too (the member profile screen offers it on a borrower's booking).
        b == null || (b.borrowerId != c.me.id && ownerOf(b) != c.me) -> fail("Booking not found")
        b.status !in listOf(PENDING, APPROVED, BOOKED) || now >= b.start -> fail("This booking can no longer be cancelled")
        else -> {
            val refund = b.status == BOOKED
            cancel(b, "${s.name(c.me)} cancelled the booking of your ${what(b)}", c.me)
            ok(null, if (refund) "Booking cancelled, ${money(b.total)} refunded to your wallet" else "Booking cancelled")
        }
    }

    private fun callTime(c: C, start: Boolean): Reply {
        val call = c.p["id"]!!.toIntOrNull()?.let { s.calls[it] }
        if (call == null || (call.senderId != c.me.id && call.receiverId != c.me.id)) return fail("Call not found")
        if (start) call.startAt = now else { call.endAt = now; if (call.startAt == null) call.startAt = call.endAt }
        return ok(obj("id" to call.id.toString()), if (start) "Call connected" else "Call ended")
    }

    // ---------- pages outside /api/: payments, files, shares, card manager ----------

    fun page(r: Req): Reply {
        val seg = r.segments
        val root = r.root
        when {
            seg.size == 3 && seg[0] == "files" -> s.files[seg[1]]?.let { return Reply(200, it.type, it.bytes) }
            seg.size == 1 && seg[0] == "paymentsuccess" -> return htmlReply("Payment successful", "<p>${esc(r.q("message") ?: "")}</p>")
            seg.size == 1 && seg[0] == "paymentfail" -> return htmlReply("Payment failed", "<p>${esc(r.q("message") ?: "")}</p>")
            seg.size >= 2 && seg[0] == "pay" -> {
                val p = s.payments[seg[1]] ?: return htmlReply("Payment", "<p>Unknown payment</p>", 404)
                if (seg.size == 2) {
                    return if (p.state != "open") redirect(root + "paymentfail?message=" + enc("This payment is already closed"))
                    else htmlReply("Payment", "<p>${esc(payWhat(p))}</p><p>Amount: ${money(p.amount)}" +
                        (if (p.walletPart > 0) " (plus ${money(p.walletPart)} from your wallet)" else "") +
                        "</p><p><a id=\"pay\" href=\"${root}pay/${p.id}/confirm\">Pay now</a></p><p><a id=\"cancel\" href=\"${root}pay/${p.id}/cancel\">Cancel</a></p>")
                }
                if (p.state != "open") return redirect(root + "paymentfail?message=" + enc("This payment is already closed"))
                if (seg[2] == "cancel") { p.state = "failed"; return redirect(root + "paymentfail?message=" + enc("Payment cancelled")) }
                if (seg[2] != "confirm") return htmlReply("Payment", "<p>Unknown action</p>", 404)
                val u = s.users[p.userId]!!
                val b = if (p.kind == "1" || p.kind == "2") s.booking(p.kind, p.ref.toString()) else null
                if (b != null && (b.state(now) != APPROVED || p.walletPart > u.balance)) {
                    p.state = "failed"
                    return redirect(root + "paymentfail?message=" + enc(if (b.state(now) != APPROVED) "This booking can no longer be paid" else "Insufficient wallet balance"))
                }
                p.state = "paid"
                when (p.kind) {
                    "4" -> s.addTxn(u, p.amount, true, "Money added to wallet", p.id)
                    "3" -> u.authPayment = "1"
                    else -> settle(b!!, p.walletPart, p.id)
                }
                return redirect(root + "paymentsuccess?message=" + enc("Payment of ${money(p.amount)} successful"))
            }
            seg.size == 2 && seg[0] == "cards" -> s.users.values.firstOrNull { it.fireId == seg[1] }?.let { u ->
                val link = if (u.authPayment == "1") "" else "<p><a href=\"${root}pay/${newPayment(u, "3", 0, 1.0, 0.0).id}\">Authorise a card</a></p>"
                return htmlReply("Card manager", "<p>Card payments authorised: ${if (u.authPayment == "1") "yes" else "no"}</p>$link")
            }
            seg.size == 3 && seg[0] == "share" -> {
                val id = seg[2].toIntOrNull() ?: -1
                if (seg[1] == "ride") s.rides[id]?.let { return htmlReply("Shared ride", "<p>${esc("${str(it.data, "source_location")} to ${str(it.data, "destination_location")} on ${fmt(it.dates.first())}")}</p>") }
                if (seg[1] == "car") s.cars[id]?.let { return htmlReply("Shared car", "<p>${esc("${it.fields["name"]} in ${it.fields["city"]}, ${money(it.rent)} per day")}</p>") }
            }
        }
        return htmlReply("Not found", "<p>Nothing here</p>", 404)
    }

    private fun payWhat(p: Payment) = when (p.kind) {
        "4" -> "Add money to your wallet"
        "3" -> "Authorise your card for offers"
        else -> s.booking(p.kind, p.ref.toString())?.let { "Booking #${it.id}: ${what(it)}" } ?: "Booking"
    }
}
