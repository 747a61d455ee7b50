package com.jalvolia.android.modules.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.jalvolia.android.data.booking.BookingData
import com.jalvolia.android.ui.composables.AppPrimaryButton
import com.jalvolia.android.utils.CurrencyHelper
import com.jalvolia.android.utils.DateHelper

/**
 * Last step. The order number row appears only when the coordinator could fetch it, and the date
 * only for bookings that have one.
 */
@Composable
fun BookingConfirmationScreen(
    bookingId: Int,
    bookingData: BookingData,
    paymentId: String,
    navController: NavController?,
    onDone: () -> Unit,
    onBackNavigation: () -> Unit
) {
    val heading = if (bookingData.isDonation) "Donation Successful" else "Booking Confirmed"
    // Same rule as the booking request: donations pay the entered amount, bookings price times count.
    val amount = if (bookingData.isDonation) {
        bookingData.editedAmount ?: (bookingData.minPrice * bookingData.bookingCount)
    } else {
        bookingData.minPrice * bookingData.bookingCount
    }

    Scaffold(
        topBar = { BookingTopBar("Confirmation", onBackNavigation) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text(text = heading, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
            Spacer(modifier = Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F3FF))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ConfirmationRow(label = "Booking ID", value = bookingId.toString())
                    if (bookingData.orderNumber.isNotBlank()) {
                        ConfirmationRow(label = "Order Number", value = bookingData.orderNumber)
                    }
                    ConfirmationRow(label = "Service", value = bookingData.serviceName)
                    if (!bookingData.isDonation && bookingData.selectedDate.isNotBlank()) {
                        ConfirmationRow(label = "Date", value = DateHelper.parseAndFormatDate(bookingData.selectedDate, "dd-MM-yyyy"))
                    }
                    ConfirmationRow(label = "Amount", value = CurrencyHelper.formatIndianCurrencyWithSymbol(amount))
                    ConfirmationRow(label = "Payment ID", value = paymentId)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            AppPrimaryButton(text = "Done", onClick = onDone, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ConfirmationRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, color = Color.DarkGray, fontSize = 14.sp, modifier = Modifier.padding(end = 8.dp))
        Text(text = value, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
