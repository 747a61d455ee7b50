/*
 * Shares a gallery image via ImageUtils.shareImage, with a file name and a caption built from the
 * item.
 */
package com.jalvolia.android.modules.gallery

import android.content.Context

import com.jalvolia.android.models.GalleryDetail
import com.jalvolia.android.models.GalleryItem
import com.jalvolia.android.utils.ImageUtils

suspend fun shareGalleryImage(
    currentItem: GalleryItem,
    gallery: GalleryDetail,
    context: Context,
    imageUrl: String
) {
    val imageName = currentItem.name.ifBlank { "gallery_image_${currentItem.id}" }
    // A blank item name puts the gallery's name in the caption, while the file name falls back to
    // the id.
    val text = "Check out this image: ${currentItem.name.ifBlank {  gallery.name }}"
    
    ImageUtils.shareImage(
        context = context,
        imageUrl = imageUrl,
        imageName = imageName,
        text = text
    )
}
