package com.jalvolia.android

import android.app.Application
import android.content.Intent
import com.jalvolia.android.modules.livestream.SimpleWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimpleWebViewClientTest {
    /**
     * Built on the application context, so its startActivity calls are recorded by that context's
     * shadow.
     */
    private val client = SimpleWebViewClient(appContext)

    /**
     * Takes the next recorded start, or null when nothing was started.
     */
    private fun started(): Intent? = shadowOf(appContext as Application).nextStartedActivity

    @Test
    fun intentLinkLaunchesAsBrowsableWithoutComponent() {
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Scan;end"
        assertTrue(client.shouldOverrideUrlLoading(null, url))
        val intent = started()!!
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The component named inside the URL is cleared, so only apps that accept the browsable
        // data can handle it.
        assertNull(intent.component)
        assertEquals("zxing://scan/", intent.dataString)
    }

    @Test
    fun unparsableIntentLinkOpensBrowserFallback() {
        // i.count=abc does not parse as an int extra.
        val url = "intent://scan/#Intent;scheme=zxing;i.count=abc;S.browser_fallback_url=https://example.com/get-app;end"
        // The bad extra makes parsing fail. The link is still consumed and the fallback is opened
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(null, url))
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/get-app", intent.dataString)
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToTheSystem() {
        assertFalse(client.shouldOverrideUrlLoading(null, "https://www.youtube.com/watch?v=x"))
        assertFalse(client.shouldOverrideUrlLoading(null, "http://temple.example.com/"))
        // Returning false leaves the page to the WebView, and no activity was started for either
        // link.
        assertNull(started())

        assertTrue(client.shouldOverrideUrlLoading(null, "mailto:seva@example.com"))
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The mailto link is passed on unchanged as the data of a VIEW intent.
        assertEquals("mailto:seva@example.com", intent.dataString)
    }
}
