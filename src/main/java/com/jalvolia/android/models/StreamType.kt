package com.jalvolia.android.models

enum class StreamType {
    YOUTUBE,
    HLS,
    RTMP,
    DASH,
    FACEBOOK,
    CUSTOM;

    companion object {
        /**
         * Case-insensitive; null or an unknown name gives CUSTOM, which the screens show as an
         * embedded page.
         */
        fun fromString(type: String?): StreamType =
            entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: CUSTOM
    }
}
