/*
 * Extensions that compress a Bitmap into an in-memory byte array as PNG, JPEG or WEBP, all at
 * quality 80; PNG is lossless, so Android ignores the quality for it.
 */
package com.obroro.ss.commons.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun Bitmap.convertPngToByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.PNG, 80, stream)
    return stream.toByteArray()
}

fun Bitmap.convertJpegToByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG, 80, stream)
    return stream.toByteArray()
}

fun Bitmap.convertWebpToByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.WEBP, 80, stream)
    return stream.toByteArray()
}
