package com.jalvolia.android.models

import com.google.gson.annotations.SerializedName

data class LiveStreamListResponse(
    @SerializedName("live_streams") val liveStreams: List<LiveStream>,
    @SerializedName("upcoming_streams") val upcomingStreams: List<LiveStream>,
    @SerializedName("past_streams") val pastStreams: List<LiveStream>
)
