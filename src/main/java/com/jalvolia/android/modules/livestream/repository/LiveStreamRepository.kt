package com.jalvolia.android.modules.livestream.repository

import android.content.Context
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.models.LiveStreamDetailResponse
import com.jalvolia.android.models.LiveStreamListResponse

/**
 * Live stream calls on NetworkLayer; results arrive on the main thread.
 */
class LiveStreamRepository(context: Context) {

    private val networkLayer = NetworkLayer(context)

    fun getLiveStreams(callback: (NetworkResult<LiveStreamListResponse>) -> Unit) {
        networkLayer.get(
            endpoint = "/live-streams",
            responseType = LiveStreamListResponse::class.java,
            callback = callback
        )
    }

    fun getLiveStreamDetails(slug: String, callback: (NetworkResult<LiveStreamDetailResponse>) -> Unit) {
        networkLayer.get(
            endpoint = "/live-streams/$slug",
            responseType = LiveStreamDetailResponse::class.java,
            callback = callback
        )
    }
}
