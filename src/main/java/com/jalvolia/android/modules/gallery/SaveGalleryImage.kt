/*
 * Downloads a gallery image through ImageUtils.downloadImage under a file name taken from the
 * item, then shows a short toast with the result.
 */
package com.jalvolia.android.modules.gallery

import android.content.Context
import android.widget.Toast

import com.jalvolia.android.models.GalleryItem
import com.jalvolia.android.utils.ImageUtils

suspend fun saveGalleryImage(
    currentItem: GalleryItem,
    context: Context,
    imageUrl: String
) {
    // A blank name falls back to the id: id 42 gives gallery_image_42.
    val imageName = currentItem.name.ifBlank { "gallery_image_${currentItem.id}" }
    
    val success = ImageUtils.downloadImage(
        context = context,
        imageUrl = imageUrl,
        filename = imageName
    )
    
    if (success) {
        Toast.makeText(context, "Image saved to gallery", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show()
    }
}
