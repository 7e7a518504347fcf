/*
 * Shared okhttp MediaType values for upload request bodies; @JvmField exposes them to Java as
 * plain static fields.
 */
package io.embrace.android.gradle.swazzler.constant

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Media types of the uploaded files.
 */
object HttpConstants {
    @JvmField
    val MEDIA_TYPE_TEXT_PLAIN: MediaType = "text/plain".toMediaType()

    @JvmField
    val MEDIA_TYPE_OCTET_STREAM: MediaType = "application/octet-stream".toMediaType()
}
