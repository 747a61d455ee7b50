package com.jalvolia.android.data.booking

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /services/{slug}/book. Slot and date are null for donations.
 */
data class BookingRequest(
    @SerializedName("selected_slot_id") val selectedSlotId: Int?,
    @SerializedName("selected_date") val selectedDate: String?,
    @SerializedName("booking_count") val bookingCount: Int,
    @SerializedName("form_data") val formData: Map<String, String>,
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("total_amount") val totalAmount: Int,
    @SerializedName("contact_info") val contactInfo: ContactInfo
)
