/*
 * Checks what MainActivity shows at start: the splash, then sign-in or home, depending on the
 * session, the version check and the network. Tests raise the server's minimum or latest version
 * code to 48 to bring up the hard or soft update dialog. The installed build's version code is set
 * through the package manager shadow. Each test launches its own scenario and closes it with use.
 */
package com.jalvolia.android

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.jalvolia.android.utils.VersionCheckManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun splashThenSignInForNewUser() {
        // With the clock frozen, the splash stays on screen long enough for its logo to be seen.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Dagdusheth Ganapati Logo").assertExists()
            compose.mainClock.autoAdvance = true
            compose.waitForText("Password")
            compose.onNodeWithContentDescription("Dagdusheth Ganapati Logo").assertDoesNotExist()
        }
    }

    @Test
    fun softUpdateCancelOpensAppAndStaysAwayForAnHour() {
        api.signIn()
        api.server.latestVersionCode = 48
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Update Available")
            compose.onNodeWithText("Home").assertDoesNotExist()
            compose.onNodeWithText("Cancel").performClick()
            compose.waitForText("Home")
            // After Cancel, VersionCheckManager must refuse the soft prompt for the cooldown
            // period.
            assertFalse(VersionCheckManager.shouldShowSoftUpdate(appContext))
        }
        // A new start inside the cooldown opens the app without the dialog.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Home")
            compose.onNodeWithText("Update Available").assertDoesNotExist()
        }
    }

    @Test
    fun anUpdatedBuildIsNotAskedToUpdate() {
        api.signIn()
        api.server.latestVersionCode = 48
        // An installed version code of 48 equals the latest code, so no update is offered.
        shadowOf(appContext.packageManager).getInternalMutablePackageInfo(appContext.packageName).longVersionCode = 48
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Home")
            compose.onNodeWithText("Update Available").assertDoesNotExist()
        }
    }

    @Test
    fun hardUpdateBlocksAndUpdateOpensTheStore() {
        api.signIn()
        api.server.minVersionCode = 48
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Update Required")
            compose.onNodeWithText("Update").performClick()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Update opens the store page for the app's package through a market: URI.
            assertEquals("market://details?id=com.jalvolia.android", started.dataString)
            compose.onNodeWithText("Home").assertDoesNotExist()
        }
    }

    @Test
    fun resumeChecksTheVersionAgain() {
        api.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Home")
            api.server.minVersionCode = 48
            // Dropping to CREATED and returning to RESUMED makes the activity resume again, which
            // checks against the raised minimum.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Update Required")
            compose.onNodeWithText("Home").assertDoesNotExist()
        }
    }

    @Test
    fun failedCheckOpensTheAppAndLoginExtraWinsOverTheSession() {
        api.signIn()
        // A tenant the stand-in does not know makes the version check fail.
        api.server.tenant = "other"
        // The extra asks for the login screen even though signIn has left a session.
        val intent = Intent(appContext, MainActivity::class.java).putExtra("navigate_to_login", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForText("Password")
        }
    }

    @Test
    fun offlineShowsTheNetworkBanner() {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)!!
        // Null capabilities on the active network make it look offline to the app.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("No internet connection")
        }
    }
}
