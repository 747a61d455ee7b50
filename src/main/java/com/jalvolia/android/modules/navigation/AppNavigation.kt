package com.jalvolia.android.modules.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.jalvolia.android.modules.booking.BookingCoordinatorScreen
import com.jalvolia.android.modules.livestream.LiveStreamDetailScreen
import com.jalvolia.android.modules.livestream.LiveStreamViewModel
import com.jalvolia.android.modules.login.LoginScreen
import com.jalvolia.android.modules.main.HomeScreen
import com.jalvolia.android.modules.main.ServiceDetailScreen

/**
 * The app's routes. One NavigationState carries a started booking from the service screen to the
 * booking route, and one LiveStreamViewModel serves both the home list and the stream detail.
 */
@Composable
fun AppNavigation(navController: NavHostController, startDestination: String) {
    val context = LocalContext.current
    val navigationState = remember { NavigationState() }
    // Built on the application context so it does not hold on to the activity.
    val liveStreamViewModel = remember { LiveStreamViewModel(context.applicationContext) }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    // Login is removed from the back stack, so back from home leaves the app.
                    navController.navigate("main") {
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        composable("main") {
            HomeScreen(navController = navController, liveStreamViewModel = liveStreamViewModel)
        }

        composable("service/{slug}") { backStackEntry ->
            val slug = backStackEntry.arguments?.getString("slug") ?: return@composable
            ServiceDetailScreen(
                serviceSlug = slug,
                navController = navController,
                // The service screen stores the booking in navigationState before calling this.
                onBookingStarted = { navController.navigate("booking") },
                navigationState = navigationState
            )
        }

        composable("booking") {
            // The service screen stores the booking before it opens this route.
            navigationState.bookingData?.let { bookingData ->
                BookingCoordinatorScreen(
                    initialBookingData = bookingData,
                    navController = navController,
                    onCompleteBooking = { navController.popBackStack() },
                    onDismiss = { navController.popBackStack() }
                )
            }
        }

        composable("livestream/{slug}") { backStackEntry ->
            LiveStreamDetailScreen(
                viewModel = liveStreamViewModel,
                livestreamSlug = backStackEntry.arguments?.getString("slug"),
                onNavigateBack = {
                    liveStreamViewModel.clearSelectedLiveStream()
                    navController.popBackStack()
                }
            )
        }
    }
}
