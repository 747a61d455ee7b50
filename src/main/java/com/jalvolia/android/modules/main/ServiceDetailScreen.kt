package com.jalvolia.android.modules.main

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.data.ServiceDetail
import com.jalvolia.android.modules.navigation.NavigationState
import com.jalvolia.android.ui.theme.templeAppColorScheme

/**
 * TopAppBar and TopAppBarDefaults are experimental Material 3 APIs, so the opt-in is required to
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceDetailScreen(
    serviceSlug: String,
    navController: NavController? = null,
    isBottomSheet: Boolean = false,
    onBookingStarted: () -> Unit = {},
    navigationState: NavigationState? = null,
    directBooking: Boolean = false,
) {
    // State is kept as MutableState objects rather than only delegates, so loadServiceDetails can
    // write them directly while the delegates below read them.
    val serviceDetailState = remember { mutableStateOf<ServiceDetail?>(null) }
    val serviceDetail by serviceDetailState
    // Starts true so the first frame shows loading instead of an empty or error state before the
    // request runs.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Defaults to one booking; the state is also handed to loadServiceDetails, which may set it.
    val bookingCountState = remember { mutableStateOf(1) }
    var bookingCount by bookingCountState
    val context = LocalContext.current
    // Remembered with no key, so one NetworkLayer serves this composition and recompositions don't
    // build a new one.
    val networkLayer = remember { NetworkLayer(context) }
    val scrollState = rememberScrollState()

    // Keyed on serviceSlug, so details load once on entry and again only when the slug changes,
    // not on every recomposition.
    LaunchedEffect(serviceSlug) {
        loadServiceDetails(networkLayer, serviceSlug, isLoadingState, errorState, directBooking, navigationState, navController, onBookingStarted, serviceDetailState, bookingCountState)
    }

    // Common content for both bottom sheet and full screen
    if (isBottomSheet) {
        // Bottom sheet shows the content without its own scaffold
        ServiceDetailContent(
            serviceDetail = serviceDetail,
            isLoading = isLoading,
            error = error,
            bookingCount = bookingCount,
            scrollState = scrollState,
            onBookingCountChanged = { bookingCount = it },
            onBookClick = {
                onBookingStarted()
                navigationState?.startBooking(serviceDetail, bookingCount, navController)
            },
            onRetry = { loadServiceDetails(networkLayer, serviceSlug, isLoadingState, errorState, directBooking, navigationState, navController, onBookingStarted, serviceDetailState, bookingCountState) },
            isBottomSheet = true
        )
    } else {
        // Use Scaffold for full screen navigation
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text("Service Details")
                    },
                    navigationIcon = {
                        IconButton(onClick = { navController?.popBackStack() }) {
                            // contentDescription lets screen readers announce the back button.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = templeAppColorScheme.primary,
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White
                    )
                )
            }
        ) { _ ->
            ServiceDetailContent(
                serviceDetail = serviceDetail,
                isLoading = isLoading,
                error = error,
                bookingCount = bookingCount,
                scrollState = scrollState,
                onBookingCountChanged = { bookingCount = it },
                onBookClick = {
                    onBookingStarted()
                    navigationState?.startBooking(serviceDetail, bookingCount, navController)
                },
                onRetry = { loadServiceDetails(networkLayer, serviceSlug, isLoadingState, errorState, directBooking, navigationState, navController, onBookingStarted, serviceDetailState, bookingCountState) },
                isBottomSheet = false
            )
        }
    }
}
