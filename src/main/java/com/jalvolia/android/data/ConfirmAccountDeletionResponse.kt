package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the response from confirming account deletion.
 */
data class ConfirmAccountDeletionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
