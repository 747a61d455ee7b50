package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * The service an order belongs to; the flag is nullable because Gson leaves absent keys null.
 */
data class OrderServiceDetails(
    @SerializedName("is_donation") val donation: Boolean?
) {
    fun isDonation(): Boolean = donation == true
}
