/*
 * Tests the stream screen in two ways. Through the running app, it opens a stream's row from home
 * and inspects the Android views and started Intents. Directly on LiveStreamViewModel, it checks
 * the countdown and the live, upcoming and past rules. open creates the scenario once and reuses
 * it, so a test can go back and open another stream in the same activity. views walks the decor
 * view tree to find the player or WebView that the Compose screen hosts.
 */
package com.jalvolia.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.jalvolia.android.models.LiveStream
import com.jalvolia.android.modules.livestream.LiveStreamViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant

/** The stream screen as the app opens it: home, a stream's row, then AppNavigation's stream route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LiveStreamDetailTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * This is null in the ViewModel-only tests, so close has nothing to end there.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /** Signs in, starts the app and opens the stream's row on home. */
    private fun open(title: String) {
        // Only the first call signs in and launches. Later calls start from the home screen that
        // back() returns to.
        if (scenario == null) {
            api.signIn()
            scenario = ActivityScenario.launch(MainActivity::class.java)
        }
        compose.waitForText("Past Streams")
        compose.onNodeWithText(title).performClick()
        // Home has left the screen once its last heading is gone.
        compose.waitUntil(15_000) { idleMainLooper(); compose.onAllNodesWithText("Past Streams").fetchSemanticsNodes().isEmpty() }
    }

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    private fun views(): List<View> {
        var root: View? = null
        // onActivity runs its block on the main thread before returning, so root is set by the
        // time it is read.
        scenario!!.onActivity { root = it.window.decorView }
        // Lists a view and all its descendants depth-first, with the view itself first.
        fun all(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(root!!)
    }

    @Test
    fun liveStreamsShowTheirPlayer() {
        // HLS plays in ExoPlayer, with the stream's own URL; the player is seen as soon as the
        // screen shows it, before it can report anything.
        open("Morning Abhishekam")
        // The player view appears only after composition, so the view tree is polled for up to 15
        // s.
        compose.waitUntil(15_000) { idleMainLooper(); views().any { it is StyledPlayerView } }
        val views = views()
        assertEquals(emptyList<WebView>(), views.filterIsInstance<WebView>())
        // single() also requires exactly one player view, and that view must already hold a
        // player.
        val player = views.filterIsInstance<StyledPlayerView>().single().player!!
        assertEquals("${api.server.baseUrl}/streams/abhishekam/index.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // YouTube loads its link in a WebView.
        back()
        open("Temple Live Darshan")
        compose.waitUntil(15_000) { idleMainLooper(); views().any { it is WebView } }
        val webViews = views().filterIsInstance<WebView>()
        // lastLoadedUrl is the last URL the WebView was asked to load.
        assertEquals(listOf("${api.server.baseUrl}/streams/youtube/watch?v=stubDarshan1"), webViews.map { shadowOf(it).lastLoadedUrl })
        // Leaving the screen ends the page.
        back()
        compose.waitForText("Past Streams")
        // webViews still holds the removed WebView, so its destroy call can be checked after it
        // has left the tree.
        assertTrue(shadowOf(webViews.single()).wasDestroyCalled())
    }

    @Test
    fun upcomingStreamCountsDownAndSharesItsLink() {
        open("Evening Aarti")
        compose.waitForText("Stream starts soon")
        // Starts two hours after the stand-in started.
        val countdown = Regex("(01:5\\d|02:00):\\d\\d")
        compose.onNode(SemanticsMatcher("countdown") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { countdown.matches(it.text) }
        }).assertExists()

        compose.onNodeWithContentDescription("Share livestream").performClick()
        // Drains started Intents up to the chooser. first() throws if none was started.
        val chooser = generateSequence { shadowOf(appContext as android.app.Application).nextStartedActivity }
            .first { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the stream's page link on the server's base URL.
        assertEquals("${api.server.baseUrl}/live-streams/evening-aarti", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun endedStreamSaysSo() {
        open("Kalyanam Utsavam")
        compose.waitForText("This stream has ended")
        compose.onNodeWithText("Stream starts soon").assertDoesNotExist()
    }

    @Test
    fun aFailedRequestShowsTheChosenStreamNotTheOneBefore() {
        open("Temple Live Darshan")
        compose.waitForText("Round-the-clock", substring = true)
        back()
        // The stand-in refuses every request without its tenant: the next stream's request fails.
        api.server.tenant = "elsewhere"
        open("Evening Aarti")
        compose.waitForText("Missing or unknown X-Tenant header")
        compose.onNodeWithText("Evening Aarti").assertExists()
        // The previous stream's title must be gone, so a failed load does not leave the old
        // stream's details on screen.
        compose.onNodeWithText("Temple Live Darshan").assertDoesNotExist()
    }

    @Test
    fun clearingTheSelectionEndsItsCountdown() {
        val viewModel = LiveStreamViewModel(appContext)
        // A scheduled stream starting in an hour has a non-empty countdown right after selection.
        viewModel.selectLiveStream(LiveStream(1, "t", "s", "scheduled", true, Instant.now().plusSeconds(3600).toString(), null, "hls", "u", null))
        assertTrue(viewModel.countdownText.value.isNotEmpty())
        viewModel.clearSelectedLiveStream()
        // Advances the main looper by 3 s so any tick still queued would run, yet the text must
        // stay empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("", viewModel.countdownText.value)
    }

    @Test
    fun liveUpcomingPastRules() {
        val viewModel = LiveStreamViewModel(appContext)
        val now = Instant.now()
        // Minutes from now as an ISO-8601 instant string; negative values lie in the past.
        fun at(minutes: Long) = now.plusSeconds(minutes * 60).toString()
        fun stream(type: String, active: Boolean, from: String? = null, to: String? = null) =
            LiveStream(1, "t", "s", type, active, from, to, "hls", "u", null)
        fun state(s: LiveStream) = listOf(viewModel.isLive(s), viewModel.isUpcoming(s), viewModel.isPast(s))
        val live = listOf(true, false, false)
        val upcoming = listOf(false, true, false)
        val past = listOf(false, false, true)
        val none = listOf(false, false, false)

        // An active constant stream counts as live even when its window is in the past.
        assertEquals(live, state(stream("constant", true, at(-600), at(-300))))
        // An inactive constant stream, with no times at all, is past.
        assertEquals(past, state(stream("constant", false)))
        assertEquals(live, state(stream("recurring", true, at(-5), at(5))))
        // "schedule" with a window ahead is upcoming, just like "scheduled".
        assertEquals(upcoming, state(stream("schedule", true, at(5), at(10))))
        assertEquals(past, state(stream("scheduled", true, at(-10), at(-5))))
        // An inactive scheduled stream is in none of the three groups, even inside its window.
        assertEquals(none, state(stream("scheduled", false, at(-5), at(5))))
        assertEquals(none, state(stream("scheduled", false, at(5), at(10))))
        // A scheduled stream with no end time falls in no group.
        assertEquals(none, state(stream("scheduled", true, at(-5), null)))
        // Times that do not parse as instants put the stream in no group.
        assertEquals(none, state(stream("scheduled", true, "tomorrow", "later")))
        // A type outside the handled ones, such as weekly, is never live, upcoming or past.
        assertEquals(none, state(stream("weekly", true, at(-5), at(5))))
    }
}
