package com.jalvolia.android.payment

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /payments/create; amount is in rupees.
 */
data class PaymentCreateRequest(
    @SerializedName("service_slug") val serviceSlug: String,
    @SerializedName("booking_count") val bookingCount: Int,
    @SerializedName("amount") val amount: Int
)
