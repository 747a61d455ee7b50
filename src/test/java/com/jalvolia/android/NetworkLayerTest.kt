/*
 * Tests NetworkLayer against a MockWebServer whose base URL is set in the api.base.url system
 * property before each test. Each test queues canned responses with respond and runs a
 * NetworkLayer call through await. await pumps the Robolectric main looper until the callback has
 * run there. The test then reads back the recorded request with taken, and with parts for
 * multipart bodies. Together the tests cover the headers and JSON body of every HTTP verb, the
 * flattening of nested maps into form fields, file uploads, and the mapping of failures to
 * NetworkResult.Error or NetworkResult.Exception and their user-facing messages.
 */
package com.jalvolia.android

import android.os.Looper
import com.jalvolia.android.utils.AuthManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    /**
     * Decoding target for every response in these tests. Being a data class, it makes
     * NetworkResult.Success compare equal by field values.
     */
    data class Echo(val name: String, val count: Int)

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server and an
     * empty response queue.
     */
    private val server = MockWebServer()
    private val network = NetworkLayer(appContext)

    @Before
    fun setUp() {
        server.start()
        System.setProperty("api.base.url", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Clearing the property keeps a later test from picking up the URL of a server that has
        // already shut down.
        System.clearProperty("api.base.url")
    }

    /**
     * MockWebServer hands out queued responses first in, first out, one per request. Each call
     * therefore needs exactly one respond beforehand.
     */
    private fun respond(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** Runs the call and the main looper until its callback ran there; returns the result. */
    private fun <T> await(call: ((NetworkResult<T>) -> Unit) -> Unit): NetworkResult<T> {
        // Set only by the callback. The loop below ends as soon as it is non-null, which is why
        // the final result!! cannot fail.
        var result: NetworkResult<T>? = null
        call {
            // Fails the test if NetworkLayer delivers its result on any thread other than the main
            // looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        // A 30-second limit makes check throw "no result" instead of hanging when the callback
        // never fires.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (result == null) {
            check(System.nanoTime() < deadline) { "no result" }
            // The result is posted to the main looper, so the callback runs only when the test
            // idles that looper. Sleeping 5 ms between rounds gives the network thread time to
            // finish.
            idleMainLooper()
            Thread.sleep(5)
        }
        return result!!
    }

    /**
     * takeRequest returns null after 10 seconds without a request. The !! turns that into a test
     * failure.
     */
    private fun taken(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    /** Form parts of a multipart request: name to (file name, content). */
    private fun parts(request: RecordedRequest): Map<String, Pair<String?, String>> {
        // The part boundary comes from the boundary parameter of the request's Content-Type. A
        // missing header or parameter throws.
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val result = mutableMapOf<String, Pair<String?, String>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                // nextPart returns null after the last part, which ends the loop.
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"]!!
                // The leading space in the pattern keeps it from matching the name inside
                // filename="...".
                val name = Regex(""" name="([^"]*)"""").find(disposition)!!.groupValues[1]
                // Plain form fields carry no filename, so the pair holds null for them. A repeated
                // part name overwrites the earlier entry.
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                result[name] = fileName to part.body.readUtf8()
            }
        }
        return result
    }

    /**
     * Writes the text into the app cache directory, replacing any earlier file of that name, and
     * returns the File for upload.
     */
    private fun file(name: String, text: String) = File(appContext.cacheDir, name).apply { writeText(text) }

    @Test
    fun everyMethodSendsHeadersAndParsesTheResult() {
        respond(200, """{"name": "plain", "count": 0}""")
        await { network.get("/anonymous", Echo::class.java, it) }
        // No token has been saved yet, so the request must carry no Authorization header.
        assertNull(taken().getHeader("Authorization"))

        // From here on, every request must carry "Bearer tok-1".
        AuthManager.saveAuthToken(appContext, "tok-1")
        val body = mapOf("seva" to "abhishekam")
        // Each entry pairs the expected HTTP method with a call. The method name is also echoed in
        // the response's name field, so Success(Echo(method, 2)) proves that this call's own
        // response was parsed.
        val calls = listOf<Pair<String, ((NetworkResult<Echo>) -> Unit) -> Unit>>(
            "GET" to { cb -> network.get("/echo", Echo::class.java, cb) },
            "POST" to { cb -> network.post("/echo", body, Echo::class.java, cb) },
            "PUT" to { cb -> network.put("/echo", body, Echo::class.java, cb) },
            "PATCH" to { cb -> network.patch("/echo", body, Echo::class.java, cb) },
            "DELETE" to { cb -> network.delete("/echo", Echo::class.java, cb) },
        )
        for ((method, call) in calls) {
            respond(200, """{"name": "$method", "count": 2}""")
            assertEquals(NetworkResult.Success(Echo(method, 2)), await(call))
            val request = taken()
            assertEquals(method, request.method)
            assertEquals("/echo", request.path)
            assertEquals("temple", request.getHeader("X-Tenant"))
            assertEquals("Bearer tok-1", request.getHeader("Authorization"))
            // Only verbs with a body are checked. The map must be sent as compact JSON,
            // {"seva":"abhishekam"}.
            if (method in setOf("POST", "PUT", "PATCH")) assertEquals("""{"seva":"abhishekam"}""", request.body.readUtf8())
        }
    }

    @Test
    fun multipartWithJsonFlattensFields() {
        respond(200, """{"name": "ok", "count": 1}""")
        // The body mixes nested maps, integer, double, long, list and null values to exercise each
        // flattening rule.
        val body = mapOf(
            "contact_info" to mapOf("email" to "r@example.com", "address" to mapOf("city" to "Pune")),
            "booking_count" to 3,
            "amount" to 2.5,
            "requested_at" to 1_700_000_000_000L,
            "tags" to listOf("a", "b"),
            "note" to null,
        )
        // The photo goes in as a file part named fast_track_photo, next to the flattened JSON
        // fields.
        val result = await { network.postMultipartWithJson("/book", body, listOf("fast_track_photo" to file("me.jpg", "jpeg")), Echo::class.java, it) }
        assertTrue(result is NetworkResult.Success)
        val request = taken()
        assertEquals("POST", request.method)
        // Nested keys become bracket paths: contact_info → address → city gives
        // "contact_info[address][city]". Numbers become plain text, for example 3 → "3", 2.5 →
        // "2.5" and 1_700_000_000_000L → "1700000000000". The list becomes JSON text. The null
        // "note" field must send no part at all, since the whole map is compared.
        assertEquals(
            mapOf(
                "contact_info[email]" to (null to "r@example.com"),
                "contact_info[address][city]" to (null to "Pune"),
                "booking_count" to (null to "3"),
                "amount" to (null to "2.5"),
                "requested_at" to (null to "1700000000000"),
                "tags" to (null to """["a","b"]"""),
                "fast_track_photo" to ("me.jpg" to "jpeg"),
            ),
            parts(request),
        )
    }

    @Test
    fun uploadsSendTheirFiles() {
        respond(200, """{"name": "ok", "count": 1}""")
        // uploadFiles sends one part per pair, named by the first element and carrying the file's
        // own name and content.
        await { network.uploadFiles("/upload", listOf("photo" to file("a.jpg", "A"), "id_proof" to file("b.png", "B")), Echo::class.java, it) }
        assertEquals(mapOf("photo" to ("a.jpg" to "A"), "id_proof" to ("b.png" to "B")), parts(taken()))

        respond(200, """{"name": "ok", "count": 1}""")
        // postMultipart sends the single file under the given field name, plus each string field
        // as a plain part.
        await { network.postMultipart("/upload", file("c.jpg", "C"), "photo", mapOf("order_id" to "12"), Echo::class.java, it) }
        assertEquals(mapOf("photo" to ("c.jpg" to "C"), "order_id" to (null to "12")), parts(taken()))
    }

    @Test
    fun errorBodiesAndUnparsableResults() {
        // A 422 with a JSON message becomes an Error that carries the server's message unchanged.
        respond(422, """{"message": "Amount must be at least 101"}""")
        assertEquals(
            NetworkResult.Error(422, ErrorResponse("Amount must be at least 101")),
            await { network.post("/payments/create", mapOf("amount" to 1), Echo::class.java, it) },
        )

        // A non-JSON error body still yields an Error. Its message falls back to the generic text
        // for 500.
        respond(500, "<html>Internal Server Error</html>")
        val error = await { network.get("/echo", Echo::class.java, it) } as NetworkResult.Error
        assertEquals(500, error.code)
        assertEquals("The server is experiencing issues. Please try again later.", error.errorResponse!!.message)

        // A 200 whose JSON array cannot decode into Echo is an Exception, not an Error.
        respond(200, "[1, 2]")
        assertTrue(await { network.get("/echo", Echo::class.java, it) } is NetworkResult.Exception)

        // The connection drops while the body is read.
        server.enqueue(MockResponse().setBody("""{"name": "cut", "count": 1}""").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // Losing the connection partway through the body also ends in Exception.
        assertTrue(await { network.get("/echo", Echo::class.java, it) } is NetworkResult.Exception)
    }

    @Test
    fun userFriendlyMessages() {
        // Builds an Error with a server message when text is given and with none otherwise, then
        // asks it for the user-facing text.
        fun message(code: Int, text: String? = null) =
            NetworkResult.Error(code, text?.let { ErrorResponse(it) }).getUserFriendlyMessage()
        // For 422, the server's own message reaches the user.
        assertEquals("Slot is full", message(422, "Slot is full"))
        // For 404 and 500 the server text is discarded: the result equals the message given when
        // there is no text at all.
        assertEquals(message(404), message(404, "SQLSTATE[42S02]: table missing"))
        assertEquals(message(500), message(500, "NullPointerException at line 3"))
        assertEquals("The server is experiencing issues. Please try again later.", message(500))
        // 502 and 503 share one message.
        assertEquals(message(502), message(503))
        assertEquals("The service is temporarily unavailable. Please try again in a few moments.", message(502))
        // 501 does not get the 500 wording. It falls to the general connection message.
        assertEquals("There was an unexpected problem with the network connection. Please try again.", message(501))
    }
}
