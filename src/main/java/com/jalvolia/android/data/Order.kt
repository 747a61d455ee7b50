package com.jalvolia.android.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection without checking Kotlin nullability, so the non-null types
 * rely on the server always sending these keys.
 */
data class Order(
    @SerializedName("id") val id: Int,
    @SerializedName("order_number") val orderNumber: String,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("booked_by") val bookedBy: Any?,
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("total_amount") val totalAmount: String,
    @SerializedName("total_bookings") val totalBookings: Int,
    @SerializedName("status") val status: String,
    @SerializedName("booking_type") val bookingType: String,
    @SerializedName("customer_info") val customerInfo: CustomerInfo,
    @SerializedName("metadata") val metadata: OrderMetadata,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("slot_bookings") val slotBookings: List<SlotBooking>,
    @SerializedName("service") val service: OrderServiceDetails?
) {
    // Convenience properties delegating to the customer info
    val firstname: String
        get() = customerInfo.firstname

    val lastname: String
        get() = customerInfo.lastname

    val email: String
        get() = customerInfo.email

    val mobile: String
        get() = customerInfo.mobile

    val address1: String
        get() = customerInfo.address1

    val address2: String
        get() = customerInfo.address2

    val pincode: String
        get() = customerInfo.pincode

    val country: String
        get() = customerInfo.country

    val paymentAmount: String
        get() = totalAmount

    // Get the first slot booking for convenience
    val primarySlotBooking: SlotBooking?
        get() = slotBookings.firstOrNull()

    // Convenience properties from the first slot booking
    val date: String?
        get() = primarySlotBooking?.date

    /**
     * Date and times come only from the first slot booking and are null when the list is empty.
     */
    val fromTime: String?
        get() = primarySlotBooking?.fromTime

    val toTime: String?
        get() = primarySlotBooking?.toTime

    /**
     * Falls back to the order-level bookingType when there are no slot bookings or the first one
     * has no type.
     */
    val type: String?
        get() = primarySlotBooking?.type ?: bookingType

    /**
     * Sums all slot bookings, counting a null as 0. For example, 2, null and 3 give 5. A total of
     * 0 is reported as null.
     */
    val attendeeCount: Int?
        get() = slotBookings.sumOf { it.attendeeCount ?: 0 }.takeIf { it > 0 }

    /**
     * Gets the user-friendly display status for this order.
     * For donations, shows "Donated" instead of "completed".
     * For all other order types, returns the original status.
     */
    fun getDisplayStatus(): String {
        // Only modify status for donations (services with isDonation = true)
        if (service?.isDonation() == true) {
            // The match ignores case, so "COMPLETED" also becomes "Donated". A null service never
            // counts as a donation.
            return if (status.lowercase() == "completed") "Donated" else status
        }
        // For all other order types, return original status
        return status
    }
}
