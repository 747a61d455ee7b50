package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/** Months as "yyyy-MM". */
data class AvailableMonthsResponse(
    @SerializedName("months") val months: List<String>
)

/** Dates as "yyyy-MM-dd". */
data class AvailableDatesResponse(
    @SerializedName("dates") val dates: List<String>
)

data class AvailableSlotsResponse(
    @SerializedName("slots") val slots: List<TimeSlot>
)

/**
 * Times are "HH:mm"; onlineAvailable is the number of seats still open for online booking.
 */
data class TimeSlot(
    @SerializedName("id") val id: Int,
    @SerializedName("from_time") val fromTime: String,
    @SerializedName("to_time") val toTime: String,
    @SerializedName("online_available") val onlineAvailable: Int
)
