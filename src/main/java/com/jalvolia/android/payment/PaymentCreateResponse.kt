/*
 * Wraps the order that POST /payments/create returns under "payment".
 */
package com.jalvolia.android.payment

import com.google.gson.annotations.SerializedName

data class PaymentCreateResponse(
    @SerializedName("payment") val payment: RazorpayOrderData
)
