package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * A service as GET /services/{slug} sends it. purchasable is "yes", "optional" or "no".
 */
data class ServiceDetail(
    @SerializedName("id") val id: Int,
    @SerializedName("slug") val slug: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("is_donation") val isDonation: Boolean,
    @SerializedName("is_fast_track") val isFastTrack: Boolean,
    @SerializedName("is_quota_based") val isQuotaBased: Boolean,
    @SerializedName("is_featured") val isFeatured: Boolean,
    @SerializedName("min_price") val minPrice: Int?,
    @SerializedName("max_count_per_booking") val maxCountPerBooking: Int?,
    @SerializedName("purchasable") val purchasable: String,
    @SerializedName("banner_image") val bannerImage: String?,
    @SerializedName("banner_images") val bannerImages: List<BannerImage>?,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("performance_duration_mins") val performanceDurationMins: Int?,
    @SerializedName("timings") val timings: List<ServiceTiming>?
)
