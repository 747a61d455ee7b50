package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a request to confirm account deletion.
 */
data class ConfirmAccountDeletionRequest(
    @SerializedName("otp") val otp: String
)
