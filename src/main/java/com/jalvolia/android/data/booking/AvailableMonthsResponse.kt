package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/** Months as "yyyy-MM". */
data class AvailableMonthsResponse(
    @SerializedName("months") val months: List<String>
)
