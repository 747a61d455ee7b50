package com.jalvolia.android.models

import com.google.gson.annotations.SerializedName

/**
 * type is "constant", "scheduled"/"schedule" or "recurring"; times are ISO-8601 instants.
 * streamType names the player (see StreamType).
 */
data class LiveStream(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("slug") val slug: String,
    @SerializedName("type") val type: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
    @SerializedName("stream_type") val streamType: String,
    @SerializedName("stream_url") val streamUrl: String,
    @SerializedName("description") val description: String?
)
