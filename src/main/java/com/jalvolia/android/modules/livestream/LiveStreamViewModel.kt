package com.jalvolia.android.modules.livestream

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvolia.android.NetworkResult
import com.jalvolia.android.models.LiveStream
import com.jalvolia.android.models.LiveStreamDetailResponse
import com.jalvolia.android.models.LiveStreamListResponse
import com.jalvolia.android.modules.livestream.repository.LiveStreamRepository

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for handling livestream data and player state.
 */
class LiveStreamViewModel(private val context: Context) : ViewModel() {
    private val repository = LiveStreamRepository(context)
    private val TAG = "LiveStreamViewModel"

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val liveStreams: StateFlow<List<LiveStream>> = _liveStreams.asStateFlow()

    private val _upcomingStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val upcomingStreams: StateFlow<List<LiveStream>> = _upcomingStreams.asStateFlow()

    private val _pastStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val pastStreams: StateFlow<List<LiveStream>> = _pastStreams.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedStream = MutableStateFlow<LiveStream?>(null)
    val selectedStream: StateFlow<LiveStream?> = _selectedStream.asStateFlow()

    private val _countdownText = MutableStateFlow("")
    val countdownText: StateFlow<String> = _countdownText.asStateFlow()

    // The running countdown, kept so that stopCountdownTimer can cancel it.
    private var countdownJob: Job? = null

    /**
     * Fetch all livestreams (live, upcoming, and past)
     */
    fun fetchAllLiveStreams() {
        // Loading goes on before the request and off as the first step of the callback, whatever
        // kind of result arrives.
        _isLoading.value = true
        _error.value = null

        repository.getLiveStreams { result ->
            _isLoading.value = false  // Update loading state based on API result
            
            when (result) {
                is NetworkResult.Success -> {
                    _liveStreams.value = result.data.liveStreams
                    _upcomingStreams.value = result.data.upcomingStreams
                    _pastStreams.value = result.data.pastStreams
                }
                is NetworkResult.Error -> {
                    // Prefer the server's own message and fall back to the status code.
                    _error.value = result.errorResponse?.message
                        ?: "An error occurred: ${result.code}"
                    Log.e(TAG, "Error fetching live streams: ${result.code}")
                }
                is NetworkResult.Exception -> {
                    _error.value = "Network error: ${result.e.localizedMessage}"
                    Log.e(TAG, "Exception while fetching live streams", result.e)
                }
            }
        }
    }

    /**
     * Fetch details for a specific livestream by slug
     */
    fun fetchLiveStreamDetails(slug: String) {
        _isLoading.value = true
        _error.value = null

        repository.getLiveStreamDetails(slug) { result ->
            _isLoading.value = false  // Update loading state based on API result
            
            when (result) {
                is NetworkResult.Success -> {
                    val livestream = result.data.livestream
                    // The stream is stored before the status checks, so the UI shows it even when
                    // its dates fail to parse.
                    _selectedStream.value = livestream
                    
                    // Log important properties for debugging
                    Log.d(TAG, "Fetched livestream: id=${livestream.id}, type=${livestream.type}, isActive=${livestream.isActive}, startsAt=${livestream.startsAt}, endsAt=${livestream.endsAt}")
                    Log.d(TAG, "isLive: ${isLive(livestream)}, isUpcoming: ${isUpcoming(livestream)}, isPast: ${isPast(livestream)}")
                    
                    // Start countdown if upcoming
                    if (isUpcoming(livestream)) {
                        // Live or past streams get no countdown, so the text keeps whatever value
                        // it already had.
                        startCountdown(livestream.startsAt)
                    }
                }
                is NetworkResult.Error -> {
                    _error.value = result.errorResponse?.message
                        ?: "An error occurred: ${result.code}"
                    Log.e(TAG, "Error fetching live stream details: ${result.code}")
                }
                is NetworkResult.Exception -> {
                    _error.value = "Network error: ${result.e.localizedMessage}"
                    Log.e(TAG, "Exception while fetching live stream details", result.e)
                }
            }
        }
    }

    /**
     * Select a specific livestream
     */
    fun selectLiveStream(livestream: LiveStream) {
        _selectedStream.value = livestream

        // If upcoming, start countdown
        if (isUpcoming(livestream)) {
            startCountdown(livestream.startsAt)
        }
    }

    /**
     * Clear selected livestream
     */
    fun clearSelectedLiveStream() {
        _selectedStream.value = null
        stopCountdownTimer()
        _countdownText.value = ""
    }

    /**
     * Checks if a livestream is currently live
     * A stream is live if:
     * 1. For constant type: it's active
     * 2. For scheduled type: it's active AND current time is between start and end times
     */
    fun isLive(livestream: LiveStream): Boolean {
        // For constant type, active means live
        if (livestream.type == "constant" && livestream.isActive) {
            return true
        }
        
        // For scheduled streams, check if active and within time range
        if (livestream.type == "scheduled" || livestream.type == "schedule" || livestream.type == "recurring") {
            if (!livestream.isActive) {
                return false
            }
            
            try {
                val now = Instant.now()
                // A missing bound makes the stream not live, while a malformed one throws and is
                // treated as not live.
                val startsAt = livestream.startsAt?.let { Instant.parse(it) }
                val endsAt = livestream.endsAt?.let { Instant.parse(it) }
                
                // Must be after start time AND before end time
                return startsAt != null && endsAt != null && 
                       now.isAfter(startsAt) && now.isBefore(endsAt)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing livestream dates for isLive check: ${livestream.id}", e)
                return false
            }
        }
        
        // Default return false for other types that aren't covered
        return false
    }

    /**
     * Checks if a livestream is upcoming (scheduled but not started yet)
     * A stream is upcoming if current time is before the start time
     */
    fun isUpcoming(livestream: LiveStream): Boolean {
        // Only scheduled or recurring streams can be upcoming
        if ((livestream.type == "scheduled" || livestream.type == "schedule" || livestream.type == "recurring")
            && livestream.isActive) {
            try {
                val now = Instant.now()
                val startsAt = livestream.startsAt?.let { Instant.parse(it) }
                
                // If start time exists and current time is before it, it's upcoming
                return startsAt != null && now.isBefore(startsAt)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing livestream start date for isUpcoming check: ${livestream.id}", e)
            }
        }
        // Also reached after a parse failure, so a bad start date counts as not upcoming.
        return false
    }

    /**
     * Checks if a livestream is in the past
     * A stream is in the past if:
     * 1. For constant type: it's not active
     * 2. For scheduled type: it has an end time and current time is after it
     */
    fun isPast(livestream: LiveStream): Boolean {
        // Constant streams are past if they're not active
        if (livestream.type == "constant") {
            // For constant streams only the active flag matters; their dates are ignored.
            return !livestream.isActive
        }
        
        // Scheduled or recurring streams
        if (livestream.type == "scheduled" || livestream.type == "schedule" || livestream.type == "recurring") {
            // If end time is specified and we're past it, it's a past stream
            try {
                val now = Instant.now()
                val endsAt = livestream.endsAt?.let { Instant.parse(it) }
                
                // isActive is not checked here. An inactive scheduled stream with no endsAt is
                // therefore neither live, upcoming nor past.
                return endsAt != null && now.isAfter(endsAt)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing livestream end date for isPast check: ${livestream.id}", e)
            }
            
            // If the end date can't be parsed, don't consider it past
            return false
        }
        
        return false
    }

    /**
     * Start countdown to the livestream start time
     */
    private fun startCountdown(startsAtString: String?) {
        // With no start time there is nothing to count down to, and the text is left unchanged.
        if (startsAtString == null) return
        
        // One countdown at a time: a stream selected on home and then fetched starts it twice.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Update the countdown text every second until the stream starts
            val startsAt = Instant.parse(startsAtString)
            while (true) {
                val remaining = Duration.between(Instant.now(), startsAt)
                // At or past the start the text is blanked and the loop ends, so nothing is shown
                // once the stream begins.
                if (remaining.isNegative || remaining.isZero) {
                    _countdownText.value = ""
                    break
                }
                val seconds = remaining.seconds
                // Hours are not capped at 24: 90061 seconds shows as "25:01:01".
                _countdownText.value = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
                delay(1000)
            }
        }
    }

    /**
     * Stops the countdown, for a screen that is left; the text keeps its last value.
     */
    fun stopCountdownTimer() {
        countdownJob?.cancel()
        countdownJob = null
    }

    /**
     * Format a date for display
     */
    fun formatStreamDate(dateString: String?): String {
        if (dateString == null) return ""
        
        try {
            val instant = Instant.parse(dateString)
            // Shown in the device's time zone; "hh" with "a" gives a 12-hour clock with an AM/PM
            // marker.
            val localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            return localDateTime.format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a"))
        } catch (e: Exception) {
            // Text that does not parse is shown as received instead of failing.
            return dateString
        }
    }
}
