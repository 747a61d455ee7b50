package com.jalvolia.android

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.jalvolia.android.models.LiveStream
import com.jalvolia.android.modules.livestream.LiveStreamDetailScreen
import com.jalvolia.android.modules.livestream.LiveStreamViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class LiveStreamDetailTest {
    @get:Rule(order = 0)
    val api = ApiServerRule()

    // The compose host activity is not in the app's manifest: register it before it is launched.
    @get:Rule(order = 1)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(appContext.packageManager).addActivityIfNotPresent(ComponentName(appContext, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var viewModel: LiveStreamViewModel

    @Before
    fun setUp() {
        api.signIn()
        viewModel = LiveStreamViewModel(appContext)
    }

    private var slug: MutableState<String>? = null

    /** Shows the screen for the slug (a later call changes the slug) and waits for the title. */
    private fun show(slug: String, title: String) {
        this.slug?.let { it.value = slug } ?: mutableStateOf(slug).also { state ->
            this.slug = state
            compose.setContent { LiveStreamDetailScreen(viewModel, state.value, onNavigateBack = {}) }
        }
        compose.waitForText(title)
    }

    private fun allViews(view: View = compose.activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun upcomingStreamCountsDown() {
        show("evening-aarti", "Evening Aarti")
        compose.onNodeWithText("Stream starts soon").assertExists()
        // Starts two hours after the stand-in started.
        val countdown = Regex("(01:5\\d|02:00):\\d\\d")
        compose.onNode(SemanticsMatcher("countdown") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { countdown.matches(it.text) }
        }).assertExists()
    }

    @Test
    fun endedStreamSaysSo() {
        show("kalyanam-utsavam", "Kalyanam Utsavam")
        compose.onNodeWithText("This stream has ended").assertExists()
        compose.onNodeWithText("Stream starts soon").assertDoesNotExist()
    }

    @Test
    fun liveStreamsShowTheirPlayer() {
        show("live-darshan", "Temple Live Darshan")
        compose.onNodeWithText("Stream starts soon").assertDoesNotExist()
        compose.onNodeWithText("This stream has ended").assertDoesNotExist()
        compose.waitForIdle()
        val webViews = allViews().filterIsInstance<WebView>()
        assertEquals(listOf("https://www.youtube.com/watch?v=stubDarshan1"), webViews.map { shadowOf(it).lastLoadedUrl })

        // HLS plays in ExoPlayer, not a WebView; the player may already report the host unreachable.
        show("morning-abhishekam", "Morning Abhishekam")
        compose.onNodeWithText("Stream starts soon").assertDoesNotExist()
        compose.onNodeWithText("This stream has ended").assertDoesNotExist()
        compose.waitForIdle()
        val views = allViews()
        assertEquals(emptyList<WebView>(), views.filterIsInstance<WebView>())
        val player = views.filterIsInstance<StyledPlayerView>().singleOrNull()?.player
        if (player != null) {
            assertEquals("https://streams.example.com/abhishekam/index.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        } else {
            compose.onNodeWithText("Failed to play video", substring = true).assertExists()
        }
    }

    @Test
    fun shareSendsTheStreamLink() {
        show("evening-aarti", "Evening Aarti")
        compose.onNodeWithContentDescription("Share livestream").performClick()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("${api.server.baseUrl}/live-streams/evening-aarti", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun unknownSlugShowsServerError() {
        show("no-such-stream", "Live stream not found")
        // The stand-in's text, held as an error (the screen's own not-found text is the same).
        assertEquals("Live stream not found", viewModel.error.value)
        assertNull(viewModel.selectedStream.value)
    }

    @Test
    fun liveUpcomingPastRules() {
        val now = Instant.now()
        fun at(minutes: Long) = now.plusSeconds(minutes * 60).toString()
        fun stream(type: String, active: Boolean, from: String? = null, to: String? = null) =
            LiveStream(1, "t", "s", type, active, from, to, "hls", "u", null)
        fun state(s: LiveStream) = listOf(viewModel.isLive(s), viewModel.isUpcoming(s), viewModel.isPast(s))
        val live = listOf(true, false, false)
        val upcoming = listOf(false, true, false)
        val past = listOf(false, false, true)
        val none = listOf(false, false, false)

        assertEquals(live, state(stream("constant", true, at(-600), at(-300))))
        assertEquals(past, state(stream("constant", false)))
        assertEquals(live, state(stream("recurring", true, at(-5), at(5))))
        assertEquals(upcoming, state(stream("schedule", true, at(5), at(10))))
        assertEquals(past, state(stream("scheduled", true, at(-10), at(-5))))
        assertEquals(none, state(stream("scheduled", false, at(-5), at(5))))
        assertEquals(none, state(stream("scheduled", false, at(5), at(10))))
        assertEquals(none, state(stream("scheduled", true, at(-5), null)))
        assertEquals(none, state(stream("scheduled", true, "tomorrow", "later")))
        assertEquals(none, state(stream("weekly", true, at(-5), at(5))))
    }
}
