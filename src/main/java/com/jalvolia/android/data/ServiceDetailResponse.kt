package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class ServiceDetailResponse(
    @SerializedName("data") val data: ServiceDetail
)
