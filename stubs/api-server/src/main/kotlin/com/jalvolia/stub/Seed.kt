/*
 * Part of the stand-in for the app's API server (see ApiServer.kt): its seed data, read from
 * api-data.json, and the services and streams that the stand-in serves from it.
 */
package com.jalvolia.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The seed file api-data.json, read from the classpath. It holds no calendar dates: services give
 * their start and end as days from today and streams their times as minutes from now, so the data
 * stays valid whatever day it is loaded.
 */
class Seed(
    val settings: Settings,
    val users: List<User>,
    val services: List<Service>,
    @SerializedName("live_streams") val liveStreams: List<JsonObject>,
    /** Image name -> colour ("#RRGGBB") of the PNG served at /images/{name}. */
    val images: Map<String, String>
) {
    companion object {
        fun load(gson: Gson): Seed =
            Seed::class.java.getResourceAsStream("/api-data.json")!!.reader().use { gson.fromJson(it, Seed::class.java) }
    }
}

class Settings(
    @SerializedName("min_version_code") val minVersionCode: Int,
    @SerializedName("latest_version_code") val latestVersionCode: Int,
    @SerializedName("key_id") val keyId: String,
    @SerializedName("key_secret") val keySecret: String,
    val tenant: String
)

class User(val id: Int, val email: String, val password: String, val name: String)

class BannerImage(val image: String, val title: String?)

class Timing(@SerializedName("from_time") val fromTime: String, @SerializedName("to_time") val toTime: String)

/** A bookable time of day on every schedule day; capacity is the seats it holds per date. */
class SlotTemplate(
    val id: Int,
    @SerializedName("from_time") val fromTime: String,
    @SerializedName("to_time") val toTime: String,
    val capacity: Int
)

/** Bookable weekdays from today through today + daysAhead, each with the same slots. */
class Schedule(val weekdays: Set<DayOfWeek>, @SerializedName("days_ahead") val daysAhead: Long, val slots: List<SlotTemplate>)

class Service(
    val id: Int,
    val slug: String,
    val name: String,
    val description: String?,
    @SerializedName("is_donation") val isDonation: Boolean,
    @SerializedName("is_fast_track") val isFastTrack: Boolean,
    @SerializedName("is_quota_based") val isQuotaBased: Boolean,
    @SerializedName("is_featured") val isFeatured: Boolean,
    @SerializedName("min_price") val minPrice: Int?,
    @SerializedName("max_count_per_booking") val maxCountPerBooking: Int?,
    val purchasable: String,
    @SerializedName("banner_image") val bannerImage: String?,
    @SerializedName("banner_images") val bannerImages: List<BannerImage>?,
    @SerializedName("starts_in_days") val startsInDays: Long?,
    @SerializedName("ends_in_days") val endsInDays: Long?,
    @SerializedName("performance_duration_mins") val performanceDurationMins: Int?,
    val timings: List<Timing>?,
    /** Null for donations, which are not booked on a date. */
    val schedule: Schedule?
) {
    fun startsOn(today: LocalDate): LocalDate? = startsInDays?.let(today::plusDays)
    fun endsOn(today: LocalDate): LocalDate? = endsInDays?.let(today::plusDays)

    /** Schedule days from today through today + days_ahead that also lie within starts_at..ends_at. */
    fun availableDates(today: LocalDate): List<LocalDate> {
        val schedule = schedule ?: return emptyList()
        val first = maxOf(today, startsOn(today) ?: today)
        val last = minOf(today.plusDays(schedule.daysAhead), endsOn(today) ?: LocalDate.MAX)
        return generateSequence(first) { it.plusDays(1) }
            .takeWhile { it <= last }
            .filter { it.dayOfWeek in schedule.weekdays }
            .toList()
    }

    /** The keys of the app's ServiceDetail; starts_at and ends_at are plain dates. */
    fun toJson(today: LocalDate): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "slug" to slug,
        "name" to name,
        "description" to description,
        "is_donation" to isDonation,
        "is_fast_track" to isFastTrack,
        "is_quota_based" to isQuotaBased,
        "is_featured" to isFeatured,
        "min_price" to minPrice,
        "max_count_per_booking" to maxCountPerBooking,
        "purchasable" to purchasable,
        "banner_image" to bannerImage,
        "banner_images" to bannerImages,
        "starts_at" to startsOn(today)?.toString(),
        "ends_at" to endsOn(today)?.toString(),
        "performance_duration_mins" to performanceDurationMins,
        "timings" to timings
    )
}

/** A stream with the app's LiveStream keys; starts_at and ends_at are ISO-8601 instants. */
class LiveStream(
    val id: Int,
    val title: String,
    val slug: String,
    val type: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("stream_type") val streamType: String,
    @SerializedName("stream_url") val streamUrl: String,
    val description: String?
) {
    // The same rules as the app's LiveStreamViewModel: constant streams go by the active flag,
    // scheduled ones by their times; a missing or unreadable time never makes a stream live,
    // upcoming or past.
    private val scheduled get() = type == "scheduled" || type == "schedule" || type == "recurring"
    private fun instant(text: String?) = text?.let { runCatching { Instant.parse(it) }.getOrNull() }

    fun isLive(now: Instant): Boolean {
        if (type == "constant") return isActive
        val start = instant(startsAt)
        val end = instant(endsAt)
        return scheduled && isActive && start != null && end != null && now > start && now < end
    }

    fun isUpcoming(now: Instant): Boolean =
        scheduled && isActive && instant(startsAt)?.let { now < it } == true

    fun isPast(now: Instant): Boolean = when {
        type == "constant" -> !isActive
        scheduled -> instant(endsAt)?.let { now > it } == true
        else -> false
    }

    companion object {
        /**
         * Turns the seed's starts_in_minutes / ends_in_minutes into instants counted from now, and a
         * stream_url given as a path into one on this server (baseUrl).
         */
        fun fromSeed(seed: JsonObject, now: Instant, gson: Gson, baseUrl: String): LiveStream {
            val json = seed.deepCopy()
            json.str("stream_url")?.takeIf { it.startsWith("/") }?.let { json.addProperty("stream_url", baseUrl + it) }
            for (end in listOf("starts", "ends")) {
                json.remove("${end}_in_minutes")?.let {
                    json.addProperty("${end}_at", now.plus(it.asLong, ChronoUnit.MINUTES).toString())
                }
            }
            return gson.fromJson(json, LiveStream::class.java)
        }
    }
}
