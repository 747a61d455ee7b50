package com.jalvolia.android.models

import com.google.gson.annotations.SerializedName

data class LiveStreamDetailResponse(
    @SerializedName("livestream") val livestream: LiveStream
)
