/*
 * Turns an image file into JPEG bytes. decode subsamples by powers of two, applies the EXIF
 * orientation, flattens transparency onto white, then scales the longest side down to a limit.
 * compact and thumbnail pass decode's result through useOut, which compresses it into memory and
 * recycles the bitmap. Each intermediate bitmap is recycled once a new one replaces it.
 */
package ru.calnerio.local.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object PhotoMedia {
    const val PHOTO_MAX_SIDE = 2000
    const val PHOTO_QUALITY = 80
    const val MAX_BYTES = 30L * 1024 * 1024

    fun compact(file: File): ByteArray = decode(file, PHOTO_MAX_SIDE).useOut { bitmap, out ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, out))
    }

    fun thumbnail(file: File): ByteArray = decode(file, 480).useOut { bitmap, out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    }

    fun decode(file: File, maxSize: Int = 1200): Bitmap {
        // This first pass reads only the dimensions, and a zero size means the file could not be
        // read as an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Не удалось прочитать фотографию" }
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubles inSampleSize while the halved result would still reach maxSize. For example,
        // 5000 px with maxSize 1200 gives 2500 and then 1250 (both at least 1200), and stops at
        // 625, so the image decodes at 1250 px.
        while (max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2
        val decoded = BitmapFactory.decodeFile(file.path, options)
            ?: throw IllegalArgumentException("Не удалось прочитать фотографию")
        // Missing or unreadable EXIF data falls back to normal orientation, which leaves the
        // matrix as identity.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    postRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    postRotate(270f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
            }
        }
        val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap can return the same instance for an identity matrix, so the source is
        // recycled only when a new bitmap was made.
        if (oriented !== decoded) decoded.recycle()

        // JPEG has no alpha channel, so bitmaps with alpha are drawn over a white ARGB_8888 canvas
        // first.
        val opaque = if (!oriented.hasAlpha()) oriented else {
            Bitmap.createBitmap(oriented.width, oriented.height, Bitmap.Config.ARGB_8888).also { result ->
                Canvas(result).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(oriented, 0f, 0f, null)
                }
                oriented.recycle()
            }
        }
        val side = max(opaque.width, opaque.height)
        if (side <= maxSize) return opaque
        // Both sides are scaled by the same factor, with each kept at least 1. For example,
        // 1250x900 at maxSize 1200 gives a factor of 0.96 and a size of 1200x864.
        val scale = maxSize.toDouble() / side
        return Bitmap.createScaledBitmap(
            opaque,
            (opaque.width * scale).toInt().coerceAtLeast(1),
            (opaque.height * scale).toInt().coerceAtLeast(1),
            true,
        ).also { if (it !== opaque) opaque.recycle() }
    }

    // Writes the bitmap into an in-memory stream and always recycles it afterwards.
    private inline fun Bitmap.useOut(block: (Bitmap, java.io.ByteArrayOutputStream) -> Unit): ByteArray {
        try {
            return java.io.ByteArrayOutputStream().use { out ->
                block(this, out)
                out.toByteArray()
            }
        } finally {
            recycle()
        }
    }
}
