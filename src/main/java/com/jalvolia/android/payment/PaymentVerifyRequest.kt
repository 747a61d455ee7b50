/*
 * Gson body carrying the order id, payment id and signature, under Razorpay's field names.
 */
package com.jalvolia.android.payment

import com.google.gson.annotations.SerializedName

data class PaymentVerifyRequest(
    @SerializedName("razorpay_order_id") val orderId: String,
    @SerializedName("razorpay_payment_id") val paymentId: String,
    @SerializedName("razorpay_signature") val signature: String
)
