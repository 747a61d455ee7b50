package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class ServiceTiming(
    @SerializedName("from_time") val fromTime: String,
    @SerializedName("to_time") val toTime: String
)
