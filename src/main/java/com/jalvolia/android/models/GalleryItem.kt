package com.jalvolia.android.models

import com.google.gson.annotations.SerializedName

data class GalleryItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
)
