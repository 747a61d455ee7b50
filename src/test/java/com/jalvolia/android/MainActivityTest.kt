package com.jalvolia.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun splashThenSignInForNewUser() {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Dagdusheth Ganapati Logo").assertExists()
            compose.mainClock.autoAdvance = true
            compose.waitForText("Password")
            compose.onNodeWithContentDescription("Dagdusheth Ganapati Logo").assertDoesNotExist()
        }
    }
}
