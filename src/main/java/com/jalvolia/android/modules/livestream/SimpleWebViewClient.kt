package com.jalvolia.android.modules.livestream

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

class SimpleWebViewClient(private val ctx: Context) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false
        try {
            // Intercept special scheme: let host app decide
            if (url.startsWith("intent://")) {
                // attempt to parse
                try {
                    val i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // If the intent parses, launch it as a browsable intent
                    if (i != null) {
                        i.addCategory(Intent.CATEGORY_BROWSABLE)
                        // The browsable category and the cleared component and selector stop the
                        // page from naming an exact target; the system resolves the intent like
                        // any browser link.
                        i.component = null
                        i.selector = null
                        ctx.startActivity(i)
                        return true
                    }
                } catch (e: Exception) {
                    Log.e("SimpleWebViewPlayer", "Failed to parse intent URL: $url", e)

                    // If parse fails, try to open browser fallback from extras
                    val fallback = url.substringAfter("S.browser_fallback_url=", "").substringBefore(";end")
                    if (fallback.isNotEmpty()) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
                        ctx.startActivity(i)
                        return true
                    }
                }
            }

            // Let the WebView handle http(s) itself
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Returning false lets the WebView load http and https pages in place.
                return false
            }

            // Otherwise, attempt to open externally (e.g., mailto:, tel:)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Any other scheme, and an intent URL with no usable fallback, is handed to an
            // external app. If none can handle it, the exception is caught below and the WebView
            // is left to try.
            ctx.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e("SimpleWebViewPlayer", "Error handling URL: $url", e)
            return false
        }
    }
}
