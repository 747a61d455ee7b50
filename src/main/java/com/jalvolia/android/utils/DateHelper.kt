package com.jalvolia.android.utils

import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateHelper {

    private const val TAG = "DateHelper"

    /**
     * The server sends plain dates ("2026-12-24") or ISO instants ("2026-12-24T04:30:00Z"); an
     * instant is turned into the device's local date.
     */
    fun utcToLocalDate(dateString: String): LocalDate? {
        return try {
            if (dateString.length == 10) {
                LocalDate.parse(dateString)
            } else {
                Instant.parse(dateString).atZone(ZoneId.systemDefault()).toLocalDate()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not parse date: $dateString", e)
            null
        }
    }

    /** Formats with the pattern, or gives null when the text is not a date. */
    fun formatUtcToLocalDate(dateString: String, pattern: String): String? {
        return utcToLocalDate(dateString)?.format(DateTimeFormatter.ofPattern(pattern))
    }

    /** Like formatUtcToLocalDate, but text that is not a date is shown as received. */
    fun parseAndFormatDate(dateString: String, pattern: String): String {
        return formatUtcToLocalDate(dateString, pattern) ?: dateString
    }
}
