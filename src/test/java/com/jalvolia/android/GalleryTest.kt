/*
 * Tests the gallery's save and share helpers without the UI. Each runs to the end under
 * runBlocking against image URLs on ApiServerRule's server. Results are read from Robolectric's
 * shadows: inserted MediaStore rows and their captured stream, the latest toast, and the chooser
 * Intent that was started. The PNG checks read bytes 1 to 3 of the data, the letters of the PNG
 * signature.
 */
package com.jalvolia.android

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.jalvolia.android.models.GalleryDetail
import com.jalvolia.android.models.GalleryItem
import com.jalvolia.android.modules.gallery.saveGalleryImage
import com.jalvolia.android.modules.gallery.shareGalleryImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule
    val api = ApiServerRule()

    /**
     * This is a getter, so each use takes the shadow of the current content resolver.
     */
    private val resolver get() = shadowOf(appContext.contentResolver)

    /**
     * Only inserts into the external images collection count as saved images.
     */
    private fun saved(): List<ContentValues> =
        resolver.insertStatements.filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }.map { it.contentValues }

    @Test
    fun saveDownloadsIntoTheGallery() {
        // Robolectric has no media provider: it numbers inserted rows itself, and the row's
        // stream is caught here (a ParcelFileDescriptor can't be closed on Java 17 without
        // --add-opens java.base/java.io).
        val image = ByteArrayOutputStream()
        // With the counter at 0, the insert's Uri ends in 1, the id whose output stream is
        // registered next.
        resolver.setNextDatabaseIdForInserts(0)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image)

        runBlocking { saveGalleryImage(GalleryItem(7, "Gopuram"), appContext, "${api.server.baseUrl}/images/gopuram") }
        assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast())
        val row = saved().single()
        assertEquals("Gopuram.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Bytes 1 to 3 skip the signature's first byte, which is not ASCII.
        assertEquals("PNG", String(image.toByteArray(), 1, 3))
    }

    @Test
    fun saveOfMissingImageFails() {
        // This path is expected to fail the download, so the helper must report failure.
        runBlocking { saveGalleryImage(GalleryItem(7, "Gopuram"), appContext, "${api.server.baseUrl}/images/nothing") }
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast())
        // A failed download must not leave a MediaStore row behind.
        assertEquals(emptyList<ContentValues>(), saved())
    }

    @Test
    fun shareSendsImageWithCaption() {
        runBlocking {
            shareGalleryImage(GalleryItem(9, " "), GalleryDetail("Temple Gallery"), appContext, "${api.server.baseUrl}/images/gopuram")
        }
        // The share helper starts a chooser that wraps an ACTION_SEND Intent.
        val chooser = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Check out this image: Temple Gallery", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The Uri is a content Uri from the app's FileProvider authority, not a raw file path.
        assertEquals("com.jalvolia.android.fileprovider", stream.authority)
        // A blank name falls back to the item id; the file holds the downloaded PNG.
        assertTrue(stream.path!!.endsWith("/gallery_image_9.png"))
        val bytes = File(appContext.cacheDir, "shared_images/gallery_image_9.png").readBytes()
        assertEquals("PNG", String(bytes, 1, 3))
    }
}
