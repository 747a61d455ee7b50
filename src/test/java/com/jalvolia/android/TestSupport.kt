package com.jalvolia.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.jalvolia.android.utils.AuthManager
import com.jalvolia.stub.ApiServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Starts the API stand-in on a free port for one test, points the app at it and makes the host
 * online.
 */
class ApiServerRule : ExternalResource() {
    lateinit var server: ApiServer

    override fun before() {
        server = ApiServer(0).start()
        System.setProperty("api.base.url", server.baseUrl)
        makeHostOnline()
    }

    override fun after() {
        server.stop()
        System.clearProperty("api.base.url")
    }

    /** Signs in at the stand-in as the login screen does and keeps the token the same way. */
    fun signIn(email: String = "devotee@example.com", password: String = "darshan123") {
        val body = JSONObject(mapOf("email" to email, "password" to password)).toString()
        val request = Request.Builder().url("${server.baseUrl}/login")
            .header("X-Tenant", NetworkConstants.TENANT_VALUE)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val token = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getString("token") }
        AuthManager.saveAuthToken(appContext, token)
    }

    /** A Razorpay signature for the order and payment, made with the stand-in's key secret. */
    fun sign(orderId: String, paymentId: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(server.keySecret.toByteArray(), "HmacSHA256")) }
        return mac.doFinal("$orderId|$paymentId".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** Robolectric's default network has no internet capability; this gives it one. */
fun makeHostOnline() {
    val connectivity = appContext.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper, where NetworkLayer posts its results. */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Waits, running posted results and frames, until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) {
        idleMainLooper()
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
