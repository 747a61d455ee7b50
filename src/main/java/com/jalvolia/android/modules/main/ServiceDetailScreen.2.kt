package com.jalvolia.android.modules.main

import android.util.Log
import androidx.navigation.NavController
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.ServiceDetail
import com.jalvolia.android.data.ServiceDetailResponse
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.modules.navigation.NavigationState

private fun readServiceDetail(serviceDetail: androidx.compose.runtime.MutableState<com.jalvolia.android.data.ServiceDetail?>): com.jalvolia.android.data.ServiceDetail? = serviceDetail.value

private fun writeServiceDetail(serviceDetail: androidx.compose.runtime.MutableState<com.jalvolia.android.data.ServiceDetail?>, detail: com.jalvolia.android.data.ServiceDetail?) {
    serviceDetail.value = detail
}

private fun readIsLoading(isLoading: androidx.compose.runtime.MutableState<Boolean>): Boolean = isLoading.value

private fun writeIsLoading(isLoading: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun writeError(error: androidx.compose.runtime.MutableState<String?>, message: String?) {
    error.value = message
}

private fun readError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

private fun readBookingCount(bookingCount: androidx.compose.runtime.MutableState<Int>): Int = bookingCount.value

private fun writeBookingCount(bookingCount: androidx.compose.runtime.MutableState<Int>, count: Int) {
    bookingCount.value = count
}

/**
 * Fetches the service by slug; every outcome, including direct booking, is handled in the
 * callback.
 */
private fun loadServiceDetails(
    networkLayer: NetworkLayer,
    serviceSlug: String,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    directBooking: Boolean,
    navigationState: com.jalvolia.android.modules.navigation.NavigationState?,
    navController: androidx.navigation.NavController?,
    onBookingStarted: () -> Unit,
    serviceDetail: androidx.compose.runtime.MutableState<com.jalvolia.android.data.ServiceDetail?>,
    bookingCount: androidx.compose.runtime.MutableState<Int>
) {
    // A previous error is cleared, but a previous serviceDetail stays shown until a later success
    // overwrites it; error and exception results leave it untouched.
    writeIsLoading(isLoading, true)
    writeError(error, null)

    networkLayer.get(
        path = "/services/$serviceSlug",
        responseType = ServiceDetailResponse::class.java
    ) { result ->
        loadServiceDetailsResult(
            directBooking = directBooking,
            navigationState = navigationState,
            navController = navController,
            onBookingStarted = onBookingStarted,
            isLoading = isLoading,
            serviceDetail = serviceDetail,
            bookingCount = bookingCount,
            error = error,
            result = result
        )
    }
}

private fun loadServiceDetailsResult(
    directBooking: Boolean,
    navigationState: com.jalvolia.android.modules.navigation.NavigationState?,
    navController: androidx.navigation.NavController?,
    onBookingStarted: () -> Unit,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    serviceDetail: androidx.compose.runtime.MutableState<com.jalvolia.android.data.ServiceDetail?>,
    bookingCount: androidx.compose.runtime.MutableState<Int>,
    error: androidx.compose.runtime.MutableState<String?>,
    result: NetworkResult<*>
) {
    // Loading is cleared before the branch so the direct-booking check below can pass, and so
    // error and exception paths also end loading.
    writeIsLoading(isLoading, false)
    when (result) {
        is NetworkResult.Success -> {
            // The result is star-projected, so the cast relies on the responseType requested in
            // loadServiceDetails.
            val response = result.data as ServiceDetailResponse
            writeServiceDetail(serviceDetail, response.data)
            Log.d("ServiceDetailScreen", "Service loaded: ${readServiceDetail(serviceDetail)?.name}")
            // Log service flags for debugging
            Log.d("ServiceDetailScreen", "isFastTrack flag: ${readServiceDetail(serviceDetail)?.isFastTrack}")
            Log.d("ServiceDetailScreen", "isDonation flag: ${readServiceDetail(serviceDetail)?.isDonation}")

            // Start the booking right away when a direct booking was requested
            if (directBooking && !readIsLoading(isLoading) && readServiceDetail(serviceDetail) != null) {
                // The null check in the condition is what the !! below relies on; serviceDetail is
                // not written between the check and the read.
                Log.d("ServiceDetailScreen", "Direct booking triggered for service: ${readServiceDetail(serviceDetail)?.name}")
                // Directly navigate to booking without waiting for user to click the button
                handleBookNow(
                    serviceDetail = readServiceDetail(serviceDetail)!!,
                    bookingCount = readBookingCount(bookingCount),
                    navigationState = navigationState,
                    navController = navController,
                    onBookingStarted = onBookingStarted
                )
            }
        }

        is NetworkResult.Error -> {
            // A missing error body falls back to "Unknown error", giving "An error occurred:
            // Unknown error".
            val errorMsg = result.errorResponse?.message ?: "Unknown error"
            writeError(error, "An error occurred: $errorMsg")
        }

        is NetworkResult.Exception -> {
            writeError(error, "Network exception: ${result.e.message ?: "Unknown error"}")
        }
    }
}

private fun onBookNowClick(
    serviceDetail: androidx.compose.runtime.MutableState<com.jalvolia.android.data.ServiceDetail?>,
    navigationState: com.jalvolia.android.modules.navigation.NavigationState?,
    navController: androidx.navigation.NavController?,
    onBookingStarted: () -> Unit,
    bookingCount: androidx.compose.runtime.MutableState<Int>
) {
    // Does nothing until a detail has loaded, so clicks during loading or after a failed load are
    // ignored.
    readServiceDetail(serviceDetail)?.let { detail ->
        handleBookNow(
            serviceDetail = detail,
            bookingCount = readBookingCount(bookingCount),
            navigationState = navigationState,
            navController = navController,
            onBookingStarted = onBookingStarted
        )
    }
}

private fun handleBookNow(
    serviceDetail: ServiceDetail,
    bookingCount: Int,
    navigationState: NavigationState?,
    navController: NavController?,
    onBookingStarted: () -> Unit
) {
    // The first seven arguments are positional and must follow BookingData's constructor order. A
    // null minPrice becomes 0.
    val initialBookingData = BookingData(
        serviceDetail.id,
        serviceDetail.slug,
        serviceDetail.name,
        serviceDetail.isDonation,
        serviceDetail.isFastTrack,
        serviceDetail.isQuotaBased,
        serviceDetail.minPrice ?: 0,
        bookingCount = bookingCount,
        purchasable = serviceDetail.purchasable
    )
    // Only a shared NavigationState carries the booking data to the rest of the app.
    if (navigationState != null) {
        navigationState.startBookingFlow(initialBookingData)
    } else {
        // Without a shared navigation state the booking flow is started on a throwaway instance
        val tempNavigationState = NavigationState()
        // This instance is dropped when the function returns, so the started flow is not visible
        // elsewhere.
        tempNavigationState.startBookingFlow(initialBookingData)
        Log.d("ServiceDetailScreen", "Created temporary NavigationState for booking")
        Log.e("ServiceDetailScreen", "No navigationState available for booking, functionality limited")
    }
    // Runs in both branches, even when the booking data reached no shared state.
    onBookingStarted()
}
