/*
 * Drives the login screen of MainActivity against ApiServerRule's server. signIn waits for the
 * form, types into the Email and Password fields and presses the Sign In button. The tests cover a
 * successful sign-in that stores the token, opens home and keeps the password out of the logs.
 * They also cover refusal of an empty field and of a wrong password, and a saved token the server
 * does not know. That last case must clear the session, show a toast and restart MainActivity
 * toward login.
 */
package com.jalvolia.android

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jalvolia.android.utils.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun signIn(email: String, password: String) {
        // The Password field appearing marks the login screen as ready.
        compose.waitForText("Password")
        // An empty argument leaves its field untouched, so a test can submit with that field
        // blank.
        if (email.isNotEmpty()) compose.onNodeWithText("Email").performTextInput(email)
        if (password.isNotEmpty()) compose.onNodeWithText("Password").performTextInput(password)
        // onNode fails when more than one node matches, so hasClickAction narrows "Sign In" to the
        // clickable node.
        compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
    }

    @Test
    fun signInKeepsTheTokenAndOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("devotee@example.com", "darshan123")
            // Home's services come from a call that the stand-in answers only with the token.
            compose.waitForText("Rudra Abhishekam")
            // The token from the login response is now stored.
            assertTrue(AuthManager.isLoggedIn(appContext))
            // No log line written during sign-in may contain the password.
            assertFalse(ShadowLog.getLogs().any { "darshan123" in it.msg })
        }
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("devotee@example.com", "")
            compose.waitForText("Please enter your email and password")
            // The email typed earlier is still there, so this submits with a wrong password.
            compose.onNodeWithText("Password").performTextInput("wrong")
            compose.onNode(hasText("Sign In") and hasClickAction()).performClick()
            // The server answers unknown credentials with a 422 and this message, and no token is
            // stored.
            compose.waitForText("Invalid email or password")
            assertFalse(AuthManager.isLoggedIn(appContext))
        }
    }

    @Test
    fun expiredSessionIsClearedAndRestartsAtLogin() {
        // The server only knows tokens issued by its own login, so this one gets a 401 on the
        // first authenticated call.
        AuthManager.saveAuthToken(appContext, "expired-token")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Idling the looper on each poll lets the 401 result run until the token is cleared.
            compose.waitUntil(15_000) {
                idleMainLooper()
                !AuthManager.isLoggedIn(appContext)
            }
            assertEquals("Your session has timed out. Please login again.", ShadowToast.getTextOfLatestToast())
            // nextStartedActivity returns the restart intent that the app fired after clearing the
            // session.
            val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            assertTrue(restart.getBooleanExtra("navigate_to_login", false))
            // The mask keeps only the NEW_TASK and CLEAR_TASK bits, so both must be set while any
            // other flags are ignored.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
