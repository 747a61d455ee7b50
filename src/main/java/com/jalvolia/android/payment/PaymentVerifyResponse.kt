package com.jalvolia.android.payment

import com.google.gson.annotations.SerializedName

/**
 * status is "success" when the signature matched; message says why otherwise.
 */
data class PaymentVerifyResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?
)
