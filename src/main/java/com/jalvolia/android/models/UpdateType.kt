/*
 * Enumerates three update levels and parses a level from optional text.
 */
package com.jalvolia.android.models

enum class UpdateType {
    NONE,
    SOFT,
    HARD;

    companion object {
        fun fromString(type: String?): UpdateType {
            // Matching ignores case; null or unknown text, such as "major", yields NONE.
            return when (type?.lowercase()) {
                "soft" -> SOFT
                "hard" -> HARD
                else -> NONE
            }
        }
    }
}
