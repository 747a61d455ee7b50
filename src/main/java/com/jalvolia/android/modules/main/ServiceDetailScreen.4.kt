package com.jalvolia.android.modules.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvolia.android.data.ServiceDetail
import java.util.Locale

private fun bannerHeightValue(bannerHeight: MutableState<Dp>): Float {
    // Returns the raw number in dp units, not pixels.
    return bannerHeight.value.value
}

private fun setBannerHeightValue(bannerHeight: MutableState<Dp>, height: Float) {
    bannerHeight.value = height.dp
}

// Raises the booking count by one while it stays below the per-booking maximum (1 when unset).
private fun incrementBookingCount(
    bookingCount: Int,
    serviceDetail: ServiceDetail,
    onBookingCountChange: (Int) -> Unit
) {
    // At or above the maximum the callback is never invoked. For example, with max 3 and count 3,
    // nothing happens.
    if (bookingCount < (serviceDetail.maxCountPerBooking ?: 1)) {
        onBookingCountChange(bookingCount + 1)
    }
}

@Composable
fun DetailItem(title: String, value: String) {
    // Blank values (empty or whitespace-only) hide the whole row, including the title.
    if (!value.isBlank()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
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

private fun String.capitalize(): String {
    // Empty strings come back unchanged. Only the first character is title-cased, using the
    // device's default locale, so results can differ by locale (Turkish "i" becomes "İ"). An
    // already-uppercase or non-letter first character is kept as is.
    return if (isEmpty()) this else this[0].let {
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    } + substring(1)
}
