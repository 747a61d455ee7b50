package com.jalvolia.android.modules.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.ui.theme.templeAppColorScheme
import kotlinx.coroutines.delay

// How long the booking request may take before the coordinator is told it timed out.
private const val PROCESSING_TIMEOUT_MS = 60_000L

/**
 * Shown while the booking request is in flight. The coordinator leaves this step when the request
 * answers; if it has not after PROCESSING_TIMEOUT_MS, onTimeout is called.
 */
@Composable
fun ProcessingBookingScreen(
    bookingData: BookingData,
    onTimeout: () -> Unit,
    onBackNavigation: () -> Unit
) {
    // The timer starts once per visit; the latest onTimeout is the one called.
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    LaunchedEffect(Unit) {
        delay(PROCESSING_TIMEOUT_MS)
        android.util.Log.w("ProcessingBooking", "Booking still processing after $PROCESSING_TIMEOUT_MS ms")
        currentOnTimeout()
    }

    Scaffold(
        topBar = { BookingTopBar("Processing", onBackNavigation) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = templeAppColorScheme.primary)
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (bookingData.isDonation) "Processing your donation..." else "Processing your booking...",
                fontSize = 16.sp
            )
        }
    }
}
