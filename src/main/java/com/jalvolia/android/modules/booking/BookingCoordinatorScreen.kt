/*
 * Runs a booking through contact details, date and slot choice, optional fast-track photo
 * verification, payment, the server booking call and a confirmation screen. It keeps the current
 * step and the growing BookingData in Compose state. Each step's screen gets a callback that
 * copies its input into bookingData and sets currentStep, and the final when block then draws the
 * screen for that step. Donations skip the calendar and verification, and fast-track bookings add
 * verification before payment. After payment succeeds, a booking request is posted, and an
 * optional order lookup fills in the order number before confirmation.
 */
package com.jalvolia.android.modules.booking

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.OrderDetailResponse
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.data.booking.BookingRequest
import com.jalvolia.android.data.booking.BookingResponse
import com.jalvolia.android.data.booking.ContactInfo
import java.io.File

/**
 * Coordinator screen that manages the multi-step booking flow
 */
@Composable
fun BookingCoordinatorScreen(
    initialBookingData: BookingData,
    navController: NavController? = null,
    onCompleteBooking: (BookingData) -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    // Which screen is shown depends only on this value, and every handler below moves the flow by
    // writing it.
    var currentStep by remember { mutableStateOf(BookingStep.CONTACT_INFO) }
    // remember has no key here, so a later change to initialBookingData does not reset the
    // collected data; only the first value seeds the flow.
    var bookingData by remember { mutableStateOf(initialBookingData) }
    // Stays empty until handlePaymentSuccess stores the payment provider's id; bookingId likewise
    // stays 0 until a booking succeeds.
    var paymentId by remember { mutableStateOf("") }
    var bookingId by remember { mutableStateOf(0) }
    var showPaymentErrorDialog by remember { mutableStateOf(false) }
    var orderNumber by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Remembered so one NetworkLayer serves every request in this flow instead of a new one on
    // each recomposition.
    val networkLayer = remember { NetworkLayer(context) }

    // Keyed on initialBookingData, so these logs run on first composition and again only if the
    // caller passes a different value.
    LaunchedEffect(initialBookingData) {
        // Log service details for debugging
        android.util.Log.d("BookingCoordinator", "=== Booking Flow Started ===")
        android.util.Log.d("BookingCoordinator", "Service: ${initialBookingData.serviceName}")
        android.util.Log.d("BookingCoordinator", "isFastTrack: ${initialBookingData.isFastTrack}")
        android.util.Log.d("BookingCoordinator", "isDonation: ${initialBookingData.isDonation}")
        android.util.Log.d("BookingCoordinator", "serviceSlug: ${initialBookingData.serviceSlug}")
    }

    // Keyed only on onDismiss, yet it still sees the latest step and bookingData, because the
    // delegated state variables are read when the lambda runs, not when it is created.
    val handleBackNavigation: () -> Unit = remember(onDismiss) {
        {
            when (currentStep) {
                BookingStep.CONTACT_INFO -> {
                    // Exit the booking flow
                    onDismiss()
                }
                BookingStep.CALENDAR_DATE_TIME -> {
                    // Back to contact info
                    currentStep = BookingStep.CONTACT_INFO
                }
                BookingStep.FAST_TRACK_VERIFICATION -> {
                    // Back to calendar
                    currentStep = BookingStep.CALENDAR_DATE_TIME
                }
                // Back from payment mirrors the forward path. For example, a donation went from
                // contact info straight to payment, so back returns there.
                BookingStep.PAYMENT -> {
                    // Back to previous step (contact info for donations, verification for fast track, otherwise calendar)
                    if (bookingData.isDonation) {
                        currentStep = BookingStep.CONTACT_INFO
                    } else if (bookingData.isFastTrack) {
                        currentStep = BookingStep.FAST_TRACK_VERIFICATION
                    } else {
                        currentStep = BookingStep.CALENDAR_DATE_TIME
                    }
                }
                BookingStep.PROCESSING_BOOKING -> {
                    // Stay: the booking request's answer moves the flow on, to confirmation or
                    // back to payment
                }
                // Back from confirmation leaves the flow: the booking is done and paid for.
                BookingStep.CONFIRMATION -> {
                    // Exit the booking flow
                    onDismiss()
                }
            }
        }
    }

    // System back presses go through the same handler that each screen's own back action uses.
    BackHandler(onBack = handleBackNavigation)

    // toMutableMap builds a new map, so bookingData does not hold the same map instance the
    // contact screen passed in.
    val handleContactInfoCollected = remember {
        { contactInfo: ContactInfo, formData: Map<String, String> ->
            bookingData = bookingData.copy(
                contactInfo = contactInfo,
                formData = formData.toMutableMap()
            )
            // Always proceed to payment for donations
            if (bookingData.isDonation) {
                currentStep = BookingStep.PAYMENT
            } else {
                currentStep = BookingStep.CALENDAR_DATE_TIME
            }
        }
    }

    // Stores the chosen date string and slot id. Donations never reach this step, because contact
    // info sends them straight to payment.
    val handleDateTimeSelected = remember {
        { date: String, slotId: Int ->
            bookingData = bookingData.copy(
                selectedDate = date,
                selectedSlotId = slotId
            )
            // Fast track bookings need verification before payment
            currentStep = if (bookingData.isFastTrack) {
                BookingStep.FAST_TRACK_VERIFICATION
            } else {
                BookingStep.PAYMENT
            }
        }
    }

    // Either file may be null. The fields are set on the existing bookingData object instead of
    // through copy, so the step change on the next line is what makes the screen recompose.
    val handleFastTrackPhotosSubmitted = remember {
        { userPhoto: File?, idProof: File? ->
            bookingData.fastTrackPhotoFile = userPhoto
            bookingData.fastTrackIdProofFile = idProof
            currentStep = BookingStep.PAYMENT
        }
    }

    // On success the booking id is kept and, if the server gave an order id, the order is fetched.
    // On an error or exception the user is told by toast and sent back to payment.
    val handleBookingResult = remember(networkLayer, context) {
        { result: NetworkResult<BookingResponse> ->
            when (result) {
                is NetworkResult.Success -> {
                    bookingId = result.data.booking.id
                    val orderId = result.data.booking.orderId
                    android.util.Log.d("BookingCoordinator", "Booking success! BookingID: $bookingId, Payment ID: $paymentId, OrderID: $orderId")
                    
                    if (orderId != null) {
                        // The step stays PROCESSING_BOOKING until this second request answers.
                        // Each of its outcomes ends at CONFIRMATION, and only success adds the
                        // order number.
                        networkLayer.get(
                            endpoint = "/orders/$orderId",
                            responseType = OrderDetailResponse::class.java
                        ) { orderResult ->
                            when (orderResult) {
                                is NetworkResult.Success -> {
                                    orderNumber = orderResult.data.order.orderNumber
                                    // Copied into bookingData so the confirmation screen and
                                    // onCompleteBooking receive the order number.
                                    bookingData = bookingData.copy(orderNumber = orderNumber)
                                    android.util.Log.d("BookingCoordinator", "Fetched order number: $orderNumber")
                                    currentStep = BookingStep.CONFIRMATION
                                }
                                is NetworkResult.Error -> {
                                    android.util.Log.e("BookingCoordinator", "Order fetch error: ${orderResult.errorResponse}")
                                    currentStep = BookingStep.CONFIRMATION
                                }
                                is NetworkResult.Exception -> {
                                    android.util.Log.e("BookingCoordinator", "Order fetch exception", orderResult.e)
                                    currentStep = BookingStep.CONFIRMATION
                                }
                            }
                        }
                    } else {
                        currentStep = BookingStep.CONFIRMATION
                    }
                }
                is NetworkResult.Error -> {
                    android.util.Log.e("BookingCoordinator", "Booking error response: ${result.errorResponse}")
                    // Falls back to "Unknown error" when there is no error body or it carries no
                    // message.
                    val errorMessage = result.errorResponse?.message ?: "Unknown error"
                    android.widget.Toast.makeText(
                        context,
                        "Booking failed: $errorMessage",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    // Returning to payment lets the user try again; paymentId and bookingData keep
                    // the values from the failed attempt.
                    currentStep = BookingStep.PAYMENT
                }
                is NetworkResult.Exception -> {
                    android.util.Log.e("BookingCoordinator", "Booking exception", result.e)
                    android.widget.Toast.makeText(
                        context,
                        "Network error: ${result.e.message ?: "Unknown error"}",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                    currentStep = BookingStep.PAYMENT
                }
            }
        }
    }

    // The order matters: the payment data is stored and the processing screen is shown before the
    // request is built from the updated bookingData.
    val handlePaymentSuccess = remember(networkLayer, handleBookingResult) {
        { updatedBookingData: BookingData, pId: String ->
            bookingData = updatedBookingData
            paymentId = pId
            currentStep = BookingStep.PROCESSING_BOOKING  // Show processing screen

            // Calculate totalAmount based on booking type
            // For donations, use editedAmount; for regular bookings, minPrice * bookingCount
            val totalAmount = if (bookingData.isDonation) {
                bookingData.editedAmount ?: run {
                    android.util.Log.w("BookingCoordinator", "editedAmount was null for donation. Falling back to minPrice * bookingCount = ${bookingData.minPrice * bookingData.bookingCount}")
                    bookingData.minPrice * bookingData.bookingCount
                }
            } else {
                bookingData.minPrice * bookingData.bookingCount
            }

            // Donations send no slot or date, because they skip the calendar step where those are
            // chosen.
            val bookingRequest = BookingRequest(
                selectedSlotId = if (bookingData.isDonation) null else bookingData.selectedSlotId,
                selectedDate = if (bookingData.isDonation) null else bookingData.selectedDate,
                bookingCount = bookingData.bookingCount,
                formData = bookingData.formData,
                paymentId = paymentId,
                totalAmount = totalAmount,
                contactInfo = bookingData.contactInfo
            )

            android.util.Log.d("BookingCoordinator", "Sending booking request: $bookingRequest")

            // Fast track photos are uploaded as multipart along with the booking request
            val hasFastTrackPhotos = bookingData.fastTrackPhotoFile != null &&
                    bookingData.fastTrackIdProofFile != null

            // Files are attached only when both photos are present. If only one is set, the plain
            // JSON post is used and that photo is not sent.
            if (hasFastTrackPhotos) {
                // In this branch both fields are non-null, so the list always ends up with two
                // named parts.
                val files = mutableListOf<Pair<String, File>>()
                bookingData.fastTrackPhotoFile?.let { files.add("fast_track_photo" to it) }
                bookingData.fastTrackIdProofFile?.let { files.add("fast_track_id_proof" to it) }

                android.util.Log.d("BookingCoordinator", "Sending booking with fast track photos: ${files.size} files")
                networkLayer.postMultipartWithJson(
                    endpoint = "/services/${bookingData.serviceSlug}/book",
                    body = bookingRequest,
                    files = files,
                    responseType = BookingResponse::class.java
                ) { result ->
                    handleBookingResult(result)
                }
            } else {
                networkLayer.post(
                    endpoint = "/services/${bookingData.serviceSlug}/book",
                    body = bookingRequest,
                    responseType = BookingResponse::class.java
                ) { result ->
                    handleBookingResult(result)
                }
            }
        }
    }

    // Only raises the dialog, and the step stays at PAYMENT so the user can retry from the same
    // screen.
    val handlePaymentFailure = remember {
        { code: String, message: String? ->
            showPaymentErrorDialog = true
        }
    }

    // Passes bookingData as it is when Done is pressed, including the order number if the lookup
    // succeeded.
    val handleBookingComplete = remember(onCompleteBooking) {
        {
            onCompleteBooking(bookingData)
        }
    }

    // Exactly one step screen is composed at a time, and each gets a null navController, so
    // movement between steps happens only through these callbacks.
    when (currentStep) {
        BookingStep.CONTACT_INFO -> {
            ContactInfoScreen(
                bookingData = bookingData,
                navController = null,
                onBookingDataCollected = handleContactInfoCollected,
                onBackNavigation = handleBackNavigation
            )
        }

        BookingStep.CALENDAR_DATE_TIME -> {
            CalendarDateTimeScreen(
                bookingData = bookingData,
                navController = null,
                onDateTimeSelected = handleDateTimeSelected,
                onBackPressed = handleBackNavigation
            )
        }

        BookingStep.FAST_TRACK_VERIFICATION -> {
            FastTrackVerificationScreen(
                bookingData = bookingData,
                onPhotosSubmitted = handleFastTrackPhotosSubmitted,
                onBackNavigation = handleBackNavigation
            )
        }

        BookingStep.PAYMENT -> {
            PaymentScreen(
                bookingData = bookingData,
                navController = null,
                onPaymentSuccess = handlePaymentSuccess,
                onPaymentFailure = handlePaymentFailure,
                onBackPressed = handleBackNavigation
            )
        }

        BookingStep.PROCESSING_BOOKING -> {
            ProcessingBookingScreen(
                bookingData = bookingData,
                onTimeout = remember(context) { 
                    { 
                        android.widget.Toast.makeText(
                            context,
                            "Booking processing timed out",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        // Go back to contact info on timeout
                        currentStep = BookingStep.CONTACT_INFO
                    }
                },
                onBackNavigation = handleBackNavigation
            )
        }

        BookingStep.CONFIRMATION -> {
            BookingConfirmationScreen(
                bookingId = bookingId,
                bookingData = bookingData,
                paymentId = paymentId,
                navController = null,
                onDone = handleBookingComplete,
                onBackNavigation = handleBackNavigation
            )
        }
    }

    // Drawn over whichever step screen is showing, and both the OK button and an outside dismissal
    // clear the flag.
    if (showPaymentErrorDialog) {
        AlertDialog(
            onDismissRequest = { showPaymentErrorDialog = false },
            confirmButton = {
                Button(onClick = { showPaymentErrorDialog = false }) {
                    Text("OK")
                }
            },
            title = { Text("Payment Error") },
            text = { Text("Payment processing error occurred. Please try again.") }
        )
    }
}

/**
 * Each move between steps is set explicitly by the handlers above, not by the order of these
 * entries.
 */
private enum class BookingStep {
    CONTACT_INFO,
    CALENDAR_DATE_TIME,
    FAST_TRACK_VERIFICATION,
    PAYMENT,
    PROCESSING_BOOKING,
    CONFIRMATION
}
