/*
 * Gson maps an order-detail reply's status string and nested Order object onto this class.
 */
package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class OrderDetailResponse(
    @SerializedName("status") val status: String,
    @SerializedName("order") val order: Order
)
