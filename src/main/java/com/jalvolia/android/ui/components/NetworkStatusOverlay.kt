package com.jalvolia.android.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

private const val TAG = "NetworkStatusOverlay"

/**
 * A red "No internet connection" banner at the top of its parent while the default network is
 * missing or not internet-capable; nothing is drawn while online.
 */
@Composable
fun NetworkStatusOverlay() {
    val context = LocalContext.current
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    // Initial state from the current default network; a missing network or missing capabilities
    // count as offline.
    var isOnline by remember {
        mutableStateOf(
            connectivityManager.activeNetwork
                ?.let { connectivityManager.getNetworkCapabilities(it) }
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        )
    }

    DisposableEffect(connectivityManager) {
        // The callbacks run on ConnectivityManager's own thread; writing snapshot state from there
        // is safe and the change reaches the next recomposition.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Default network available")
                isOnline = true
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                isOnline = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                Log.d(TAG, "Default network capabilities changed, online=$isOnline")
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Default network lost")
                isOnline = false
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    if (!isOnline) {
        // zIndex lifts the banner above the siblings composed after it in the parent Box, so the
        // screens do not cover it.
        Text(
            text = "No internet connection",
            modifier = Modifier
                .zIndex(1f)
                .fillMaxWidth()
                .background(Color.Red)
                .padding(vertical = 8.dp, horizontal = 16.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}
