/*
 * Checks Order's derived properties by decoding JSON with Gson. order() fills in every field and
 * lets a test swap the status, the raw service object and the slot_bookings array.
 * getDisplayStatus returns "Donated" for a completed donation, with status matched regardless of
 * case, and the raw status otherwise. The date, time and type come from the first slot, with
 * "booking" when the type is null or there are no slots. attendeeCount adds up the counts that are
 * present.
 */
package com.jalvolia.android

import com.google.gson.Gson
import com.jalvolia.android.data.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrderTest {
    /**
     * service and slots are raw JSON text, so passing null puts a JSON null into the service
     * field.
     */
    private fun order(status: String = "completed", service: String? = """{"is_donation": false}""", slots: String = "[]") =
        Gson().fromJson(
            """{"id": 1, "order_number": "ORD-000001", "user_id": 1, "booked_by": null, "payment_id": "pay_1",
               "total_amount": "501.00", "total_bookings": 1, "status": "$status", "booking_type": "booking",
               "customer_info": {"firstname": "Ravi", "lastname": "Kumar", "email": "r@example.com", "mobile": "9",
                                 "address1": "a", "address2": "", "pincode": "1", "country": "IN"},
               "metadata": {}, "created_at": "2025-01-01T00:00:00Z", "updated_at": "2025-01-01T00:00:00Z",
               "slot_bookings": $slots, "service": $service}""",
            Order::class.java,
        )

    @Test
    fun displayStatus() {
        val donation = """{"is_donation": true}"""
        // The upper-case "COMPLETED" still gives "Donated", so the status comparison ignores case.
        assertEquals("Donated", order("COMPLETED", donation).getDisplayStatus())
        // A donation that is not completed shows its raw status.
        assertEquals("pending", order("pending", donation).getDisplayStatus())
        assertEquals("completed", order("completed").getDisplayStatus())
        // A missing service object counts as not a donation.
        assertEquals("completed", order("completed", service = null).getDisplayStatus())
    }

    @Test
    fun slotFields() {
        val booked = order(
            slots = """[{"date": "2025-02-01", "from_time": "06:00", "to_time": "07:00", "type": null, "attendee_count": 2},
                        {"date": "2025-02-02", "from_time": "18:00", "type": "fast_track", "attendee_count": null},
                        {"date": "2025-02-03", "attendee_count": 3}]""",
        )
        assertEquals("2025-02-01", booked.date)
        assertEquals("06:00", booked.fromTime)
        // The first slot's type is null, so the result is "booking" even though the second slot
        // says "fast_track". Only the first slot is used.
        assertEquals("booking", booked.type)
        // 2 + 3 = 5; the second slot's null attendee_count adds nothing.
        assertEquals(5, booked.attendeeCount)

        val typed = order(slots = """[{"date": "2025-02-01", "type": "fast_track"}]""")
        assertEquals("fast_track", typed.type)
        // With no attendee_count on any slot, the sum is null rather than 0.
        assertNull(typed.attendeeCount)

        val none = order()
        // An empty slot_bookings list gives a null date, and the type still defaults to "booking".
        assertNull(none.date)
        assertEquals("booking", none.type)
    }
}
