package com.jalvolia.android.modules.navigation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvolia.android.data.booking.BookingData

/**
 * Carries the booking a service screen starts to the "booking" route. Only startBookingFlow
 * writes it; the value stays until the next booking replaces it.
 */
class NavigationState {
    var bookingData by mutableStateOf<BookingData?>(null)
        private set

    fun startBookingFlow(bookingData: BookingData) {
        Log.d("NavigationState", "Starting booking flow: $bookingData")
        this.bookingData = bookingData
    }
}
