package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class SlotBooking(
    @SerializedName("date") val date: String?,
    @SerializedName("from_time") val fromTime: String?,
    @SerializedName("to_time") val toTime: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("attendee_count") val attendeeCount: Int?
)
