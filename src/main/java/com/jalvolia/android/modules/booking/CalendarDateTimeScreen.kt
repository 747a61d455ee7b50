/*
 * Lets the user pick a booking date and time slot for one service. It fetches the service's
 * bookable months, then the dates of the shown month, then the slots of the picked date, and
 * passes the chosen date and slot id to onDateTimeSelected. All state lives in remembered values
 * inside CalendarDateTimeScreen. Three LaunchedEffect blocks chain the requests: each is keyed on
 * a value the step before it sets, and each later step clears the selections below it.
 * MonthNavigatorContent and CalendarGrid draw the month and its days, the slot cards and
 * TimeSlotCardContent show seats against bookingData.bookingCount, and isTimeSlotExpired greys out
 * today's slots whose start has passed.
 */
package com.jalvolia.android.modules.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.booking.AvailableDatesResponse
import com.jalvolia.android.data.booking.AvailableMonthsResponse
import com.jalvolia.android.data.booking.AvailableSlotsResponse
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.data.booking.TimeSlot
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.ui.theme.templeAppColorScheme

import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Back presses go to onBackPressed, which does nothing by default. The picked date reaches the
 * caller as yyyy-MM-dd text, together with the chosen slot's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarDateTimeScreen(
    bookingData: BookingData,
    onDateTimeSelected: (String, Int) -> Unit,
    navController: NavController? = null,
    onBackPressed: () -> Unit = {}
) {
    // Starts at the device's current month. The months load may move it to the first listed
    // available month, and the arrows move it after that.
    var currentMonth by remember { mutableStateOf(YearMonth.now()) }
    var availableMonths by remember { mutableStateOf<List<String>>(emptyList()) }
    var availableDates by remember { mutableStateOf<List<String>>(emptyList()) }
    var availableSlots by remember { mutableStateOf<List<TimeSlot>>(emptyList()) }
    var selectedDate by remember { mutableStateOf<LocalDate?>(null) }
    var selectedSlotId by remember { mutableStateOf<Int?>(null) }
    var isLoadingMonths by remember { mutableStateOf(true) }
    // Starts true so the calendar shows a spinner before the first dates load. Only a dates
    // response sets it false, so it stays true when no month is available, which
    // MonthNavigatorContent allows for.
    var isLoadingDates by remember { mutableStateOf(true) }
    // Starts false because no slots request runs until a date is picked.
    var isLoadingSlots by remember { mutableStateOf(false) }
    // Holds one message at a time for the error card, so a later failure overwrites an earlier
    // one.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    val context = LocalContext.current
    // Remembered so that one NetworkLayer serves all three requests instead of a new one being
    // built on each recomposition.
    val networkLayer = remember { NetworkLayer(context) }
    
    // Load available months when screen opens
    LaunchedEffect(bookingData.serviceSlug) {
        // Shows the calendar spinner and hides any old error card while the months request runs.
        isLoadingMonths = true
        errorMessage = null
        
        // The response is handled in the callback, which updates state rather than returning a
        // value; those state writes drive the next recomposition.
        networkLayer.get(
            endpoint = "/services/${bookingData.serviceSlug}/available-months",
            responseType = AvailableMonthsResponse::class.java
        ) { result ->
            isLoadingMonths = false
            when (result) {
                is NetworkResult.Success -> {
                    availableMonths = result.data.months
                    // Ensure current month is within available months, if not select first available
                    if (availableMonths.isNotEmpty()) {
                        // Months arrive as yyyy-MM strings, so the current month is formatted the
                        // same way before the comparison. If the device's month is not in the
                        // list, the view moves to the first month in the list's own order.
                        val currentMonthStr = currentMonth.format(DateTimeFormatter.ofPattern("yyyy-MM"))
                        if (!availableMonths.contains(currentMonthStr)) {
                            // Changing currentMonth here, together with availableMonths changing,
                            // restarts the dates effect for the new month.
                            currentMonth = YearMonth.parse(availableMonths.first())
                        }
                    }
                }
                is NetworkResult.Error -> {
                    // A failure leaves availableMonths empty but sets errorMessage, which keeps
                    // the no-months card hidden so that only the error card shows.
                    errorMessage = "Failed to load available months: ${result.errorResponse?.message ?: "Unknown error"}"
                }
                is NetworkResult.Exception -> {
                    errorMessage = "Network exception: ${result.e.message ?: "Unknown error"}"
                }
            }
        }
    }
    
    // Load available dates when month changes
    LaunchedEffect(currentMonth, bookingData.serviceSlug, availableMonths) {
        // Skipped until some month is available, which holds off the request while the months load
        // is still in flight. The effect reruns once availableMonths is filled.
        if (availableMonths.isNotEmpty()) {
            isLoadingDates = true
            errorMessage = null
            // A new month invalidates the picked date and slot. Clearing them hides the slots
            // section and restarts the slots effect with a null date, which does nothing.
            selectedDate = null
            selectedSlotId = null
            availableSlots = emptyList()
            
            networkLayer.get(
                endpoint = "/services/${bookingData.serviceSlug}/available-dates?month=${currentMonth.format(
                    DateTimeFormatter.ofPattern("yyyy-MM")
                )}",
                responseType = AvailableDatesResponse::class.java
            ) { result ->
                isLoadingDates = false
                when (result) {
                    is NetworkResult.Success -> {
                        // Dates are yyyy-MM-dd strings that CalendarGrid matches against the text
                        // of each day cell.
                        availableDates = result.data.dates
                    }
                    is NetworkResult.Error -> {
                        errorMessage = "Failed to load available dates: ${
                            result.errorResponse?.message ?: "Unknown error"
                        }"
                    }
                    is NetworkResult.Exception -> {
                        errorMessage = "Network exception: ${result.e.message ?: "Unknown error"}"
                    }
                }
            }
        }
    }
    
    // Load available slots when date is selected
    LaunchedEffect(selectedDate, bookingData.serviceSlug) {
        // A null date means nothing is picked yet or a month change cleared it. It skips the
        // request and leaves the slots state as the dates effect reset it.
        selectedDate?.let { date ->
            isLoadingSlots = true
            // Clearing before the request stops a slot id from the previous date from staying
            // selected while the new list loads.
            selectedSlotId = null
            availableSlots = emptyList()
            
            networkLayer.get(
                endpoint = "/services/${bookingData.serviceSlug}/available-slots?date=${date.format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd")
                )}",
                responseType = AvailableSlotsResponse::class.java
            ) { result ->
                isLoadingSlots = false
                when (result) {
                    is NetworkResult.Success -> {
                        // Replacing the list also restarts the capacity effect below, keyed on
                        // availableSlots.
                        availableSlots = result.data.slots
                    }
                    is NetworkResult.Error -> {
                        errorMessage = "Failed to load time slots: ${
                            result.errorResponse?.message ?: "Unknown error"
                        }"
                    }
                    is NetworkResult.Exception -> {
                        errorMessage = "Network exception: ${result.e.message ?: "Unknown error"}"
                    }
                }
            }
        }
    }
    
    // Clear the selected slot when it no longer has enough online capacity for the booking count
    LaunchedEffect(bookingData.bookingCount, availableSlots) {
        // This effect only acts when a slot is selected. If bookingCount is 3 and the selected
        // slot now offers 2 online seats, the selection is dropped. A selected id that is missing
        // from the new list is left as it is.
        if (selectedSlotId != null) {
            val selectedSlot = availableSlots.find { it.id == selectedSlotId }
            if (selectedSlot != null && bookingData.bookingCount > selectedSlot.onlineAvailable) {
                selectedSlotId = null
            }
        }
    }

    // Months are compared as yyyy-MM text, the same form used for the months list and the dates
    // query.
    fun isMonthAvailable(month: YearMonth): Boolean {
        val formattedMonth = month.format(DateTimeFormatter.ofPattern("yyyy-MM"))
        return availableMonths.contains(formattedMonth)
    }

    // Looks up to 12 months ahead for a month with availability
    fun getNextAvailableMonth(currentMonth: YearMonth): YearMonth? {
        // Starts one month after the given month and checks twelve months in order, returning the
        // nearest available one. From March it checks April through the following March, and a
        // month further out than that is never found.
        var nextMonth = currentMonth.plusMonths(1)
        for (i in 0 until 12) {
            if (isMonthAvailable(nextMonth)) return nextMonth
            nextMonth = nextMonth.plusMonths(1)
        }
        return null
    }

    // Looks up to 12 months back for a month with availability
    fun getPreviousAvailableMonth(currentMonth: YearMonth): YearMonth? {
        // Mirrors the forward search: from March it checks February back to the previous March,
        // returning the nearest match or null.
        var prevMonth = currentMonth.minusMonths(1)
        for (i in 0 until 12) {
            if (isMonthAvailable(prevMonth)) return prevMonth
            prevMonth = prevMonth.minusMonths(1)
        }
        return null
    }

    // The top bar uses the same colours as BookingTopBar, with a fixed title from TopBarTitle.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                navigationIcon = { BackNavigationIcon(onBackPressed) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = templeAppColorScheme.primary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                )
            )
        },
    ) { paddingValues ->


        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color.White)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = bookingData.serviceName,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(16.dp))

            // No available months message
            if (!isLoadingMonths && availableMonths.isEmpty() && errorMessage == null) {
                // Shown only after the months load has finished empty without an error, so it
                // never appears alongside the spinner or the error card.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3CD))
                ) {
                    NoMonthsCardContent()
                }
                
                Spacer(modifier = Modifier.height(16.dp))
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
            ) {
                // The previous and next targets are recomputed on every recomposition from the
                // current availableMonths, so the arrows update as soon as the months arrive.
                MonthNavigatorContent(
                    currentMonth = currentMonth,
                    availableMonths = availableMonths,
                    isLoadingMonths = isLoadingMonths,
                    isLoading = isLoadingDates,
                    availableDates = availableDates,
                    selectedDate = selectedDate,
                    previousAvailableMonth = getPreviousAvailableMonth(currentMonth),
                    nextAvailableMonth = getNextAvailableMonth(currentMonth),
                    onMonthChange = { currentMonth = it },
                    onDateSelected = { selectedDate = it }
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Time Slots Section
            if (selectedDate != null) {
                Text(
                    text = "Available Time Slots",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(8.dp))
                
                // Date label
                Text(
                    text = "Date: ${selectedDate!!.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))}",
                    fontSize = 14.sp,
                    color = Color.Gray
                )
                Spacer(modifier = Modifier.height(12.dp))
                
                // Loading is checked before the empty case, because availableSlots is cleared to
                // empty while the request runs.
                if (isLoadingSlots) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(100.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = templeAppColorScheme.primary)
                    }
                } else if (availableSlots.isEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                    ) {
                        NoSlotsCardContent()
                    }
                } else {
                    // Time slot cards in grid layout
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // chunked(2) lays the slots out two per row: five slots give rows of 2, 2
                        // and 1.
                        availableSlots.chunked(2).forEach { rowSlots ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowSlots.forEach { slot ->
                                    val isSelected = selectedSlotId == slot.id
                                    // selectedDate is known to be non-null in this branch, but a
                                    // delegated state variable cannot be smart-cast, so the
                                    // nullable value is passed on.
                                    val isExpired = isTimeSlotExpired(selectedDate, slot)
                                    // A slot is disabled when its start has already passed today,
                                    // or when the booking needs more seats than the slot offers
                                    // online. A bookingCount of 3 against onlineAvailable 2
                                    // disables the slot; 2 against 2 does not.
                                    val isDisabled = isExpired || (bookingData.bookingCount > slot.onlineAvailable)
                                    val formattedFromTime = try {
                                        // Times that LocalTime.parse accepts, such as 14:30 or
                                        // 14:30:00, become 12-hour text like 02:30 PM. Anything
                                        // else is shown exactly as received.
                                        LocalTime.parse(slot.fromTime).format(DateTimeFormatter.ofPattern("hh:mm a"))
                                    } catch (_: Exception) { slot.fromTime }
                                    val formattedToTime = try {
                                        LocalTime.parse(slot.toTime).format(DateTimeFormatter.ofPattern("hh:mm a"))
                                    } catch (_: Exception) { slot.toTime }
                                    
                                    Card(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable(enabled = !isDisabled) {
                                                if (!isDisabled) {
                                                    selectedSlotId = slot.id
                                                }
                                            },
                                        shape = RoundedCornerShape(5.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = when {
                                                // Disabled is checked before selected, so a selected
                                                // slot that becomes disabled is drawn grey rather
                                                // than highlighted.
                                                isDisabled -> Color(0xFFF5F5F5)
                                                isSelected -> Color(0xFFF99832)
                                                else -> Color.White
                                            }
                                        ),
                                        border = if (!isDisabled) CardDefaults.outlinedCardBorder().copy(
                                            width = 1.dp,
                                            brush = SolidColor(Color(0xFFF99832))
                                        ) else null
                                    ) {
                                        TimeSlotCardContent(
                                            fromTime = formattedFromTime,
                                            toTime = formattedToTime,
                                            isDisabled = isDisabled,
                                            isExpired = isExpired,
                                            bookingData = bookingData,
                                            slot = slot
                                        )
                                    }
                                    // Fill remaining space if odd number of slots
                                    if (rowSlots.size == 1) {
                                        // With one card left in the row, this spacer takes the
                                        // other weight, so the last card keeps half width instead
                                        // of filling the row.
                                        Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // Next stays disabled until both a date and a slot are picked. The onClick repeats
                // the null checks because the lambda reads the state again at the moment of the
                // tap.
                val canProceed = selectedDate != null && selectedSlotId != null
                AppPrimaryButton(
                    text = "Next",
                    onClick = { 
                        selectedDate?.let { date ->
                            selectedSlotId?.let { slotId ->
                                onDateTimeSelected(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), slotId)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canProceed
                )
            }
            
            // Error message
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                ) {
                    // The surrounding if checked errorMessage in the same composition, so the !!
                    // does not fail here.
                    ErrorCardContent(errorMessage!!)
                }
            }
            
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}



/**
 * Returns true only for a slot on today's date whose fromTime is already behind the current clock
 * time. Any other date returns false.
 */
private fun isTimeSlotExpired(selectedDate: LocalDate?, slot: TimeSlot): Boolean {
    return try {
        // If no selected date, return false (edge case)
        if (selectedDate == null) return false
        
        // Only slots on today's date can have expired
        val today = LocalDate.now()
        if (selectedDate != today) return false
        
        // If selected date is today, check if the slot start time has passed
        val currentTime = LocalTime.now()
        // A fromTime that LocalTime.parse cannot read throws into the catch, so the slot counts as
        // not expired. With the clock at 10:05 a 10:00 slot is expired, while at exactly 10:00
        // isAfter is false and the slot is still open.
        val slotStartTime = LocalTime.parse(slot.fromTime)
        
        // Return true (expired) if current time is after the start time
        currentTime.isAfter(slotStartTime)
    } catch (e: Exception) {
        // If there's any error parsing time or dates, assume it's not expired (fail safe)
        false
    }
}
/**
 * Draws the month as a Sunday-first grid of seven columns. Only days listed in availableDates can
 * be tapped, and the selected day gets a filled circle.
 */
@Composable
fun CalendarGrid(
    currentMonth: YearMonth,
    availableDates: List<String>,
    selectedDate: LocalDate?,
    onDateSelected: (LocalDate) -> Unit,
) {
    val firstDayOfMonth = currentMonth.atDay(1)
    // DayOfWeek.value runs from Monday 1 to Sunday 7, so modulo 7 maps Sunday to 0 and Saturday to
    // 6. That gives the number of blank cells before day 1 in a Sunday-first week; a month that
    // starts on a Wednesday gets 3 blanks.
    val firstDayOfWeek = (firstDayOfMonth.dayOfWeek.value % 7)
    val daysInMonth = currentMonth.lengthOfMonth()

    // Prepare a list of all cells (empty for padding, or a date)
    val days = mutableListOf<LocalDate?>()
    // Add empty cells for alignment
    for (i in 0 until firstDayOfWeek) days.add(null)
    // Add all days of the month
    for (i in 1..daysInMonth) days.add(currentMonth.atDay(i))

    // Calculate the number of rows needed
    val totalCells = days.size
    // Rounds up to whole weeks: 3 blanks plus 31 days is 34 cells, and (34 + 6) / 7 gives 5 rows.
    val totalRows = (totalCells + 6) / 7

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in 0 until totalRows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until 7) {
                    val dayIndex = row * 7 + col
                    // getOrNull returns null for cells past the last day, so the final row is
                    // padded with blank cells just like the leading ones.
                    val date = days.getOrNull(dayIndex)
                    // A cell can be tapped only when it holds a date whose yyyy-MM-dd text appears
                    // in availableDates. Blank cells can never be tapped, because the null check
                    // short-circuits before formatting.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(
                                when {
                                    date == null -> Color.Transparent
                                    // The selected day is highlighted whether or not it is still
                                    // listed in availableDates.
                                    date == selectedDate -> Color(0xFFF99832)
                                    else -> Color.Transparent
                                }
                            )
                            .clickable(
                                enabled = date != null && availableDates.contains(
                                    date.format(
                                        DateTimeFormatter.ofPattern("yyyy-MM-dd")
                                    )
                                )
                            ) {
                                if (date != null) {
                                    onDateSelected(date)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (date != null) {
                            Text(
                                text = date.dayOfMonth.toString(),
                                color = when {
                                    date == selectedDate -> Color.White
                                    // The text colour follows whether the day can be tapped: white
                                    // on the highlight, black for available days, grey for all
                                    // other days.
                                    availableDates.contains(
                                        date.format(
                                            DateTimeFormatter.ofPattern("yyyy-MM-dd")
                                        )
                                    ) -> Color.Black

                                    else -> Color.Gray
                                },
                                fontSize = 14.sp,
                                fontWeight = if (date == selectedDate) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TopBarTitle() {
    // Fixed title shown by CalendarDateTimeScreen's own top bar.
    Text(text = "Select Date & Time")
}

/** The booking steps' top bar: the title and a back arrow on the app's primary colour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingTopBar(title: String, onBackPressed: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { BackNavigationIcon(onBackPressed) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = templeAppColorScheme.primary,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White
        )
    )
}

/**
 * Shared by every booking step's top bar; the coordinator decides where back leads.
 */
@Composable
fun BackNavigationIcon(onBackPressed: () -> Unit) {
    IconButton(onClick = onBackPressed) {
        // The auto-mirrored icon flips to point the other way in right-to-left layouts.
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
fun NoMonthsCardContent() {
    // Shown when the months list came back empty without an error, inside a card whose background
    // the screen sets.
    Text(
        text = "No dates are currently available for booking. Please check again later.",
        modifier = Modifier.padding(16.dp),
        fontSize = 14.sp,
        color = Color(0xFF856404)
    )
}

@Composable
fun NoSlotsCardContent() {
    // Shown when a date's slots loaded empty or the slots request failed, since a failure leaves
    // the list as cleared.
    Text(
        text = "No time slots are available for this date. Please choose another date.",
        modifier = Modifier.padding(16.dp),
        fontSize = 14.sp,
        color = Color.Gray
    )
}

@Composable
fun ErrorCardContent(message: String) {
    // Shows the message as the screen built it, which already names the failing step and includes
    // the server or exception text.
    Text(
        text = message,
        modifier = Modifier.padding(16.dp),
        fontSize = 14.sp,
        color = Color.Red
    )
}

/**
 * The arrows jump straight to the neighbouring months that have availability, and are disabled
 * when there is none in that direction.
 */
@Composable
fun MonthNavigatorContent(
    currentMonth: YearMonth,
    availableMonths: List<String>,
    isLoadingMonths: Boolean,
    isLoading: Boolean,
    availableDates: List<String>,
    selectedDate: LocalDate?,
    previousAvailableMonth: YearMonth?,
    nextAvailableMonth: YearMonth?,
    onMonthChange: (YearMonth) -> Unit,
    onDateSelected: (LocalDate) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = { previousAvailableMonth?.let(onMonthChange) },
                enabled = previousAvailableMonth != null
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
            }
            // MMMM follows the device's default locale, so the month name is localised, while the
            // weekday headers below are fixed English text.
            Text(
                text = currentMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(
                onClick = { nextAvailableMonth?.let(onMonthChange) },
                enabled = nextAvailableMonth != null
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // Same spacing as CalendarGrid's rows, so each header sits over its column (Sunday first).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEach { day ->
                Text(
                    text = day,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // The dates request only runs once some month is available, so with no months the dates
        // loading flag never clears: only the months load counts then.
        if (isLoadingMonths || (isLoading && availableMonths.isNotEmpty())) {
            Box(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = templeAppColorScheme.primary)
            }
        } else {
            // Shown once neither load counts as running. With no months available, it renders the
            // current month with no days that can be tapped.
            CalendarGrid(
                currentMonth = currentMonth,
                availableDates = availableDates,
                selectedDate = selectedDate,
                onDateSelected = onDateSelected
            )
        }
    }
}

/**
 * Status line precedence: expired, then full, then the seats left. A slot with seats but fewer
 * than the booking count also says why it cannot be picked.
 */
@Composable
fun TimeSlotCardContent(
    fromTime: String,
    toTime: String,
    isDisabled: Boolean,
    isExpired: Boolean,
    bookingData: BookingData,
    slot: TimeSlot
) {
    // Disabled covers both expired slots and slots with too few seats, so both get grey text.
    val textColor = if (isDisabled) Color.Gray else Color.Black
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "$fromTime - $toTime",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = textColor
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = when {
                isExpired -> "Expired"
                // Zero or negative counts read Full; for example, onlineAvailable 5 shows 5 seats
                // left.
                slot.onlineAvailable <= 0 -> "Full"
                else -> "${slot.onlineAvailable} seats left"
            },
            fontSize = 12.sp,
            color = textColor
        )
        // For example, a bookingCount of 4 with 2 seats shows 2 seats left followed by Not enough
        // seats for 4. An expired or full slot shows only its status line.
        if (isDisabled && !isExpired && slot.onlineAvailable > 0 && bookingData.bookingCount > slot.onlineAvailable) {
            Text(
                text = "Not enough seats for ${bookingData.bookingCount}",
                fontSize = 12.sp,
                color = textColor,
                textAlign = TextAlign.Center
            )
        }
    }
}
