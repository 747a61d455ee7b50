/*
 * Fetches one service by its slug from the "/services/{slug}" endpoint through NetworkLayer and
 * renders it, with the loading, error, empty and detail states, a banner carousel, the timings and
 * a booking counter. ServiceDetailScreen owns every piece of state as remembered MutableState
 * holders and passes them to plain top-level helpers. Those helpers write the network outcome back
 * into the holders, which recomposes the stateless ServiceDetailContent. Booking builds a
 * BookingData from the loaded detail and the chosen count, starts the flow on a NavigationState
 * and then calls onBookingStarted. When directBooking is set, a successful load does this without
 * a tap.
 */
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
import com.jalvolia.android.ui.theme.FooterTabBarBlue
import com.jalvolia.android.ui.theme.templeAppColorScheme
import android.util.Log
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.ServiceDetailResponse
import com.jalvolia.android.data.booking.BookingData
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalvolia.android.R
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.utils.Common
import com.jalvolia.android.utils.CurrencyHelper
import com.jalvolia.android.utils.DateHelper
import com.ireward.htmlcompose.HtmlText
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

/**
 * Entry composable that owns all screen state, starts the load keyed on serviceSlug, and picks
 * between a bare layout for a bottom sheet and a Scaffold with a back-arrow top bar. Either
 * navigation parameter may be null: with a null navController the back arrow does nothing, and
 * with a null navigationState handleBookNow falls back to a temporary instance.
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
    // Each value is kept twice: as its MutableState holder, which the non-composable helpers below
    // receive and write into, and as a delegated read, which the composition observes. Because of
    // this, a write from a network callback recomposes the screen.
    val serviceDetailState = remember { mutableStateOf<ServiceDetail?>(null) }
    val serviceDetail by serviceDetailState
    // Starts true, so the first frame shows the spinner before the request from the LaunchedEffect
    // below has begun.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    // Holds the full message text built by loadServiceDetailsResult, prefix included. It is null
    // whenever there is no current failure.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Defaults to 1, the lowest value the counter allows. handleBookNow copies whatever this holds
    // at the moment booking starts into BookingData.
    val bookingCountState = remember { mutableStateOf(1) }
    var bookingCount by bookingCountState
    val context = LocalContext.current
    // Remembered so that one NetworkLayer serves the initial load and every retry, rather than a
    // new one being built on each recomposition.
    val networkLayer = remember { NetworkLayer(context) }
    // Both layouts share this scroll state, so the position lasts only as long as this composable
    // stays in composition.
    val scrollState = rememberScrollState()

    // Keyed on serviceSlug, so the load runs once on entry and again whenever a different slug
    // arrives, with the earlier effect cancelled. Passing directBooking means a successful load
    // may start booking with no user input.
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
            onBookingCountChange = { bookingCount = it },
            onBookNowClick = {
                onBookNowClick(serviceDetailState, navigationState, navController, onBookingStarted, bookingCountState)
            },
            onRetryClick = { loadServiceDetails(networkLayer, serviceSlug, isLoadingState, errorState, directBooking, navigationState, navController, onBookingStarted, serviceDetailState, bookingCountState) },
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
        ) { innerPadding ->
            ServiceDetailContent(
                serviceDetail = serviceDetail,
                isLoading = isLoading,
                error = error,
                bookingCount = bookingCount,
                scrollState = scrollState,
                onBookingCountChange = { bookingCount = it },
                onBookNowClick = {
                    onBookNowClick(serviceDetailState, navigationState, navController, onBookingStarted, bookingCountState)
                },
                onRetryClick = { loadServiceDetails(networkLayer, serviceSlug, isLoadingState, errorState, directBooking, navigationState, navController, onBookingStarted, serviceDetailState, bookingCountState) },
                isBottomSheet = false,
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}

/**
 * Resets the loading and error flags, issues a GET for the slug, and hands the outcome to
 * loadServiceDetailsResult. The retry buttons call this directly, so a retry keeps the
 * directBooking flag and can also start booking on success.
 */
private fun loadServiceDetails(
    networkLayer: NetworkLayer,
    serviceSlug: String,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    directBooking: Boolean,
    navigationState: NavigationState?,
    navController: NavController?,
    onBookingStarted: () -> Unit,
    serviceDetail: MutableState<ServiceDetail?>,
    bookingCount: MutableState<Int>
) {
    // Raising isLoading first makes ServiceDetailContent switch to the spinner. Clearing error
    // means a retry that succeeds won't bring the old message back once loading ends.
    isLoading.value = true
    error.value = null

    // The outcome arrives through the callback rather than as a return value, so nothing after
    // this call can count on the detail being present yet.
    networkLayer.get(
        endpoint = "/services/$serviceSlug",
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

/**
 * Applies one NetworkResult to the state holders. isLoading is cleared before the branch in every
 * case, so the screen always leaves the spinner. Whether the detail, the error or the empty
 * message shows next depends on which holder the branch writes.
 */
private fun loadServiceDetailsResult(
    directBooking: Boolean,
    navigationState: NavigationState?,
    navController: NavController?,
    onBookingStarted: () -> Unit,
    isLoading: MutableState<Boolean>,
    serviceDetail: MutableState<ServiceDetail?>,
    bookingCount: MutableState<Int>,
    error: MutableState<String?>,
    result: NetworkResult<ServiceDetailResponse>
) {
    isLoading.value = false
    // The three result kinds are handled separately: only Success touches the detail, and only
    // Error and Exception touch the error text.
    when (result) {
        is NetworkResult.Success -> {
            // The screen keeps the inner data of the response wrapper. If that is null, the screen
            // later shows "No data available" rather than an error, because error also stays null.
            serviceDetail.value = result.data.data
            Log.d("ServiceDetailScreen", "Service loaded: ${serviceDetail.value?.name}")
            // Log service flags for debugging
            Log.d("ServiceDetailScreen", "isFastTrack flag: ${serviceDetail.value?.isFastTrack}")
            Log.d("ServiceDetailScreen", "isDonation flag: ${serviceDetail.value?.isDonation}")

            // Start the booking right away when a direct booking was requested
            if (directBooking && !isLoading.value && serviceDetail.value != null) {
                // Reached only when direct booking was asked for and a detail is present. The
                // count passed on is the holder's current value, normally still 1 at this point.
                Log.d("ServiceDetailScreen", "Direct booking triggered for service: ${serviceDetail.value?.name}")
                // Directly navigate to booking without waiting for user to click the button
                handleBookNow(
                    serviceDetail = serviceDetail.value!!,
                    bookingCount = bookingCount.value,
                    navigationState = navigationState,
                    navController = navController,
                    onBookingStarted = onBookingStarted
                )
            }
        }

        is NetworkResult.Error -> {
            // An error with no errorResponse, or with no message, reads "An error occurred:
            // Unknown error". A message such as "Not found" reads "An error occurred: Not found".
            val errorMsg = result.errorResponse?.message ?: "Unknown error"
            error.value = "An error occurred: $errorMsg"
        }

        is NetworkResult.Exception -> {
            // Exceptions get their own prefix so the two failure kinds differ on screen. A null
            // exception message again falls back to "Unknown error".
            error.value = "Network exception: ${result.e.message ?: "Unknown error"}"
        }
    }
}

/**
 * Click handler for the Book Now or Donate Now button. It reads the holders at click time, so it
 * always uses the latest loaded detail and the current count.
 */
private fun onBookNowClick(
    serviceDetail: MutableState<ServiceDetail?>,
    navigationState: NavigationState?,
    navController: NavController?,
    onBookingStarted: () -> Unit,
    bookingCount: MutableState<Int>
) {
    // While the detail is null, the let is skipped and the click does nothing, so no booking can
    // start before data exists.
    serviceDetail.value?.let { detail ->
        handleBookNow(
            serviceDetail = detail,
            bookingCount = bookingCount.value,
            navigationState = navigationState,
            navController = navController,
            onBookingStarted = onBookingStarted
        )
    }
}

/**
 * Builds the opening BookingData from the service and the chosen count, starts the booking flow on
 * a NavigationState, and then notifies the caller.
 */
private fun handleBookNow(
    serviceDetail: ServiceDetail,
    bookingCount: Int,
    navigationState: NavigationState?,
    navController: NavController?,
    onBookingStarted: () -> Unit
) {
    // The arguments up to minPrice are positional, so their order must match the BookingData
    // constructor. A null minPrice becomes 0; for example, a service with no listed price starts
    // the flow at 0.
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
    // With a shared NavigationState, the flow starts on the caller's instance, so anything
    // observing that instance sees the new booking.
    if (navigationState != null) {
        navigationState.startBookingFlow(initialBookingData)
    } else {
        // Without a shared navigation state the booking flow is started on a throwaway instance
        val tempNavigationState = NavigationState()
        // This instance is neither returned nor stored here. It receives the booking data and goes
        // out of scope when the function returns.
        tempNavigationState.startBookingFlow(initialBookingData)
        Log.d("ServiceDetailScreen", "Created temporary NavigationState for booking")
        Log.e("ServiceDetailScreen", "No navigationState available for booking, functionality limited")
    }
    // Runs after either branch, so the caller is told that booking began whether or not a shared
    // navigation state existed.
    onBookingStarted()
}

/**
 * Body of the service detail screen: shows the loading, error, empty and detail states,
 * with the banner, the details, the timings and the booking controls.
 */
@Composable
fun ServiceDetailContent(
    serviceDetail: ServiceDetail?,
    isLoading: Boolean,
    error: String?,
    bookingCount: Int,
    scrollState: ScrollState,
    onBookingCountChange: (Int) -> Unit,
    onBookNowClick: () -> Unit,
    onRetryClick: () -> Unit,
    isBottomSheet: Boolean,
    modifier: Modifier = Modifier
) {
    // Takes every value from the caller and sends every change back through the callbacks, which
    // lets both layouts in ServiceDetailScreen share one rendering. The white Box fills whatever
    // space it is given, including the Scaffold padding in the full-screen case.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // The branches are tested in order, so loading wins over an error and an error wins over
        // missing data. During a retry, for instance, the error is already cleared and the spinner
        // shows alone.
        when {
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = templeAppColorScheme.primary
                )
            }

            // The error text comes straight from loadServiceDetailsResult, with its "An error
            // occurred" or "Network exception" prefix.
            error != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = error,
                        color = Color.Red,
                        fontSize = 16.sp
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Retry reruns the whole load through onRetryClick, which first puts the
                    // screen back into the loading state.
                    Button(
                        onClick = onRetryClick,
                        colors = ButtonDefaults.buttonColors(containerColor = templeAppColorScheme.primary)
                    ) {
                        Text("Retry")
                    }
                }
            }

            // Reached when loading finished with no error but no detail was stored, such as a
            // successful response whose data field is null.
            serviceDetail == null -> {
                Text(
                    text = "No data available",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    color = Color.Gray,
                    fontSize = 16.sp
                )
            }

            else -> {
                // Only this branch scrolls, using the scroll state that ServiceDetailScreen keeps.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                ) {
                    // Use multiple banner images if available, otherwise fall back to single banner
                    if (!serviceDetail.bannerImages.isNullOrEmpty()) {
                        // Display banner images in a horizontal pager
                        val pagerState = rememberPagerState(pageCount = { serviceDetail.bannerImages.size })

                        // Each carousel image is as tall as the screen is wide: on a 360dp-wide
                        // screen, every page is 360dp high, while padding narrows its width.
                        val screenWidth = LocalConfiguration.current.screenWidthDp.dp

                        // Banner Carousel with page indicators at bottom
                        Column(
                            modifier = Modifier
                        ) {
                            // pageCount is a lambda over the same list that page indexes read
                            // from, so the number of pages always matches bannerImages.size.
                            HorizontalPager(
                                state = pagerState,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 20.dp, top = 30.dp, end = 20.dp),
                                pageSpacing = 10.dp
                            ) { page ->
                                val bannerImage = serviceDetail.bannerImages[page]
                                // Every image path goes through Common.processImageUrl before Coil
                                // loads it. A missing image title falls back to the service name
                                // as the content description.
                                val imageUrl = Common.processImageUrl(bannerImage.image)

                                // Use Coil to load the image
                                AsyncImage(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(imageUrl)
                                        .crossfade(true)
                                        .build(),
                                    contentDescription = bannerImage.title ?: serviceDetail.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(screenWidth)
                                        .padding(horizontal = 8.dp)
                                        .clip(RoundedCornerShape(20.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            }

                            // Page indicators below the carousel
                            if (serviceDetail.bannerImages.size > 1) {
                                // Dots appear only for two or more images, since a single image
                                // has nothing to page through.
                                Row(
                                    modifier = Modifier
                                        .align(Alignment.CenterHorizontally)
                                        .padding(16.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // One dot is drawn per image. The dot whose index equals
                                    // pagerState.currentPage is drawn at full colour, so the
                                    // highlight follows each swipe.
                                    repeat(serviceDetail.bannerImages.size) { index ->
                                        val isSelected = pagerState.currentPage == index
                                        // The dot colour is the app's blue rather than
                                        // templeAppColorScheme.primary. Unselected dots use it at
                                        // 20% alpha.
                                        val primaryColor = FooterTabBarBlue
                                        Box(
                                            modifier = Modifier
                                                .size(8.dp)
                                                .clip(RoundedCornerShape(50))
                                                .background(
                                                    if (isSelected) primaryColor
                                                    else primaryColor.copy(alpha = 0.2f)
                                                )
                                        )
                                    }
                                }
                            }
                        }
                    } else if (serviceDetail.bannerImage != null) {
                        // Fall back to single banner image
                        val context = LocalContext.current
                        // Starts at 300dp and is replaced once the effect below runs, so the very
                        // first frame can use 300dp.
                        var bannerHeight by remember { mutableStateOf(300.dp) }
                        val imageUrl = Common.processImageUrl(serviceDetail.bannerImage)
                        // The configuration is read during composition so that the effect below
                        // can use the screen width without reading a composition local itself.
                        val configuration = LocalConfiguration.current
                        // Banner height follows a 16:9 ratio of the screen width, at least 200dp
                        LaunchedEffect(imageUrl) {
                            // The effect is keyed only on imageUrl, so it reruns when the banner
                            // changes. For example, a 360dp screen gives 360 × 9 / 16 = 202.5dp,
                            // which is kept; a 320dp screen gives 180dp, which is raised to 200dp.
                            val screenWidth = configuration.screenWidthDp.dp
                            val heightFromRatio =
                                (screenWidth * 9f / 16f).coerceAtLeast(200.dp)
                            bannerHeight = heightFromRatio
                        }

                        // FillWidth scales the image to the full width, while the box height is
                        // the computed bannerHeight, so a differently shaped image fills the width
                        // and keeps its aspect ratio.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(imageUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = serviceDetail.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(bannerHeight),
                            contentScale = ContentScale.FillWidth
                        )
                    } else {
                        // Default placeholder image if no banner images available
                        Image(
                            painter = painterResource(id = R.drawable.dg_placeholder),
                            contentDescription = serviceDetail.name,
                            modifier = Modifier
                                .fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                    }

                    // Holds the text sections below the banner in a fixed order. Any section whose
                    // field is null is left out entirely, with no gap or placeholder.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Featured badge if service is featured
                        if (serviceDetail.isFeatured) {
                            Box(
                                modifier = Modifier
                                    .padding(bottom = 12.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(templeAppColorScheme.primary)
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    text = "Featured",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Service name and price
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the name all width the price doesn't need, so a
                            // long name wraps instead of pushing the price out of the row.
                            Text(
                                text = serviceDetail.name,
                                modifier = Modifier.weight(1f),
                                color = Color.Black,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // With a null minPrice, no price appears next to the name.
                            serviceDetail.minPrice?.let { price ->
                                val formattedPrice =
                                    CurrencyHelper.formatIndianCurrencyWithSymbol(price)
                                // Only a donation whose purchasable value is "optional" gets the "
                                // (minimum)" suffix after the formatted amount. Every other
                                // service shows the formatted amount alone.
                                Text(
                                    text = if (serviceDetail.isDonation && serviceDetail.purchasable == "optional") "$formattedPrice (minimum)" else formattedPrice,
                                    color = templeAppColorScheme.primary,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Description
                        serviceDetail.description?.let { description ->
                            Text(
                                text = "Description",
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(8.dp))

                            // The description is rendered as HTML through HtmlText, so markup in
                            // the field changes its layout rather than appearing as literal text.
                            HtmlText(
                                text = description,
                                style = TextStyle(
                                    color = Color.DarkGray,
                                    fontSize = 16.sp,
                                    lineHeight = 24.sp
                                )
                            )

                            Spacer(modifier = Modifier.height(16.dp))
                        }

                        // Service details
                        Text(
                            text = "Service Details",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // The "Service Details" heading always shows, even when none of the date,
                        // duration or timing fields below are present.
                        Spacer(modifier = Modifier.height(12.dp))

                        // Date range
                        serviceDetail.startsAt?.let { startDate ->
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.DateRange,
                                    contentDescription = "Date Range",
                                    modifier = Modifier.size(20.dp),
                                    tint = templeAppColorScheme.primary
                                )

                                Spacer(modifier = Modifier.width(8.dp))

                                // Both ends are formatted with the same dd-MM-yyyy pattern through
                                // DateHelper. With only a start, the text reads "Available from
                                // <start>"; with both, it reads "Available from <start> to <end>".
                                val startDateFormatted = DateHelper.parseAndFormatDate(startDate, "dd-MM-yyyy")
                                val dateText =
                                    serviceDetail.endsAt?.let { endDate ->
                                        val endDateFormatted =
                                            DateHelper.parseAndFormatDate(endDate, "dd-MM-yyyy")
                                        "Available from $startDateFormatted to $endDateFormatted"
                                    } ?: "Available from $startDateFormatted"

                                Text(
                                    text = dateText,
                                    color = Color.DarkGray,
                                    fontSize = 14.sp
                                )
                            }

                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // Performance duration
                        serviceDetail.performanceDurationMins?.let { duration ->
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.DateRange,
                                    contentDescription = "Duration",
                                    modifier = Modifier.size(20.dp),
                                    tint = templeAppColorScheme.primary
                                )

                                Spacer(modifier = Modifier.width(8.dp))

                                // The duration is the raw minute count with no conversion, so 90
                                // reads "Duration: 90 minutes".
                                Text(
                                    text = "Duration: $duration minutes",
                                    color = Color.DarkGray,
                                    fontSize = 14.sp
                                )
                            }

                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // Available timings
                        if (!serviceDetail.timings.isNullOrEmpty()) {
                            // Reached only when the list has at least one timing, so an empty list
                            // shows neither the heading nor any cards.
                            Text(
                                text = "Available Timings",
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            // Cards are numbered from 1 by list position rather than by any field
                            // of the timing.
                            serviceDetail.timings?.forEachIndexed { index, timing ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFF5F5F5)
                                    )
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Formatting with the default locale means the number's
                                        // digits follow the device locale.
                                        Text(
                                            text = "%d".format(Locale.getDefault(), index + 1),
                                            color = Color.Black,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Medium
                                        )

                                        // Each time falls back to its raw value if it can't be parsed
                                        val fromTime = try {
                                            // LocalTime.parse accepts ISO text such as "14:30" or
                                            // "14:30:00", which the hh:mm a pattern turns into
                                            // 02:30 with an AM/PM marker in the default locale.
                                            LocalTime.parse(timing.fromTime)
                                                .format(
                                                    DateTimeFormatter.ofPattern("hh:mm a")
                                                )
                                        } catch (_: Exception) {
                                            timing.fromTime
                                        }
                                        val toTime = try {
                                            LocalTime.parse(timing.toTime)
                                                .format(
                                                    DateTimeFormatter.ofPattern("hh:mm a")
                                                )
                                        } catch (_: Exception) {
                                            timing.toTime
                                        }

                                        // The two ends are converted separately, so one can appear
                                        // formatted while the other shows its raw text.
                                        Text(
                                            text = "$fromTime - $toTime",
                                            color = Color.DarkGray,
                                            fontSize = 14.sp
                                        )
                                    }
                                }
                            }
                        }

                        // The booking area appears only for purchasable values "yes" and
                        // "optional". Any other value shows no booking controls and no ended
                        // message.
                        if (serviceDetail.purchasable == "yes" || serviceDetail.purchasable == "optional") {

                            Spacer(modifier = Modifier.height(24.dp))

                            // Remembered against endsAt and isDonation, so today's date is read
                            // only when the composable enters composition or one of those keys
                            // changes, not on every recomposition.
                            val isServiceEnded = remember(
                                key1 = serviceDetail.endsAt,
                                key2 = serviceDetail.isDonation
                            ) {
                                // Donations, and services with no end date, are never treated as
                                // ended.
                                if (!serviceDetail.isDonation && serviceDetail.endsAt != null) {
                                    try {
                                        // An end date that DateHelper converts to null counts as
                                        // not ended. Any exception during conversion also yields
                                        // false, so an unreadable date leaves booking open.
                                        val endDate =
                                            DateHelper.utcToLocalDate(serviceDetail.endsAt)
                                        val today = LocalDate.now()
                                        // The test is strictly "before today", so a service whose
                                        // end date is today still counts as open.
                                        endDate?.isBefore(today) ?: false
                                    } catch (e: Exception) {
                                        false
                                    }
                                } else {
                                    false
                                }
                            }

                            // Only show booking UI if service hasn't ended
                            if (isServiceEnded && !serviceDetail.isDonation) {
                                // Uses the full-month dd MMMM yyyy pattern, unlike the dd-MM-yyyy
                                // range above. The phrase "the end date" stands in only when
                                // endsAt is null.
                                val endDateFormatted = serviceDetail.endsAt?.let { endDate ->
                                    DateHelper.formatUtcToLocalDate(endDate, "dd MMMM yyyy")
                                } ?: "the end date"

                                // Show a message that the service has ended
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFFFF3E0)
                                    )
                                ) {
                                    Text(
                                        text = "This service has ended on $endDateFormatted",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        color = Color(0xFFE65100),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            } else {
                                // Booking count selector (only for non-donation services)
                                if (!serviceDetail.isDonation && (serviceDetail.maxCountPerBooking
                                        ?: 0) > 1
                                ) {
                                    // The selector needs a non-donation service whose
                                    // maxCountPerBooking is greater than 1. With a null cap or a
                                    // cap of 1, only the main button shows and the count stays as
                                    // it is.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(end = 16.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "Number of bookings:",
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Medium
                                        )

                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            // With a cap of 3: at 1, minus is dimmed and disabled;
                                            // at 2, both buttons work; at 3, plus is dimmed and
                                            // disabled. A null cap counts as 1 here.
                                            val isMinBookingCount = bookingCount <= 1
                                            val isMaxBookingCount =
                                                bookingCount >= (serviceDetail.maxCountPerBooking
                                                    ?: 1)
                                            // Decrease button
                                            Box(
                                                modifier = Modifier
                                                    .size(34.dp)
                                                    .background(
                                                        if (isMinBookingCount) templeAppColorScheme.primary.copy(
                                                            0.4f
                                                        ) else templeAppColorScheme.primary,
                                                        CircleShape
                                                    )
                                                    .clip(CircleShape)
                                                    .clickable(
                                                        enabled = isMinBookingCount.not(),
                                                        onClick = {
                                                            if (bookingCount > 1) {
                                                                // This guard repeats the enabled condition, keeping
                                                                // the count at 1 or above.
                                                                onBookingCountChange(bookingCount - 1)
                                                            }
                                                        }
                                                    ),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = "−",
                                                    color = Color.White,
                                                    fontSize = 20.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }

                                            // Booking count
                                            Text(
                                                text = bookingCount.toString(),
                                                fontSize = 20.sp,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier
                                                    .width(40.dp)
                                                    .wrapContentHeight(),
                                                textAlign = TextAlign.Center
                                            )

                                            // Increase button
                                            Box(
                                                modifier = Modifier
                                                    .size(34.dp)
                                                    .background(
                                                        if (isMaxBookingCount) templeAppColorScheme.primary.copy(
                                                            0.4f
                                                        ) else templeAppColorScheme.primary,
                                                        CircleShape
                                                    )
                                                    .clip(CircleShape)
                                                    .clickable(
                                                        enabled = isMaxBookingCount.not(),
                                                        onClick = {
                                                            if (bookingCount < (serviceDetail.maxCountPerBooking ?: 1)) {
                                                                // The matching guard on the upper side keeps the
                                                                // value sent to onBookingCountChange at or below the
                                                                // cap.
                                                                onBookingCountChange(bookingCount + 1)
                                                            }
                                                        }
                                                    ),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = "+",
                                                    color = Color.White,
                                                    fontSize = 20.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                    }

                                    // Because this sits inside the selector block, the cap text
                                    // appears only together with the counter and names the same
                                    // cap the plus button enforces.
                                    if (!serviceDetail.isDonation) {
                                        // Maximum booking info (only for non-donation services)
                                        Text(
                                            text = "Max bookings: ${serviceDetail.maxCountPerBooking ?: 1}",
                                            color = Color.Gray,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Normal,
                                            modifier = Modifier.padding(bottom = 16.dp)
                                        )
                                    }
                                }

                                // Book Now button
                                AppPrimaryButton(
                                    text = if (serviceDetail.isDonation) "Donate Now" else "Book Now",
                                    onClick = onBookNowClick,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the raw float inside the stored Dp, so 202.5dp gives 202.5f.
 */
private fun bannerHeightValue(bannerHeight: MutableState<Dp>): Float {
    return bannerHeight.value.value
}

/**
 * The inverse of bannerHeightValue: it stores the float as dp, and anything reading the holder
 * recomposes after the write.
 */
private fun setBannerHeightValue(bannerHeight: MutableState<Dp>, height: Float) {
    bannerHeight.value = height.dp
}

// Raises the booking count by one while it stays below the per-booking maximum (1 when unset).
private fun incrementBookingCount(
    bookingCount: Int,
    serviceDetail: ServiceDetail,
    onBookingCountChange: (Int) -> Unit
) {
    // With a cap of 3, a count of 2 becomes 3, while a count of 3 makes no call. With a null cap,
    // a count of 1 is never raised.
    if (bookingCount < (serviceDetail.maxCountPerBooking ?: 1)) {
        onBookingCountChange(bookingCount + 1)
    }
}

/**
 * Labelled row for a single field. A value that is empty or only whitespace renders nothing, so
 * optional fields can be passed as empty strings.
 */
@Composable
fun DetailItem(title: String, value: String) {
    if (!value.isBlank()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title gets a colon and a space added, so "Duration" is shown as "Duration: "
            // before the value.
            Text(
                text = "$title: ",
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = value,
                color = Color.DarkGray,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Upper-cases the first character using the default locale's title case and keeps the rest
 * unchanged, so "darshan ticket" becomes "Darshan ticket". An empty string comes back as it is.
 */
private fun String.capitalize(): String {
    return if (isEmpty()) this else this[0].let {
        // A first character that isn't lowercase, such as a digit or a capital, is kept unchanged.
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    } + substring(1)
}
