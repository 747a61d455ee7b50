package com.jalvolia.android.data.booking

import java.io.File

/** Central booking state object */
data class BookingData(
    // Service info
    val serviceId: Int = 0,
    val serviceSlug: String = "",
    val serviceName: String = "",
    val isDonation: Boolean = false,
    val isFastTrack: Boolean = false,
    val isQuotaBased: Boolean = false,
    val minPrice: Int = 0,

    // Date/slot selection
    var selectedDate: String = "",
    var selectedSlotId: Int = 0,

    // Quantity
    var bookingCount: Int = 1,

    // Contact / devotee details
    var contactInfo: ContactInfo = ContactInfo(),

    // Form fields from service schema
    var formData: Map<String, String> = LinkedHashMap(),

    val purchasable: String = "no",

    // Pricing
    var editedAmount: Int? = null,

    // Payment
    var orderNumber: String = "",

    // Fast Track
    var fastTrackPhotoFile: File? = null,
    var fastTrackIdProofFile: File? = null,
)
