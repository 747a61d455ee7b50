package com.jalvolia.android.models

import com.google.gson.annotations.SerializedName

data class GalleryDetail(
    @SerializedName("name") val name: String
)
