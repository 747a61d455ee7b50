package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/**
 * Times are "HH:mm"; onlineAvailable is the number of seats still open for online booking.
 */
data class TimeSlot(
    @SerializedName("id") val id: Int,
    @SerializedName("from_time") val fromTime: String,
    @SerializedName("to_time") val toTime: String,
    @SerializedName("online_available") val onlineAvailable: Int
)
