package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/** Dates as "yyyy-MM-dd". */
data class AvailableDatesResponse(
    @SerializedName("dates") val dates: List<String>
)
