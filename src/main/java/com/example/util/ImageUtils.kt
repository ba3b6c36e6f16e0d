/*
 * Converts between images and base64 text: uriToBase64 decodes an image from a content URI,
 * shrinks it and encodes it as JPEG, and base64ToBitmap decodes such text back. Both return null
 * instead of throwing.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtils {
    /** Reads a picked image and encodes it as base64 JPEG, scaled to at most maxSide pixels. */
    fun uriToBase64(context: Context, uri: Uri, maxSide: Int = 1280): String? = try {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        bitmap?.let {
            // The scale is capped at 1, so images are never enlarged. For example, 2560×1440 with
            // maxSide 1280 gives 0.5 and a 1280×720 result.
            val scale = minOf(1f, maxSide.toFloat() / maxOf(it.width, it.height))
            // maxOf(1, …) keeps a very thin image at least one pixel wide and tall after scaling.
            val scaled = Bitmap.createScaledBitmap(it, maxOf(1, (it.width * scale).toInt()), maxOf(1, (it.height * scale).toInt()), true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        null
    }

    fun base64ToBitmap(base64: String): Bitmap? = try {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
}
