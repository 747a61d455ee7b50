package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

data class AvailableSlotsResponse(
    @SerializedName("slots") val slots: List<TimeSlot>
)
