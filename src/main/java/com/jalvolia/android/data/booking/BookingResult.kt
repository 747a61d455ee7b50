package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/**
 * orderId is null when the server made no order for the booking.
 */
data class BookingResult(
    @SerializedName("id") val id: Int,
    @SerializedName("order_id") val orderId: Int?
)
