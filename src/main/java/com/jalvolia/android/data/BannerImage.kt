package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

data class BannerImage(
    @SerializedName("image") val image: String,
    @SerializedName("title") val title: String?
)
