/*
 * Runs the checkout step for a booking or donation: it shows a summary with an editable count or
 * amount, asks the server to create a payment order, opens Checkout for that order and then asks
 * the server to verify the result. PaymentScreen remembers every piece of state as a MutableState
 * and passes the same objects to PaymentScreenContent and PaymentSummaryCard, and to createPayment
 * and handlePaymentSuccess, which write back into them from network callbacks. Each successful
 * create records the booking count it was made for. A count change during a request queues another
 * create, so Pay only works once the order matches the count shown.
 */
package com.jalvolia.android.modules.booking

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.jalvolia.android.MainActivity
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.payment.PaymentCreateResponse
import com.jalvolia.android.payment.PaymentVerifyRequest
import com.jalvolia.android.payment.PaymentVerifyResponse
import com.jalvolia.android.payment.RazorpayHelper
import com.jalvolia.android.payment.RazorpayOrderData
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.ui.composables.AppTextField
import com.jalvolia.android.ui.theme.templeAppColorScheme
import com.jalvolia.android.utils.CurrencyHelper
import com.jalvolia.android.utils.DateHelper

/**
 * Walks the ContextWrapper chain through baseContext and stops at the first Activity. It returns
 * null as soon as it reaches a context that is not a wrapper, so callers must handle a null
 * result.
 */
fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Owns all screen state and hands it down. A fixed-price order is created at once on first
 * composition, while an optional amount waits for the user's Continue. Success and failure are
 * reported only through the two callbacks, which get the booking data and payment id, or a failure
 * code and a message that may be null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(
    bookingData: BookingData,
    navController: NavController? = null,
    onPaymentSuccess: (BookingData, String) -> Unit,
    onPaymentFailure: (String, String?) -> Unit,
    onBackPressed: () -> Unit = {}
) {
    val context = LocalContext.current
    val isLoading = remember { mutableStateOf(false) }
    
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the last successfully created order; a failed create leaves the previous order in
    // place rather than clearing it.
    val paymentData = remember { mutableStateOf<RazorpayOrderData?>(null) }
    
    // Starting value for the amount field: a stored editedAmount wins, otherwise price times
    // count, e.g. minPrice 250 and bookingCount 2 give 500. It is recomputed on every
    // recomposition but only read by the remembered initializer below, so later changes to
    // bookingData don't reset the field.
    val initialAmount = bookingData.editedAmount ?: (bookingData.minPrice * bookingData.bookingCount)
    
    // True only when purchasable is exactly "optional". createPayment sets it to false after the
    // first successful order, and nothing here sets it back, so the amount field and Continue
    // button then stay hidden.
    val isAmountEditable = remember { mutableStateOf(bookingData.purchasable == "optional") }
    val editedAmount = remember { mutableStateOf(initialAmount.toString()) }
    // Raised by createPayment when it rejects the entered amount and cleared on every edit of the
    // amount.
    val showAmountError = remember { mutableStateOf(false) }
    // Local copy of the count that the summary edits; createPayment copies it into bookingData
    // only when it builds a request.
    val bookingCount = remember { mutableStateOf(bookingData.bookingCount) }
    // Track bookingCount for which the last order was created.
    val lastPaymentBookingCount = remember { mutableStateOf<Int?>(null) }
    // If user changes bookingCount while a create request is in-flight, we defer recreation until current completes.
    val pendingRecreateAfterLoad = remember { mutableStateOf(false) }
    
    // Remembered so every create and verify call from this screen goes through the same instance.
    val networkLayer = remember { NetworkLayer(context) }
    
    // Calculate total amount for validation
    val currentAmount = if (isAmountEditable.value) {
        // Text that doesn't parse counts as 0 here, so an empty or non-numeric field never
        // disables Continue; createPayment rejects such input itself and raises showAmountError.
        editedAmount.value.toIntOrNull() ?: 0
    } else {
        // For fixed prices the amount follows the live count, e.g. minPrice 1500 and count 70 give
        // 105000, which is at or above 100000 and so counts as too high. The same 100000 bound is
        // the one createPayment enforces on edited amounts.
        bookingData.minPrice * bookingCount.value
    }
    
    // Check if amount is too high
    val isAmountTooHigh = currentAmount >= 100000
    
    // Create payment order immediately if amount is not editable
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this only once, when the screen enters composition, and reads
        // isAmountEditable at that moment.
        if (!isAmountEditable.value) {
            createPayment(bookingData, networkLayer, bookingCount, isAmountEditable, editedAmount, showAmountError, isLoading, paymentData, lastPaymentBookingCount, pendingRecreateAfterLoad, error)
        }
    }
    
    // The top bar has an empty title and only the back icon; everything below it is drawn by
    // PaymentScreenContent from the states above.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    PaymentScreenNavigationIcon(onBackPressed)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = templeAppColorScheme.primary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        PaymentScreenContent(
            innerPadding = innerPadding,
            isLoading = isLoading,
            error = error,
            onBackPressed = onBackPressed,
            paymentData = paymentData,
            isAmountEditable = isAmountEditable,
            bookingData = bookingData,
            networkLayer = networkLayer,
            isAmountTooHigh = isAmountTooHigh,
            bookingCount = bookingCount,
            pendingRecreateAfterLoad = pendingRecreateAfterLoad,
            editedAmount = editedAmount,
            showAmountError = showAmountError,
            lastPaymentBookingCount = lastPaymentBookingCount,
            context = context,
            onPaymentSuccess = onPaymentSuccess,
            onPaymentFailure = onPaymentFailure
        )
    }
}

/**
 * Validates and stores the count and amount in bookingData, posts a create request and writes the
 * outcome into the shared states from the callback. It is not composable, so it can be called from
 * LaunchedEffect, from button handlers and from its own callback. Setting isLoading before the
 * post is what makes PaymentScreenContent queue later count changes through
 * pendingRecreateAfterLoad instead of starting a parallel request.
 */
internal fun createPayment(
    bookingData: BookingData,
    networkLayer: NetworkLayer,
    bookingCount: MutableState<Int>,
    isAmountEditable: MutableState<Boolean>,
    editedAmount: MutableState<String>,
    showAmountError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    paymentData: MutableState<RazorpayOrderData?>,
    lastPaymentBookingCount: MutableState<Int?>,
    pendingRecreateAfterLoad: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Capture current bookingCount at start to detect concurrent changes
    val targetBookingCount = bookingCount.value

    // Apply booking count before creating payment
    bookingData.bookingCount = targetBookingCount

    // Handle amount validation and editing
    if (isAmountEditable.value) {
        // Example: "abc" or "0" fail the first check, "100000" fails the second and "99999"
        // passes. On either failure the method returns before isLoading is set, so no request goes
        // out and the Continue button stays visible.
        val amount = editedAmount.value.toIntOrNull()
        if (amount == null || amount <= 0) {
            showAmountError.value = true
            return
        }
        if (amount >= 100000) {
            showAmountError.value = true
            return
        }
        // Written into bookingData before the request is built from it. This check only runs while
        // the amount is editable, so the follow-up recreates that come after the first order skip
        // it.
        bookingData.editedAmount = amount
        showAmountError.value = false
    }
    
    isLoading.value = true
    // Create payment
    val request = RazorpayHelper.createPaymentRequest(bookingData)
    android.util.Log.d("PaymentScreen", "Creating payment (recreate=${paymentData.value != null}) bc=$targetBookingCount")
    networkLayer.post(
        endpoint = "/payments/create",
        body = request,
        responseType = PaymentCreateResponse::class.java
    ) { result ->
        isLoading.value = false
        
        // isLoading is already false here. A follow-up create below sets it back to true within
        // the same callback, so the Pay button is not offered for the stale order.
        when (result) {
            is NetworkResult.Success -> {
                // targetBookingCount, not the current count, is recorded. If the user changed the
                // count in the meantime, the mismatch keeps Pay disabled.
                val freshOrder = result.data.payment
                paymentData.value = freshOrder
                isAmountEditable.value = false
                lastPaymentBookingCount.value = targetBookingCount
                android.util.Log.d("PaymentScreen", "New payment order ${freshOrder.id} amount=${freshOrder.amount} for bc=$targetBookingCount")
                // If user changed count while request in-flight, immediately recreate again
                if (pendingRecreateAfterLoad.value && bookingCount.value != targetBookingCount) {
                    android.util.Log.d("PaymentScreen", "Queue follow-up recreate (bc now ${bookingCount.value})")
                    // Consume flag & start another creation
                    pendingRecreateAfterLoad.value = false
                    createPayment(bookingData, networkLayer, bookingCount, isAmountEditable, editedAmount, showAmountError, isLoading, paymentData, lastPaymentBookingCount, pendingRecreateAfterLoad, error)
                } else {
                    pendingRecreateAfterLoad.value = false
                }
            }
            is NetworkResult.Error -> {
                // Failures keep any earlier order but drop the queued recreate. With a changed
                // count, Pay then stays disabled until the count is changed again or set back to
                // the recorded one.
                error.value = "Failed to create payment: ${result.errorResponse?.message ?: "Unknown error"}"
                pendingRecreateAfterLoad.value = false
            }
            is NetworkResult.Exception -> {
                error.value = "Network exception: ${result.e.message ?: "Unknown error"}"
                pendingRecreateAfterLoad.value = false
            }
        }
    }
}

/**
 * Runs from the Checkout success callback that PaymentScreenContent registers. It sends the order
 * id, payment id and signature to the server and calls onPaymentSuccess only when the server
 * answers with status "success". Every other outcome goes to onPaymentFailure with its own code:
 * "verification_failed" with the server message, "verification_error" with the error body's
 * message, or "verification_exception" with the exception message. The last two messages may be
 * null.
 */
internal fun handlePaymentSuccess(
    networkLayer: NetworkLayer,
    isLoading: MutableState<Boolean>,
    onPaymentSuccess: (BookingData, String) -> Unit,
    bookingData: BookingData,
    onPaymentFailure: (String, String?) -> Unit,
    paymentId: String,
    orderId: String,
    signature: String
) {
    // Shows the spinner and hides the Pay button while the verify request is out.
    isLoading.value = true
    
    // Verify payment
    android.util.Log.d("PaymentScreen", "Payment success! ID: $paymentId, Order: $orderId")
    val verifyRequest = PaymentVerifyRequest(orderId, paymentId, signature)
    networkLayer.post(
        endpoint = "/payments/verify",
        body = verifyRequest,
        responseType = PaymentVerifyResponse::class.java
    ) { result ->
        isLoading.value = false
        
        when (result) {
            is NetworkResult.Success -> {
                // A Success result whose status is anything other than "success" is still reported
                // as a failed payment.
                if (result.data.status == "success") {
                    android.util.Log.d("PaymentScreen", "Payment verification successful")
                    onPaymentSuccess(bookingData, paymentId)
                } else {
                    android.util.Log.e("PaymentScreen", "Payment verification failed: ${result.data.message}")
                    onPaymentFailure("verification_failed", "Payment verification failed: ${result.data.message}")
                }
            }
            is NetworkResult.Error -> {
                onPaymentFailure("verification_error", result.errorResponse?.message)
            }
            is NetworkResult.Exception -> {
                onPaymentFailure("verification_exception", result.e.message)
            }
        }
    }
}

/**
 * Stateless view of the summary: the count and amount come in as plain values and edits leave
 * through the callbacks, which PaymentScreenContent maps onto the shared states. It recomputes the
 * amount the same way PaymentScreen does, so its too-high warning agrees with whether Continue is
 * enabled.
 */
@Composable
fun PaymentSummaryCard(
    bookingData: BookingData,
    bookingCount: Int,
    onBookingCountChange: (Int) -> Unit,
    isAmountEditable: Boolean,
    editedAmount: String,
    onEditedAmountChange: (String) -> Unit,
    showAmountError: Boolean
) {
    // Same rule as in PaymentScreen: an unparseable amount counts as 0 and never triggers the
    // too-high warning.
    val currentAmount = if (isAmountEditable) {
        editedAmount.toIntOrNull() ?: 0
    } else {
        bookingData.minPrice * bookingCount
    }
    val isAmountTooHigh = currentAmount >= 100000
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFE8F3FF)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Header
            Text(
                text = if (bookingData.isDonation) "Donation Summary" else "Booking Summary",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Service name
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Service",
                    color = Color.DarkGray,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(
                    text = bookingData.serviceName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Date - only for bookings, not donations
            if (!bookingData.isDonation && !bookingData.selectedDate.isBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Date",
                        color = Color.DarkGray,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                    // Shown only for non-donations with a non-blank date; DateHelper is given
                    // "dd-MM-yyyy" as the target pattern.
                    Text(
                        text = DateHelper.parseAndFormatDate(bookingData.selectedDate, "dd-MM-yyyy"),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            
            // Booking count - only for bookings, not donations
            if (!bookingData.isDonation) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Number of bookings",
                        color = Color.DarkGray,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                    
                // Quota-based bookings show the count as fixed text; all others get a field that
                // accepts 1 to 100.
                if (!bookingData.isQuotaBased) {
                    // Keyed on bookingCount, so the text resets whenever the accepted count
                    // changes, e.g. "07" typed over a count of 2 is accepted and redisplayed as
                    // "7". Invalid text never changes bookingCount, so what the user is still
                    // typing is kept.
                    var bookingCountText by remember(bookingCount) { mutableStateOf(bookingCount.toString()) }
                    // Not keyed, so the error flag survives count changes and is cleared only by
                    // the next valid entry.
                    var showCountError by remember { mutableStateOf(false) }
                    
                    Column(
                        horizontalAlignment = Alignment.End
                    ) {
                        AppTextField(
                            value = bookingCountText,
                            onValueChange = { newValue ->
                                bookingCountText = newValue
                                val count = newValue.toIntOrNull()
                                if (count != null && count in 1..100) {
                                    // Only valid counts reach the parent. Input such as "", "0" or
                                    // "101" sets the error and leaves the count, and therefore the
                                    // order, unchanged.
                                    onBookingCountChange(count)
                                    showCountError = false
                                } else {
                                    showCountError = true
                                }
                            },
                            label = "Count",
                            modifier = Modifier.width(100.dp),
                            isError = showCountError,
                            keyboardOptions = KeyboardOptions.Default.copy(
                                keyboardType = KeyboardType.Number
                            )
                        )
                        if (showCountError) {
                            Text(
                                text = "1-100",
                                color = Color.Red,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    }
                } else {
                    Text(
                        text = "$bookingCount",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            thickness = DividerDefaults.Thickness,
            color = Color(0x33000000)
        )
        
        // Total amount
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Total Amount",
                color = Color.DarkGray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 4.dp)
            )
            // Needs both conditions: purchasable must be "optional" and no order may exist yet,
            // since createPayment clears isAmountEditable on success.
            if (bookingData.purchasable == "optional" && isAmountEditable) {
                Column(
                    horizontalAlignment = Alignment.Start
                ) {
                    AppTextField(
                        value = editedAmount,
                        onValueChange = onEditedAmountChange,
                        label = "Amount (₹)",
                        modifier = Modifier.width(120.dp),
                        isError = showAmountError || isAmountTooHigh,
                        keyboardOptions = KeyboardOptions.Default.copy(
                            keyboardType = KeyboardType.Number
                        )
                    )
                }
            } else {
                // Read-only total: donations use a stored editedAmount if there is one, otherwise
                // price times count, e.g. minPrice 100 and count 3 show 300.
                val totalAmount = if (bookingData.isDonation) {
                    bookingData.editedAmount ?: (bookingData.minPrice * bookingCount)
                } else {
                    bookingData.minPrice * bookingCount
                }
                Text(
                    text = CurrencyHelper.formatIndianCurrencyWithSymbol(totalAmount),
                    color = templeAppColorScheme.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        
        // Show different error messages based on the type of error
        if (isAmountTooHigh) {
            // When the amount is too high and also rejected, only this message appears, because it
            // is checked first.
            Text(
                text = "Amount must be less than ${CurrencyHelper.formatIndianCurrencyWithSymbol(100000)}",
                color = Color.Red,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        } else if (showAmountError) {
            // Raised by createPayment on rejected input and cleared by the next edit of the
            // amount.
            Text(
                text = "Please enter a valid amount between ${CurrencyHelper.formatIndianCurrencyWithSymbol(1)} and ${CurrencyHelper.formatIndianCurrencyWithSymbol(100000)}",
                color = Color.Red,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        
        // Show a notice card when amount is not editable and amount is too high
        if (!isAmountEditable && isAmountTooHigh) {
            Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFFF3CD)
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                    ) {
                    }
                }
            }
        }
    }
}

// Helper functions
private fun formatCurrencyAmount(amountInPaise: Int): String {
    return amountInPaise.toString()
}

private fun formatTimestamp(timestamp: Long): String {
    val instant = java.time.Instant.ofEpochSecond(timestamp)
    val dateTime = instant.atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()
    val formatter = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm")
    return dateTime.format(formatter)
}

@Composable
fun PaymentScreenNavigationIcon(onBackPressed: () -> Unit) {
    // Passes the back handler straight through to BackNavigationIcon.
    BackNavigationIcon(onBackPressed)
}

/**
 * The summary, then one action at a time: Continue while an editable amount has no order yet,
 * Pay once an order exists. Pay stays disabled until the order matches the shown booking count.
 */
@Composable
fun PaymentScreenContent(
    innerPadding: PaddingValues,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    onBackPressed: () -> Unit,
    paymentData: MutableState<RazorpayOrderData?>,
    isAmountEditable: MutableState<Boolean>,
    bookingData: BookingData,
    networkLayer: NetworkLayer,
    isAmountTooHigh: Boolean,
    bookingCount: MutableState<Int>,
    pendingRecreateAfterLoad: MutableState<Boolean>,
    editedAmount: MutableState<String>,
    showAmountError: MutableState<Boolean>,
    lastPaymentBookingCount: MutableState<Int?>,
    context: Context,
    onPaymentSuccess: (BookingData, String) -> Unit,
    onPaymentFailure: (String, String?) -> Unit
) {
    // One shared lambda, so the count-change handler and Continue start the create with the same
    // set of states.
    val startCreatePayment = {
        createPayment(bookingData, networkLayer, bookingCount, isAmountEditable, editedAmount, showAmountError, isLoading, paymentData, lastPaymentBookingCount, pendingRecreateAfterLoad, error)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        PaymentSummaryCard(
            bookingData = bookingData,
            bookingCount = bookingCount.value,
            onBookingCountChange = { newCount ->
                bookingCount.value = newCount
                // While a create request is in flight (the first one too), its callback starts the
                // follow-up for the new count. Otherwise an existing order made for another count
                // no longer matches and is recreated now.
                if (isLoading.value) {
                    // The flag also keeps Pay disabled until that callback clears it.
                    pendingRecreateAfterLoad.value = true
                } else if (paymentData.value != null && lastPaymentBookingCount.value != newCount) {
                    startCreatePayment()
                }
            },
            isAmountEditable = isAmountEditable.value,
            editedAmount = editedAmount.value,
            onEditedAmountChange = {
                editedAmount.value = it
                showAmountError.value = false
            },
            showAmountError = showAmountError.value
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Only Continue clears the error, so with a fixed amount a create failure stays on screen
        // with its Back button until the user leaves.
        val errorText = error.value
        if (errorText != null) {
            Text(text = errorText, color = Color.Red, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(8.dp))
            AppPrimaryButton(text = "Back", onClick = onBackPressed, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(16.dp))
        }

        // The spinner stands in for both action buttons while a create or verify request is
        // running, because both buttons also require isLoading to be false.
        if (isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = templeAppColorScheme.primary)
            }
        }

        // Editable amounts create their order only when the user submits the amount.
        if (isAmountEditable.value && paymentData.value == null && !isLoading.value) {
            // Enabled even for an empty or zero amount, because those count as 0; createPayment
            // then rejects them and shows the amount error instead.
            AppPrimaryButton(
                text = "Continue",
                onClick = {
                    error.value = null
                    startCreatePayment()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isAmountTooHigh
            )
        }

        // Read once into a local so the click handler opens Checkout for the order shown on the
        // button.
        val order = paymentData.value
        if (order != null && !isLoading.value) {
            // Example: an order made for count 2 while the field shows 3 keeps this button
            // disabled until the follow-up create for 3 succeeds and records 3.
            AppPrimaryButton(
                // The order amount is in paise; the button shows whole rupees.
                text = "Pay ${CurrencyHelper.formatIndianCurrencyWithSymbol(order.amount / 100)}",
                onClick = {
                    // Registered before opening Checkout, because MainActivity hands the result to
                    // whichever callbacks were set last.
                    MainActivity.setPaymentCallbacks(
                        successCallback = { paymentId, orderId, signature ->
                            handlePaymentSuccess(networkLayer, isLoading, onPaymentSuccess, bookingData, onPaymentFailure, paymentId, orderId, signature)
                        },
                        failureCallback = { code, message ->
                            onPaymentFailure(code, message)
                        }
                    )
                    val activity = context.findActivity()
                    if (activity == null) {
                        // Both failure paths use "checkout_error", so the caller sees one code
                        // whenever Checkout could not be opened.
                        android.util.Log.e("PaymentScreen", "No activity to open Checkout from")
                        onPaymentFailure("checkout_error", "Unable to open the payment page")
                    } else {
                        try {
                            RazorpayHelper.openCheckout(activity = activity, order = order, bookingData = bookingData)
                        } catch (e: Exception) {
                            android.util.Log.e("PaymentScreen", "Checkout failed to open", e)
                            onPaymentFailure("checkout_error", e.message)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !pendingRecreateAfterLoad.value && lastPaymentBookingCount.value == bookingCount.value
            )
        }
    }
}
