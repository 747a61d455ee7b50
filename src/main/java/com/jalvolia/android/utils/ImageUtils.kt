/*
 * Downloads an image over HTTP with OkHttp. It either saves the image to the device's Pictures
 * through MediaStore, or writes it to the app cache and offers it to the share chooser. Both paths
 * go through fetchImage, which resolves relative paths with Common.processImageUrl and yields the
 * bytes and MIME type, and through extensionFor, which picks the file extension. Network and disk
 * work run on Dispatchers.IO, and the share intent starts from the calling coroutine's context.
 */
package com.jalvolia.android.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ImageUtils {

    private const val TAG = "ImageUtils"
    /**
     * One client serves both downloads, so they share its connection pool.
     */
    private val client = OkHttpClient()

    /** The image's bytes and MIME type, or null when the download fails. */
    private fun fetchImage(imageUrl: String): Pair<ByteArray, String>? {
        return try {
            client.newCall(Request.Builder().url(Common.processImageUrl(imageUrl)).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    Log.e(TAG, "Image download failed with code ${response.code}: $imageUrl")
                    null
                } else {
                    // A response without a Content-Type is treated as JPEG.
                    body.bytes() to (body.contentType()?.toString() ?: "image/jpeg")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Image download failed: $imageUrl", e)
            null
        }
    }

    /**
     * Anything but PNG gets jpg; "image/webp", for example, is saved as name.jpg.
     */
    private fun extensionFor(mimeType: String): String = if (mimeType.startsWith("image/png")) "png" else "jpg"

    /**
     * Downloads the image and saves it into the device's Pictures through MediaStore; true when
     * it was saved.
     */
    suspend fun downloadImage(context: Context, imageUrl: String, filename: String): Boolean = withContext(Dispatchers.IO) {
        val (bytes, mimeType) = fetchImage(imageUrl) ?: return@withContext false
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$filename.${extensionFor(mimeType)}")
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                // RELATIVE_PATH exists only from Android 10; older versions get no folder from
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext false
            // A null stream reports false, as a failed insert does.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
            Log.d(TAG, "Image saved to $uri")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Saving image failed", e)
            false
        }
    }

    /**
     * Downloads the image into the cache and opens the share chooser with it and the text.
     */
    suspend fun shareImage(context: Context, imageUrl: String, imageName: String, text: String) {
        val shared = withContext(Dispatchers.IO) {
            val (bytes, mimeType) = fetchImage(imageUrl) ?: return@withContext null
            val dir = File(context.cacheDir, "shared_images").apply { mkdirs() }
            // An earlier file with the same name is overwritten.
            File(dir, "$imageName.${extensionFor(mimeType)}").apply { writeBytes(bytes) } to mimeType
        }
        if (shared == null) {
            Log.e(TAG, "Nothing to share: $imageUrl")
            return
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
        // provider with that authority covers this cache folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shared.first)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = shared.second
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Lets the app picked in the chooser read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets a context that is not an activity start the chooser.
        context.startActivity(
            Intent.createChooser(shareIntent, "Share image").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
