package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class CustomerInfo(
    @SerializedName("firstname") val firstname: String,
    @SerializedName("lastname") val lastname: String,
    @SerializedName("email") val email: String,
    @SerializedName("mobile") val mobile: String,
    @SerializedName("address1") val address1: String,
    @SerializedName("address2") val address2: String,
    @SerializedName("pincode") val pincode: String,
    @SerializedName("country") val country: String
)
