/*
 * Compose UI tests that launch MainActivity signed in against ApiServerRule's server and open
 * service detail pages from the home list. open waits for the name, clicks it and waits for the
 * "Service Details" title. back presses the top bar's Back control. One test checks the contents
 * of a bookable, a donation and an ended service. The other forces a failed load by changing the
 * server's tenant, then restores it and checks that Retry loads the page.
 */
package com.jalvolia.android

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ServiceDetailTest {
    /**
     * Order 0 makes ApiServerRule the outer rule. Its server starts before the compose rule and
     * stops after it.
     */
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The home list loads asynchronously, so the name is waited for before the click.
     */
    private fun open(name: String) {
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Service Details")
    }

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    @Test
    fun detailsOfABookingADonationAndAnEndedService() {
        // The token is saved before launch, so the app starts signed in.
        api.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Rudra Abhishekam")
            compose.waitForText("Book Now")
            compose.onNodeWithText("Sacred bathing of the Shiva Lingam", substring = true).assertExists()
            compose.onNodeWithText("Duration: 45 minutes").assertExists()
            compose.onNodeWithText("06:00 AM - 07:00 AM").assertExists()
            compose.onNodeWithText("Max bookings: 4").assertExists()
            back()

            open("Annadanam Donation")
            compose.waitForText("Donate Now")
            // The banner starts below the top bar, not under it.
            val banner = compose.onNodeWithContentDescription("Annadanam Donation").getBoundsInRoot()
            // The banner image's top edge must not be above the bottom edge of the Back button.
            assertTrue(banner.top >= compose.onNodeWithContentDescription("Back").getBoundsInRoot().bottom)
            compose.onNodeWithText("₹101 (minimum)").assertExists()
            // A donation page shows no booking-count field.
            compose.onNodeWithText("Number of bookings:").assertDoesNotExist()
            back()

            open("Brahmotsavam Seva")
            compose.waitForText("This service has ended on", substring = true)
            // An ended service offers no Book Now button.
            compose.onNodeWithText("Book Now").assertDoesNotExist()
        }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        api.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Rudra Abhishekam")
            // Set after the home list has loaded, so only the detail request fails. The server
            // rejects any X-Tenant other than its tenant with a 400.
            api.server.tenant = "other"
            compose.onNodeWithText("Rudra Abhishekam").performClick()
            compose.waitForText("An error occurred:", substring = true)
            // Restoring the tenant before Retry lets the reload succeed.
            api.server.tenant = NetworkConstants.TENANT_VALUE
            compose.onNodeWithText("Retry").performClick()
            compose.waitForText("Book Now")
        }
    }
}
