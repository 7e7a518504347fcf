package io.embrace.android.gradle.swazzler.plugin.transform

/**
 * Thrown when the swazzle transform cannot process its inputs.
 */
class SwazzleTransformException(message: String, cause: Throwable?) : RuntimeException(message, cause)
