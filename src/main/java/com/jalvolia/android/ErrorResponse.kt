package com.jalvolia.android

import com.google.gson.annotations.SerializedName

/**
 * Body of an error answer; message may be absent, and callers fall back to their own text.
 */
data class ErrorResponse(
    @SerializedName("message") val message: String?
)
