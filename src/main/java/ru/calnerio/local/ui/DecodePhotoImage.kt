/*
 * Turns photo bytes into a Compose ImageBitmap, either through a cache temp file passed to
 * PhotoMedia.decode or directly in memory.
 */
package ru.calnerio.local.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import ru.calnerio.local.storage.PhotoMedia

internal fun decodePhotoImage(
    full: Boolean,
    context: Context,
    bytes: ByteArray,
): ImageBitmap = if (full) {
    val input = File.createTempFile("photo-view-", ".image", context.cacheDir)
    try {
        input.writeBytes(bytes)
        PhotoMedia.decode(input, 2400).asImageBitmap()
    } finally {
        // Runs in finally, so the temp file is removed even when decoding throws.
        input.delete()
        // Wipe the in-memory photo bytes once the temp file has been decoded.
        bytes.fill(0)
    }
} else {
    // BitmapFactory returns null for unreadable data, which requireNotNull turns into an
    // IllegalArgumentException.
    requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).asImageBitmap()
}
