package com.jalvolia.android.utils

import com.jalvolia.android.NetworkConstants

object Common {

    /**
     * A full http(s) URL is kept as it is; a path from the server is resolved against BASE_URL.
     */
    fun processImageUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return NetworkConstants.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
    }
}
