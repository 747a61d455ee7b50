/*
 * Drives the booking screens end to end under Robolectric, with ApiServerRule applied outside the
 * Compose rule. Each test calls openService to sign in and launch MainActivity, then walks the
 * contact, calendar, slot and payment steps by their visible texts. Razorpay Checkout never runs:
 * payAndComplete takes the order id from the Intent the app tried to start and builds a
 * PaymentData through reflection. It then calls the activity's onPaymentSuccess with a signature
 * from the rule, or a forged one. close relies on openService having set the lateinit scenario, so
 * every test calls it first.
 */
package com.jalvolia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.razorpay.PaymentData
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The booking flow as a signed-in user runs it, from home to the confirmation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class BookingFlowTest {
    /**
     * order = 0 makes this the outer rule, so it is in place before the Compose rule starts and is
     * torn down after it.
     */
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Closing the scenario ends the activity, so the next test launches a fresh one.
     */
    @After
    fun close() = scenario.close()

    /**
     * Requiring a click action as well as the text skips headings and labels that share the text.
     * onNode still fails if two clickable nodes match.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * The session is set up before launch so the app opens past sign-in. Waiting for the action
     * label confirms that the service screen really opened.
     */
    private fun openService(name: String, action: String) {
        api.signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(name)
        click(name)
        compose.waitForText(action)
    }

    private fun fillContact() {
        compose.waitForText("First Name")
        compose.onNodeWithText("First Name").performTextInput("Ravi")
        compose.onNodeWithText("Email").performTextInput("ravi@example.com")
        compose.onNodeWithText("Mobile").performTextInput("9876543210")
        click("Continue")
    }

    /** Picks tomorrow in the calendar, in the next month on a month's last day. */
    private fun pickTomorrow() {
        compose.waitForText("Select Date & Time")
        // Example: on 31 January, tomorrow is 1 February, whose YearMonth differs, so the calendar
        // first moves one month forward.
        val date = LocalDate.now().plusDays(1)
        if (YearMonth.from(date) != YearMonth.now()) {
            // Enabled once the months have loaded.
            compose.waitUntil(15_000) { idleMainLooper(); runCatching { compose.onNodeWithContentDescription("Next month").assertIsEnabled() }.isSuccess }
            compose.onNodeWithContentDescription("Next month").performClick()
        }
        // A day number alone could match other texts, so the matcher also needs a click action and
        // the enabled state.
        val day = hasText(date.dayOfMonth.toString()) and hasClickAction() and isEnabled()
        // The day cell may not be selectable yet when the calendar first shows, so this polls for
        // up to 15 s.
        compose.waitUntil(15_000) { idleMainLooper(); compose.onAllNodes(day).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(day).performClick()
    }

    /** Picks tomorrow, then the slot that starts at the given time. */
    private fun pickDateAndSlot(startTime: String) {
        pickTomorrow()
        // The match is by substring, so the slot's label may hold more than its start time.
        compose.waitForText(startTime, substring = true)
        compose.onNode(hasText(startTime, substring = true) and hasClickAction()).performClick()
    }

    /** Presses Pay and answers for Razorpay Checkout with the order it was opened with. */
    private fun payAndComplete(amountText: String, signature: ((String, String) -> String) = api::sign): String {
        compose.waitForText("Pay $amountText")
        click("Pay $amountText")
        // Polls until the app has asked to start CheckoutActivity, and checkoutIntent keeps that
        // first Intent.
        compose.waitUntil(15_000) { idleMainLooper(); checkoutIntent != null }
        // The app passes the checkout options as a JSON string under OPTIONS, and their order_id
        // is what the signature must cover.
        val options = JSONObject(checkoutIntent!!.getStringExtra("OPTIONS")!!)
        val orderId = options.getString("order_id")
        // nanoTime gives each call a new payment id, which the confirmation test then looks for on
        // screen.
        val paymentId = "pay_${System.nanoTime()}"
        val data = PaymentData()
        // The setters are found with getDeclaredMethod and made accessible, so they can be called
        // whatever their visibility. The signature function receives the order id and the payment
        // id.
        for ((setter, value) in listOf("setOrderId" to orderId, "setSignature" to signature(orderId, paymentId))) {
            PaymentData::class.java.getDeclaredMethod(setter, String::class.java).apply { isAccessible = true }.invoke(data, value)
        }
        // Calls the activity's success callback directly, in place of Checkout returning.
        scenario.onActivity { it.onPaymentSuccess(paymentId, data) }
        return paymentId
    }

    /**
     * The value is cached once found because nextStartedActivity removes each Intent it returns.
     * Reading the queue again would lose the Checkout Intent. Any other Intents drained on the way
     * are dropped.
     */
    private var checkoutIntent: Intent? = null
        get() {
            if (field == null) {
                // The sequence stops at the first Intent aimed at CheckoutActivity, or when the
                // queue returns null.
                field = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                    .firstOrNull { it.component?.className == "com.razorpay.CheckoutActivity" }
            }
            return field
        }

    @Test
    fun bookingRunsFromServiceToConfirmation() {
        openService("Rudra Abhishekam", "Book Now")
        click("Book Now")
        fillContact()
        pickDateAndSlot("06:00 AM")
        click("Next")
        val paymentId = payAndComplete("₹501")
        compose.waitForText("Booking Confirmed")
        // Only the ORD- prefix is matched, since the rest of the order number comes from the
        // server.
        compose.onNodeWithText("ORD-", substring = true).assertExists()
        compose.onNodeWithText(paymentId).assertExists()
        click("Done")
        // Done leads back to the service screen, where Book Now shows again.
        compose.waitForText("Book Now")
    }

    @Test
    fun fastTrackBookingSendsThePhotos() {
        openService("VIP Fast-Track Darshan", "Book Now")
        click("Book Now")
        fillContact()
        pickDateAndSlot("04:00 PM")
        click("Next")
        compose.waitForText("Fast Track Verification")
        // Each picker is answered by handing the pending startActivityForResult request a file
        // Uri, as a system picker would.
        for ((button, selected) in listOf("Select Photo" to "Photo selected", "Select ID Proof" to "ID proof selected")) {
            click(button)
            // Three bytes are enough because only the "selected" text is checked, not the image.
            val picked = File.createTempFile("picked", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            scenario.onActivity {
                // This takes the picker request that the click above just started.
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            compose.waitForText(selected)
        }
        click("Continue")
        payAndComplete("₹300")
        compose.waitForText("Booking Confirmed")
    }

    @Test
    fun donationSkipsDateAndSlotAndChecksTheAmount() {
        openService("Annadanam Donation", "Donate Now")
        click("Donate Now")
        fillContact()
        compose.waitForText("Amount (₹)")
        compose.onNodeWithText("Select Date & Time").assertDoesNotExist()
        // 100000 is rejected while typing, with an error and Continue disabled. 0 is only refused
        // when Continue is pressed, so the two bounds are checked at different moments.
        compose.onNodeWithText("Amount (₹)").performTextReplacement("100000")
        compose.waitForText("Amount must be less than ₹1,00,000")
        compose.onNode(hasText("Continue") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Amount (₹)").performTextReplacement("0")
        click("Continue")
        compose.waitForText("Please enter a valid amount between ₹1 and ₹1,00,000")
        // 251 lies within 1 to 99999, so Continue leads to a payment of ₹251.
        compose.onNodeWithText("Amount (₹)").performTextReplacement("251")
        click("Continue")
        payAndComplete("₹251")
        compose.waitForText("Donation Successful")
    }

    @Test
    fun backGoesWhereTheCoordinatorSays() {
        openService("Annadanam Donation", "Donate Now")
        click("Donate Now")
        fillContact()
        compose.waitForText("Amount (₹)")
        // A donation's payment goes back to the contact step, and the contact step leaves the flow.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("First Name")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Donate Now")
        // Back from the donation's service screen returns home, where another service can be
        // chosen.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Rudra Abhishekam")
        click("Rudra Abhishekam")
        click("Book Now")
        fillContact()
        pickDateAndSlot("06:00 AM")
        click("Next")
        compose.waitForText("Pay ₹501")
        // A regular booking's payment goes back to the calendar.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Select Date & Time")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("First Name")
    }

    @Test
    fun backWhileTheBookingIsSentOrAfterItLeadsToNoSecondPayment() {
        openService("Annadanam Donation", "Donate Now")
        click("Donate Now")
        fillContact()
        compose.waitForText("Amount (₹)")
        click("Continue")
        // The amount is left untouched, so the payment uses the field's starting ₹101.
        payAndComplete("₹101")
        // NetworkLayer logs the verify answer as it comes in; it is handled once the main looper runs.
        while (ShadowLog.getLogs().none { "Payment verified" in it.msg }) Thread.sleep(5)
        // The booking request stays in flight while the test holds the stand-in's lock.
        synchronized(api.server) {
            compose.waitForText("Processing your donation...")
            // Back while the booking is being sent must change nothing: the processing text stays
            // and no Pay button comes back.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Processing your donation...").assertExists()
            compose.onNodeWithText("Pay ₹101").assertDoesNotExist()
        }
        compose.waitForText("Donation Successful")
        // After success, Back leaves for the service screen instead of reopening payment.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Donate Now")
        compose.onNodeWithText("Pay ₹101").assertDoesNotExist()
    }

    @Test
    fun failedVerificationOrCheckoutShowsThePaymentError() {
        openService("Annadanam Donation", "Donate Now")
        click("Donate Now")
        fillContact()
        compose.waitForText("Amount (₹)")
        click("Continue")
        // A forged signature makes verification fail, which gives the first Payment Error.
        payAndComplete("₹101") { _, _ -> "forged" }
        compose.waitForText("Payment Error")
        click("OK")
        compose.onNodeWithText("Payment Error").assertDoesNotExist()
        // Calls the error callback as Checkout would report a cancel. The dialog must appear again
        // and no success screen may show.
        scenario.onActivity { it.onPaymentError(0, "Payment cancelled by user", null) }
        compose.waitForText("Payment Error")
        compose.onNodeWithText("Donation Successful").assertDoesNotExist()
    }

    @Test
    fun calendarDisablesSlotsWithoutEnoughSeats() {
        openService("Rudra Abhishekam", "Book Now")
        // Three presses from the starting count of 1 reach 4.
        repeat(3) { click("+") }
        compose.onNodeWithText("4").assertExists()
        // No count beyond the service's maximum of 4.
        click("+")
        compose.onNodeWithText("5").assertDoesNotExist()
        click("Book Now")
        fillContact()
        pickTomorrow()
        // The 06:00 slot seats 3, fewer than the 4 asked for; the 18:00 slot seats 10.
        compose.waitForText("Not enough seats for 4")
        compose.onNode(hasText("06:00 AM", substring = true) and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun countChangedWhileTheFirstOrderLoadsGetsAnOrderOfItsOwn() {
        openService("Rudra Abhishekam", "Book Now")
        click("Book Now")
        fillContact()
        pickDateAndSlot("06:00 AM")
        // The stand-in answers under its own lock: while the test holds it, the order that the
        // payment step creates as it opens stays in flight.
        synchronized(api.server) {
            click("Next")
            compose.waitForText("Count")
            // The count changes while the first order's request is held. Once the lock is
            // released, that older order finishes too.
            compose.onNodeWithText("Count").performTextReplacement("2")
        }
        // ₹1,002 is twice ₹501.
        payAndComplete("₹1,002")
        // Razorpay amounts are in paise: 1002 × 100 = 100200. Checkout therefore received the
        // order made for the new count, not the first one.
        assertEquals(100200, JSONObject(checkoutIntent!!.getStringExtra("OPTIONS")!!).getInt("amount"))
        compose.waitForText("Booking Confirmed")
    }
}
