package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

data class BookingResponse(
    @SerializedName("booking") val booking: BookingResult
)
