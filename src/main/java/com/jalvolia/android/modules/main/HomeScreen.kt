/*
 * Shows the start page from two sources: the service list, fetched here through NetworkLayer into
 * state local to this composable, and three stream lists collected from the shared
 * LiveStreamViewModel's flows. A LaunchedEffect starts both loads when home appears, and the Retry
 * button reruns only the service load. The LazyColumn puts the service block first (spinner, error
 * with Retry, or rows). streamSection then adds each stream group that has entries, and HomeRow
 * draws every row. Tapping a row navigates by slug, and a stream is first selected in the view
 * model.
 */
package com.jalvolia.android.modules.main

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.ServiceDetail
import com.jalvolia.android.data.ServiceListResponse
import com.jalvolia.android.models.LiveStream
import com.jalvolia.android.modules.livestream.LiveStreamViewModel
import com.jalvolia.android.ui.theme.templeAppColorScheme
import com.jalvolia.android.utils.CurrencyHelper

private const val TAG = "HomeScreen"

/**
 * The signed-in start page: the services (each opens service/{slug}), then the live streams
 * grouped live / upcoming / past (each opens livestream/{slug}), all in one scrolling list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(navController: NavController, liveStreamViewModel: LiveStreamViewModel) {
    val context = LocalContext.current
    // remember keeps one NetworkLayer while home stays in the composition, so recompositions do
    // not build a new one.
    val networkLayer = remember { NetworkLayer(context) }
    // Replaced whole on each successful load, and kept but hidden while an error is shown.
    var services by remember { mutableStateOf<List<ServiceDetail>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than an empty list.
    var isLoading by remember { mutableStateOf(true) }
    // Null means no error; a message here makes the list show it with Retry instead of the
    // services.
    var error by remember { mutableStateOf<String?>(null) }
    // These four read the view model's flows, and a new value there recomposes the list below.
    val liveStreams by liveStreamViewModel.liveStreams.collectAsState()
    val upcomingStreams by liveStreamViewModel.upcomingStreams.collectAsState()
    val pastStreams by liveStreamViewModel.pastStreams.collectAsState()
    val streamError by liveStreamViewModel.error.collectAsState()

    // Raising the flag and clearing the error first switches the list to the spinner at once, also
    // on a retry after a failure. The result arrives later in the callback, which lowers the flag
    // before branching, so any outcome leaves the spinner.
    val loadServices: () -> Unit = {
        isLoading = true
        error = null
        networkLayer.get(
            endpoint = "/services",
            responseType = ServiceListResponse::class.java
        ) { result ->
            isLoading = false
            when (result) {
                is NetworkResult.Success -> {
                    services = result.data.data
                    Log.d(TAG, "Loaded ${services.size} services")
                }
                is NetworkResult.Error -> {
                    error = result.getUserFriendlyMessage()
                    // Only the status code is logged; the user sees the friendly message.
                    Log.e(TAG, "Error loading services: ${result.code}")
                }
                is NetworkResult.Exception -> {
                    error = result.getUserFriendlyMessage()
                    Log.e(TAG, "Exception loading services", result.e)
                }
            }
        }
    }

    // Runs each time home enters the composition, so coming back refreshes both lists.
    LaunchedEffect(Unit) {
        // The services fill their state through the callback and the streams through the view
        // model's flows, so each section appears as its own data arrives.
        loadServices()
        liveStreamViewModel.fetchAllLiveStreams()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Home") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = templeAppColorScheme.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        val servicesError = error
        // One list holds both the services and the streams; innerPadding keeps it below the top
        // bar.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.White),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Loading wins over an error, as on the service detail screen.
            when {
                // When the load is neither running nor failed, the else branch lists the services;
                // an empty list adds no rows and no message.
                isLoading -> item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = templeAppColorScheme.primary)
                    }
                }

                // servicesError is a local copy of the delegated state, which lets the compiler
                // smart-cast it to String for the Text below.
                servicesError != null -> item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = servicesError, color = Color.Red, fontSize = 16.sp)
                        Spacer(modifier = Modifier.height(16.dp))
                        // Retry calls the same loadServices, which turns this block back into the
                        // spinner until the answer comes.
                        Button(
                            onClick = loadServices,
                            colors = ButtonDefaults.buttonColors(containerColor = templeAppColorScheme.primary)
                        ) {
                            Text("Retry")
                        }
                    }
                }

                else -> items(services) { service ->
                    HomeRow(
                        title = service.name,
                        subtitle = service.minPrice?.let { CurrencyHelper.formatIndianCurrencyWithSymbol(it) },
                        onClick = { navController.navigate("service/${service.slug}") }
                    )
                }
            }

            // The stream is selected first, so its screen never shows the one opened before.
            val openStream: (LiveStream) -> Unit = {
                liveStreamViewModel.selectLiveStream(it)
                navController.navigate("livestream/${it.slug}")
            }
            // The stream sections follow the service block whatever its state, so streams still
            // show while services load or after they fail. Only Upcoming passes a subtitle, its
            // formatted start date, so Live Now and Past Streams rows show titles alone.
            streamSection("Live Now", liveStreams, openStream)
            streamSection("Upcoming", upcomingStreams, openStream) {
                liveStreamViewModel.formatStreamDate(it.startsAt)
            }
            streamSection("Past Streams", pastStreams, openStream)

            // The stream error goes at the end and does not depend on the service error, so both
            // can show at once.
            streamError?.let { message ->
                item {
                    Text(text = message, color = Color.Red, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * A header and one row per stream; an empty list adds nothing, not even its header.
 */
private fun LazyListScope.streamSection(
    header: String,
    streams: List<LiveStream>,
    onOpen: (LiveStream) -> Unit,
    subtitle: (LiveStream) -> String? = { null }
) {
    if (streams.isEmpty()) return
    item {
        Text(
            text = header,
            modifier = Modifier.padding(top = 8.dp),
            color = templeAppColorScheme.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // subtitle is called for each row as it is composed; the default lambda gives null, which
    // HomeRow treats as no subtitle.
    items(streams) { stream ->
        HomeRow(title = stream.title, subtitle = subtitle(stream), onClick = { onOpen(stream) })
    }
}

@Composable
private fun HomeRow(title: String, subtitle: String?, onClick: () -> Unit) {
    // clickable sits on the Card's modifier, so a tap anywhere on the row, padding included, runs
    // onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A blank subtitle (no price, no date) leaves the row with its title only.
            if (!subtitle.isNullOrBlank()) {
                // The isNullOrBlank check lets the compiler treat subtitle as a non-null String
                // here.
                Text(text = subtitle, color = Color.DarkGray, fontSize = 14.sp)
            }
        }
    }
}
