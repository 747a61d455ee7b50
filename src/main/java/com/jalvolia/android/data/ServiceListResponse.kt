package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * GET /services: the services the home screen lists.
 */
data class ServiceListResponse(
    @SerializedName("data") val data: List<ServiceDetail>
)
