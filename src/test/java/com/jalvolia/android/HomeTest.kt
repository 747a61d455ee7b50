/*
 * Checks home for a signed-in user against ApiServerRule's data. The service and stream titles
 * must appear, and each stream must sit under the right group heading. Vertical order is judged by
 * each text's top edge in the root, on a 2000dp-tall screen. Clicking an upcoming stream must open
 * its screen.
 */
package com.jalvolia.android

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Dp
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * onNodeWithText fails if the text is missing or appears twice, so every heading and title
     * compared must be unique on screen.
     */
    private fun top(text: String): Dp = compose.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun homeListsServicesAndStreamsGroupedAndOpensThem() {
        api.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Rudra Abhishekam")
            compose.waitForText("Evening Aarti")
            compose.onNodeWithText("Annadanam Donation").assertExists()
            // Each stream stands under the heading of its group.
            val order = listOf(
                "Live Now", "Temple Live Darshan", "Morning Abhishekam",
                "Upcoming", "Evening Aarti",
                "Past Streams", "Bhajan Archive", "Kalyanam Utsavam"
            )
            // Sorting by top edge leaves the list unchanged only if each text lies lower than the
            // one before it.
            assertEquals(order, order.sortedBy { top(it) })

            compose.onNodeWithText("Evening Aarti").performClick()
            compose.waitForText("Stream starts soon")
        }
    }
}
