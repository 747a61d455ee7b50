package com.jalvolia.android.payment

import com.google.gson.annotations.SerializedName

/**
 * An order made by POST /payments/create; amount is in paise, as Razorpay Checkout takes it.
 */
data class RazorpayOrderData(
    @SerializedName("id") val id: String,
    @SerializedName("amount") val amount: Int,
    @SerializedName("currency") val currency: String,
    @SerializedName("key_id") val keyId: String
)
