package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/**
 * The devotee's details from the contact step; empty until the form is filled.
 */
data class ContactInfo(
    @SerializedName("firstname") val firstname: String = "",
    @SerializedName("lastname") val lastname: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("mobile") val mobile: String = "",
    @SerializedName("address1") val address1: String = "",
    @SerializedName("address2") val address2: String = "",
    @SerializedName("pincode") val pincode: String = "",
    @SerializedName("country") val country: String = ""
)
