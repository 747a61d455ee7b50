/*
 * A small working stand-in for the app's API server, which cannot be had. It serves the calls
 * listed in shared/API.md with the keys of the app's own data classes, seeded from
 * api-data.json: every answer is computed from the request and that data, bookings use up slot
 * capacity, and payments are checked the way Razorpay signs them. All state is in memory.
 */
package com.jalvolia.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

class ApiServer(port: Int = 8080) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val seed = Seed.load(gson)

    /** Version codes below minVersionCode must update ("hard"), below latestVersionCode may ("soft"). */
    var minVersionCode = seed.settings.minVersionCode
    var latestVersionCode = seed.settings.latestVersionCode
    /** Razorpay key id handed out with each order, and the secret that signatures are checked with. */
    var keyId = seed.settings.keyId
    var keySecret = seed.settings.keySecret
    /** The X-Tenant value every request must carry. */
    var tenant = seed.settings.tenant

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newCachedThreadPool()
    val port: Int = server.address.port
    val baseUrl = "http://127.0.0.1:${this.port}"

    private val services = seed.services.associateBy { it.slug }
    private val streams = Instant.now().truncatedTo(ChronoUnit.SECONDS).let { now ->
        seed.liveStreams.map { LiveStream.fromSeed(it, now, gson, baseUrl) }
    }

    /** A Razorpay order; paymentId is set once /payments/verify accepts its signature. */
    private class PaymentOrder(val id: String, val slug: String, val amountPaise: Int) {
        var paymentId: String? = null
        var used = false
    }

    // Shared state, only touched while holding this server's lock.
    private val tokens = mutableMapOf<String, User>()
    private val payments = mutableMapOf<String, PaymentOrder>()
    private val bookedSeats = mutableMapOf<String, Int>()
    private val orders = mutableMapOf<Int, Map<String, Any?>>()
    private var lastBookingId = 0

    private class Route(val method: String, path: String, val open: Boolean = false, val handle: (Request, List<String>, User?) -> Any) {
        private val pattern = path.split('/')

        /** The path's "*" parts when method and path match, else null. */
        fun match(req: Request): List<String>? {
            if (req.method != method || req.segments.size != pattern.size) return null
            if (pattern.indices.any { pattern[it] != "*" && pattern[it] != req.segments[it] }) return null
            return pattern.indices.filter { pattern[it] == "*" }.map { req.segments[it] }
        }
    }

    // Open routes need no token; every other route gets the signed-in user.
    private val routes = listOf(
        Route("GET", "images/*", open = true) { _, p, _ -> image(p[0]) },
        Route("POST", "version-check", open = true) { r, _, _ -> versionCheck(r.json()) },
        Route("POST", "login", open = true) { r, _, _ -> login(r.json()) },
        Route("GET", "services") { _, _, _ -> mapOf("data" to services.values.map { it.toJson(LocalDate.now()) }) },
        Route("GET", "services/*") { _, p, _ -> mapOf("data" to service(p[0]).toJson(LocalDate.now())) },
        Route("GET", "services/*/available-months") { _, p, _ ->
            mapOf("months" to service(p[0]).availableDates(LocalDate.now()).map { YearMonth.from(it).toString() }.distinct())
        },
        Route("GET", "services/*/available-dates") { r, p, _ -> availableDates(service(p[0]), r.query["month"]) },
        Route("GET", "services/*/available-slots") { r, p, _ -> availableSlots(service(p[0]), r.query["date"]) },
        Route("POST", "payments/create") { r, _, _ -> createPayment(r.json()) },
        Route("POST", "payments/verify") { r, _, _ -> verifyPayment(r.json()) },
        Route("POST", "services/*/book") { r, p, user -> book(r, service(p[0]), user!!) },
        Route("GET", "orders/*") { _, p, user ->
            val order = orders[p[0].toIntOrNull()]?.takeIf { it["user_id"] == user!!.id }
            mapOf("status" to "success", "order" to (order ?: throw ApiError(404, "Order not found")))
        },
        Route("GET", "live-streams") { _, _, _ -> liveStreams() },
        Route("GET", "live-streams/*") { _, p, _ ->
            mapOf("livestream" to (streams.firstOrNull { it.slug == p[0] } ?: throw ApiError(404, "Live stream not found")))
        }
    )

    init {
        System.setProperty("java.awt.headless", "true")
        server.createContext("/") { exchange -> respond(exchange) }
        server.executor = executor
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun respond(exchange: HttpExchange) {
        val answer = try {
            val req = Request(exchange)
            synchronized(this) { dispatch(req) }
        } catch (e: ApiError) {
            json(e.status, mapOf("message" to e.message))
        } catch (e: Exception) {
            json(500, mapOf("message" to "Server error: $e"))
        }
        exchange.responseHeaders.set("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(answer.status, answer.bytes.size.toLong())
        exchange.responseBody.use { it.write(answer.bytes) }
    }

    private fun dispatch(req: Request): Answer {
        // Images are exempt from the tenant check: Coil and the gallery download fetch them
        // without the app's headers.
        if (req.segments.firstOrNull() != "images" && req.header("X-Tenant") != tenant) {
            throw ApiError(400, "Missing or unknown X-Tenant header")
        }
        val (route, params) = routes.firstNotNullOfOrNull { route -> route.match(req)?.let { route to it } }
            ?: throw ApiError(404, "Not found")
        val user = if (route.open) null else {
            req.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.let { tokens[it.substring(7)] }
                ?: throw ApiError(401, "Unauthenticated.")
        }
        val result = route.handle(req, params, user)
        return result as? Answer ?: json(200, result)
    }

    private fun json(status: Int, body: Any) =
        Answer(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun service(slug: String) = services[slug] ?: throw ApiError(404, "Service not found")

    private fun image(file: String): Answer {
        val colour = seed.images[file.removeSuffix(".png")] ?: throw ApiError(404, "Image not found")
        return Answer(200, "image/png", solidPng(Color.decode(colour)))
    }

    private fun versionCheck(body: JsonObject): Map<String, Any?> {
        val code = body.int("version_code") ?: throw ApiError(422, "version_code is required")
        val updateType = when {
            code < minVersionCode -> "hard"
            code < latestVersionCode -> "soft"
            else -> null
        }
        return linkedMapOf(
            "success" to true,
            "update_required" to (updateType != null),
            "update_type" to updateType,
            "platform" to (body.str("platform") ?: "android"),
            "current_version" to code,
            "min_version" to minVersionCode,
            "latest_version" to latestVersionCode,
            "message" to when (updateType) {
                "hard" -> "This version is no longer supported. Please update the app to continue."
                "soft" -> "A new version of the app is available."
                else -> "You are using the latest version."
            }
        )
    }

    /** Wrong or missing credentials are a 422, not a 401, which the app takes for an expired session. */
    private fun login(body: JsonObject): Map<String, String> {
        val user = seed.users.firstOrNull {
            it.email.equals(body.str("email"), ignoreCase = true) && it.password == body.str("password")
        } ?: throw ApiError(422, "Invalid email or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return mapOf("token" to token)
    }

    private fun availableDates(service: Service, month: String?): Map<String, Any> {
        val wanted = month?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
            ?: throw ApiError(422, "month must be given as yyyy-MM")
        val dates = service.availableDates(LocalDate.now()).filter { YearMonth.from(it) == wanted }
        return mapOf("dates" to dates.map { it.toString() })
    }

    /** The slots of an available date with the seats still open; a date not available has none. */
    private fun availableSlots(service: Service, date: String?): Map<String, Any> {
        val day = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: throw ApiError(422, "date must be given as yyyy-MM-dd")
        val slots = if (day in service.availableDates(LocalDate.now())) service.schedule?.slots.orEmpty() else emptyList()
        return mapOf("slots" to slots.map {
            mapOf("id" to it.id, "from_time" to it.fromTime, "to_time" to it.toTime, "online_available" to seatsLeft(service, day, it))
        })
    }

    private fun seatKey(service: Service, date: LocalDate, slot: SlotTemplate) = "${service.slug}|$date|${slot.id}"

    private fun seatsLeft(service: Service, date: LocalDate, slot: SlotTemplate) =
        maxOf(0, slot.capacity - (bookedSeats[seatKey(service, date, slot)] ?: 0))

    /**
     * Makes a Razorpay order for the amount in rupees. A fixed-price service ("yes") must be paid
     * exactly min_price x booking_count; an "optional" one (donations) at least min_price.
     */
    private fun createPayment(body: JsonObject): Map<String, Any> {
        val service = service(body.str("service_slug").orEmpty())
        val count = body.int("booking_count") ?: 1
        val amount = body.int("amount") ?: 0
        val price = service.minPrice ?: 0
        when {
            count < 1 -> throw ApiError(422, "booking_count must be at least 1")
            amount <= 0 -> throw ApiError(422, "Amount must be greater than zero")
            service.purchasable == "optional" && amount < price -> throw ApiError(422, "Amount must be at least $price")
            service.purchasable != "optional" && amount != price * count ->
                throw ApiError(422, "Amount must be ${price * count} for $count booking(s)")
        }
        val order = PaymentOrder("order_" + UUID.randomUUID().toString().replace("-", "").take(14), service.slug, amount * 100)
        payments[order.id] = order
        return mapOf("payment" to mapOf("id" to order.id, "amount" to order.amountPaise, "currency" to "INR", "key_id" to keyId))
    }

    /** Accepts the payment when its signature is HMAC-SHA256("order_id|payment_id", keySecret). */
    private fun verifyPayment(body: JsonObject): Map<String, String> {
        val order = payments[body.str("razorpay_order_id")] ?: throw ApiError(404, "Payment order not found")
        val paymentId = body.str("razorpay_payment_id").orEmpty()
        if (paymentId.isEmpty() || body.str("razorpay_signature") != hmacSha256Hex(keySecret, "${order.id}|$paymentId")) {
            return mapOf("status" to "failed", "message" to "Signature mismatch")
        }
        order.paymentId = paymentId
        return mapOf("status" to "success", "message" to "Payment verified")
    }

    /**
     * Books against a verified, unused payment of the same amount, as JSON or as multipart (which
     * fast-track services need, for their photo and ID proof). Everything is checked before the
     * payment is used up and the seats are taken.
     */
    private fun book(req: Request, service: Service, user: User): Map<String, Any> {
        val multipart = req.header("Content-Type").orEmpty().startsWith("multipart/form-data")
        val (body, files) = if (multipart) req.form() else req.json() to emptyMap()
        val paymentId = body.str("payment_id")
        val payment = payments.values.firstOrNull { paymentId != null && it.paymentId == paymentId }
            ?: throw ApiError(422, "Payment is not verified")
        val total = body.int("total_amount")
        val count = body.int("booking_count") ?: 0
        val maxCount = service.maxCountPerBooking ?: Int.MAX_VALUE
        when {
            payment.used -> throw ApiError(422, "Payment has already been used")
            payment.slug != service.slug -> throw ApiError(422, "Payment was made for another service")
            total == null || total * 100 != payment.amountPaise -> throw ApiError(422, "Total amount does not match the payment")
            count !in 1..maxCount -> throw ApiError(422, "booking_count must be between 1 and $maxCount")
        }
        // Donations are not booked on a date, so they take no seats.
        val seat = if (service.isDonation) null else chooseSeat(service, body, count)
        if (service.isFastTrack && listOf("fast_track_photo", "fast_track_id_proof").any { files[it]?.isNotEmpty() != true }) {
            throw ApiError(422, "Fast-track bookings need fast_track_photo and fast_track_id_proof")
        }

        payment.used = true
        seat?.let { (date, slot) -> bookedSeats.merge(seatKey(service, date, slot), count, Int::plus) }
        val contact = body.get("contact_info") as? JsonObject ?: JsonObject()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val orderId = orders.size + 1
        orders[orderId] = linkedMapOf(
            "id" to orderId,
            "order_number" to "ORD-%06d".format(orderId),
            "user_id" to user.id,
            "booked_by" to null,
            "payment_id" to paymentId,
            "total_amount" to "$total.00",
            "total_bookings" to count,
            "status" to "completed",
            "booking_type" to if (service.isDonation) "donation" else "booking",
            "customer_info" to CUSTOMER_KEYS.associateWith { contact.str(it).orEmpty() },
            "metadata" to emptyMap<String, Any>(),
            "created_at" to now,
            "updated_at" to now,
            "slot_bookings" to listOfNotNull(seat?.let { (date, slot) ->
                mapOf(
                    "date" to date.toString(), "from_time" to slot.fromTime, "to_time" to slot.toTime,
                    "type" to if (service.isFastTrack) "fast_track" else "regular", "attendee_count" to count
                )
            }),
            "service" to mapOf("is_donation" to service.isDonation)
        )
        return mapOf("booking" to mapOf("id" to ++lastBookingId, "order_id" to orderId))
    }

    /** The selected date and slot, which must be available and still hold count seats. */
    private fun chooseSeat(service: Service, body: JsonObject, count: Int): Pair<LocalDate, SlotTemplate> {
        val date = body.str("selected_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.takeIf { it in service.availableDates(LocalDate.now()) }
            ?: throw ApiError(422, "Selected date is not available")
        val slot = service.schedule?.slots?.firstOrNull { it.id == body.int("selected_slot_id") }
            ?: throw ApiError(422, "Selected slot is not available")
        if (seatsLeft(service, date, slot) < count) throw ApiError(422, "Selected slot is full")
        return date to slot
    }

    /** Streams split by the app's own isLive / isUpcoming / isPast rules, evaluated now. */
    private fun liveStreams(): Map<String, List<LiveStream>> {
        val now = Instant.now()
        return linkedMapOf(
            "live_streams" to streams.filter { it.isLive(now) },
            "upcoming_streams" to streams.filter { it.isUpcoming(now) },
            "past_streams" to streams.filter { it.isPast(now) }
        )
    }

    private companion object {
        val CUSTOMER_KEYS = listOf("firstname", "lastname", "email", "mobile", "address1", "address2", "pincode", "country")
    }
}

/** Starts the stand-in on args[0], else the api.port system property, else 8080, and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("api.port")?.toInt() ?: 8080
    val server = ApiServer(port).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
