package com.jalvolia.android.payment

import android.app.Activity
import android.util.Log
import com.jalvolia.android.data.booking.BookingData
import com.razorpay.Checkout
import org.json.JSONObject

object RazorpayHelper {

    private const val TAG = "RazorpayHelper"

    /**
     * The amount is in rupees. For purchasable "optional" it is the amount the user entered, which
     * createPayment validates and stores in editedAmount before calling this; price times count is
     * the fallback should it be unset.
     */
    fun createPaymentRequest(bookingData: BookingData): PaymentCreateRequest {
        val fixedAmount = bookingData.minPrice * bookingData.bookingCount
        val amount = if (bookingData.purchasable == "optional") {
            bookingData.editedAmount ?: fixedAmount
        } else {
            fixedAmount
        }
        return PaymentCreateRequest(
            serviceSlug = bookingData.serviceSlug,
            bookingCount = bookingData.bookingCount,
            amount = amount
        )
    }

    /**
     * Opens Razorpay Checkout for an order made by /payments/create. Checkout reports back to the
     * activity, which must implement PaymentResultWithDataListener (MainActivity does, and passes
     * the result on to the callbacks registered with setPaymentCallbacks).
     */
    fun openCheckout(activity: Activity, order: RazorpayOrderData, bookingData: BookingData) {
        val checkout = Checkout()
        checkout.setKeyID(order.keyId)

        val contact = bookingData.contactInfo
        val options = JSONObject().apply {
            put("name", bookingData.serviceName)
            put("description", if (bookingData.isDonation) "Donation" else "Booking for ${bookingData.bookingCount}")
            put("currency", order.currency)
            // Already in paise, as Checkout expects.
            put("amount", order.amount)
            put("order_id", order.id)
            put("prefill", JSONObject().apply {
                put("email", contact.email)
                put("contact", contact.mobile)
                put("name", "${contact.firstname} ${contact.lastname}".trim())
            })
        }

        Log.d(TAG, "Opening Checkout for order ${order.id}, amount ${order.amount} ${order.currency}")
        checkout.open(activity, options)
    }
}
